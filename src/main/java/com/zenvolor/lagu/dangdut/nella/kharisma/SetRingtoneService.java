/*
 * Handles each request on the IntentService worker thread, one at a time. The type extra selects
 * three things together: the public directory, the media-store flag column set to true, and the
 * display name used in every error message. Each failing step broadcasts an error and returns at
 * once, so at most one broadcast goes out per request.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm sound. It copies the track (an asset
 * under the playlist's folder, a remote item over HTTP, or a file) into the shared folder for that
 * type, adds it to the media store and sets it as the type's default, then broadcasts RINGTONE_SET,
 * or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        AudioItem item = intent.getParcelableExtra("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flag;
        String typeName;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // As in the screens, only the three RingtoneManager types are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // Checked after the switch so the error message can name the type.
        if(item == null || item.uri == null)
        {
            broadcastError(getString(R.string.unable_to_set_unreadable, typeName));
            return;
        }
        // Live streams are refused before any stream is opened.
        if(item.type.isLiveStream())
        {
            broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }

        // An asset is read from the playlist's folder, a remote item over HTTP from its URL; any
        // other item is read as a file path.
        InputStream in;
        try
        {
            in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : item.isDownloadable() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        } catch(IOException e)
        {
            broadcastError(getString(R.string.unable_to_set_unreadable, typeName));
            return;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The copy is named after the last path part of the uri, so "songs/track01.mp3" becomes
        // track01.mp3 in the chosen directory, and a later copy with the same name overwrites it.
        File file = new File(dir, new File(item.uri).getName());
        try
        {
            // The result of mkdirs is not checked; if the directory is still missing, opening the
            // output throws an IOException handled below.
            dir.mkdirs();
            try(OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally
            {
                // The input is closed whether the copy finished or failed, while
                // try-with-resources closes the output.
                in.close();
            }
        } catch(IOException e)
        {
            broadcastError(getString(R.string.unable_to_set_failed, typeName));
            return;
        }

        // A row left from an earlier copy to the same path is replaced. Without the "Modify system
        // settings" permission, setting the default throws a SecurityException.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        // The media-store row points at the copied file by absolute path, and the flag marks it
        // usable for the chosen type.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(flag, true);
        try
        {
            // Deleting by the DATA path before inserting keeps a single row for the file.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri soundUri = resolver.insert(contentUri, values);
            // insert returns null when the provider could not add the row, and no default is set
            // then.
            if(soundUri == null)
            {
                broadcastError(getString(R.string.unable_to_set_failed, typeName));
                return;
            }
            // Makes the new content uri the system default for the same type constant that picked
            // the directory.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch(SecurityException e)
        {
            broadcastError(getString(R.string.unable_to_set_failed, typeName));
            return;
        }

        Intent setIntent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.RINGTONE_SET");
        // Both broadcasts carry CATEGORY_DEFAULT, so a receiver's filter must list that category
        // as well as the action.
        setIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(setIntent);
    }

    private void broadcastError(String message)
    {
        // The message names the type and the reason and travels in the ERROR_MESSAGE extra.
        Intent intent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
