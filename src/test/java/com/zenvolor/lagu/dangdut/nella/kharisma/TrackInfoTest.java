/*
 * Drives the three lookup tasks, HttpTrackInfoLoader, AssetInfoLoader and FileInfoTask, against
 * MediaServer, a local HttpServer and a tagged asset, recording every callback in a Report. finish
 * waits on the task's background part, may cancel it, then idles the main looper, where the
 * callbacks arrive. The order of calls in Report.calls is what most assertions check. The stats
 * test opens real listener connections first, so the server's counts move between two lookups.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** What a lookup reported, in the order it came. */
    private static final class Report implements HttpTrackInfoLoader.Listener, TrackInfoCallback {
        /**
         * Each callback appends its name and a semicolon, so a status followed by stats reads
         * status;stats;.
         */
        final StringBuilder calls = new StringBuilder();
        ShoutcastStats stats;
        String url;
        int code;
        TrackInfo info;

        @Override
        public void onStats(ShoutcastStats stats) {
            calls.append("stats;");
            this.stats = stats;
        }

        @Override
        public void onStatus(String url, int code) {
            calls.append("status;");
            this.url = url;
            this.code = code;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.append("info;");
            this.info = info;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, and every test that uses MediaServer shares it.
        MediaServer.start();
    }

    /** Waits for the started task's background work to end, then lets the main thread take its result. */
    private static void finish(MetadataTask<?, ?> task, boolean cancel) throws Exception {
        // get returns once the background part is done, or throws after 10 seconds; the result has
        // not reached the main thread yet.
        task.get(10, TimeUnit.SECONDS);
        if (cancel) {
            // Cancelling here, between the background work and the idle below, is what
            // aCancelledTaskReportsNothing relies on.
            task.cancel(true);
        }
        // Idling delivers the task's result, or its cancellation, to the callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Report fetch(String streamUrl) throws Exception {
        Report report = new Report();
        HttpTrackInfoLoader loader = new HttpTrackInfoLoader(report);
        // A new loader and Report for each call, so nothing recorded carries over between fetches.
        loader.execute(streamUrl);
        finish(loader, false);
        return report;
    }

    private static HttpURLConnection listen() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MediaServer.BASE_URL + "/stream").openConnection();
        // Reading one byte makes sure the server has accepted the connection as a listener before
        // any stats lookup; the connection stays open until it is disconnected.
        connection.getInputStream().read();
        return connection;
    }

    @Test
    public void theStreamsStatsPageIsReadWithTheListenersItCounts() throws Exception {
        // One listener is open before the baseline, so before already counts it.
        HttpURLConnection first = listen();
        ShoutcastStats before = fetch(MediaServer.BASE_URL + "/stream").stats;
        HttpURLConnection second = listen();
        Report report = fetch(MediaServer.BASE_URL + "/stream");
        first.disconnect();
        second.disconnect();

        // A successful lookup reports stats only, with no status call.
        assertEquals("stats;", report.calls.toString());
        ShoutcastStats stats = report.stats;
        // Opening the second listener raised the current count by exactly one between the two
        // lookups.
        assertEquals(before.currentListeners + 1, stats.currentListeners);
        // Peak is the larger of the earlier peak and the new current count: a peak of 5 with 2
        // current gives 5, a peak of 1 with 2 current gives 2.
        assertEquals(Math.max(before.peakListeners, stats.currentListeners), stats.peakListeners);
        // Both listeners come from this one host and must count as one unique listener.
        assertEquals(1, stats.uniqueListeners);
        assertEquals(MediaServer.CAPACITY, stats.maxListeners);
        assertEquals(1, stats.streamStatus);
        assertEquals(32, stats.bitrate);
        assertEquals(MediaServer.STREAM_TITLE, stats.getSongTitle());
    }

    @Test
    public void aFailedLookupReportsItsCodeThenEmptyStats() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 picks a free port, read back below to build the URL.
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome to the radio</body></html>".getBytes();
            // The first request gets 200 and every later one 404; the page is plain HTML, not a
            // stats page.
            exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        String stream = "http://localhost:" + other.getAddress().getPort() + "/live";

        // These rely on each fetch making exactly one request: the first gets the 200 page, the
        // second the 404.
        Report notStats = fetch(stream);
        Report httpError = fetch(stream);
        other.stop(0);
        // With the server stopped, nothing answers on that port.
        Report noAnswer = fetch(stream);

        assertEquals(HttpTrackInfoLoader.NOT_A_STATS_PAGE, notStats.code);
        assertEquals(HttpTrackInfoLoader.HTTP_ERROR, httpError.code);
        assertEquals(HttpTrackInfoLoader.NO_ANSWER, noAnswer.code);
        for (Report report : new Report[] {notStats, httpError, noAnswer}) {
            assertEquals("status;stats;", report.calls.toString());
            assertEquals(stream, report.url);
            // assertSame: every failure gives the one shared ShoutcastStats.empty() instance, not
            // an equal copy.
            assertSame(ShoutcastStats.empty(), report.stats);
        }
    }

    @Test
    public void anAssetsTagsReachTheCallback() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio185174/track1.mp3");
        // The host's part: tell Robolectric's retriever the tags the file holds.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Koplo Riang");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nella Kharisma");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dangdut Koplo");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        Report report = new Report();
        AssetInfoLoader loader = new AssetInfoLoader(report);
        // The loader is given the asset's descriptor, whose tags were registered just above.
        loader.execute(asset);
        finish(loader, false);

        // An asset lookup reports info only, with no status or stats.
        assertEquals("info;", report.calls.toString());
        assertEquals("Koplo Riang", report.info.title);
        assertEquals("Nella Kharisma", report.info.artist);
        assertEquals("Dangdut Koplo", report.info.album);
        assertEquals("2018", report.info.year);
    }

    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        Report report = new Report();
        FileInfoTask task = new FileInfoTask(report);
        task.execute("/sdcard/Music/lagu.mp3");
        // Cancelled after its background work, before its result reaches the main thread.
        finish(task, true);

        // No callback ran, so the record stays empty.
        assertEquals("", report.calls.toString());
    }
}
