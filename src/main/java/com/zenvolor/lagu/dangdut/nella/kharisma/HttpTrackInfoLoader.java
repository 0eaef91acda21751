/*
 * For a stream URL, requests /7.html on the same scheme, host and port, reads a bounded amount of
 * the answer, and parses it with ShoutcastStats.parse. doInBackground stores the url and a failure
 * code in fields, which onPostExecute reads afterwards on the main thread. A null result from the
 * worker means failure, and the listener then gets onStatus before onStats.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's figures from the stats page (7.html) at its server's root:
 * execute(streamUrl). On success it reports the stats through onStats. On failure it reports
 * onStatus(streamUrl, code), with one of the codes below, then onStats(ShoutcastStats.empty()), so
 * that the screen shows the track without figures and can remember the stream whose page is bad.
 */
public class HttpTrackInfoLoader extends MetadataTask<String, ShoutcastStats> {
    /** The server answered with a page that is not a stats page. */
    public static final int NOT_A_STATS_PAGE = -1;
    /** The server did not answer, or the connection failed. */
    public static final int NO_ANSWER = -2;
    /** The server answered with an HTTP error status. */
    public static final int HTTP_ERROR = -3;

    /** A stats page is one short line; an endless answer (the stream itself) is cut here. */
    private static final int MAX_PAGE = 8192;

    public interface Listener {
        void onStats(ShoutcastStats stats);

        void onStatus(String url, int code);
    }

    private final Listener listener;
    private String url;
    private int code;

    public HttpTrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStats doInBackground(String... urls) {
        url = urls[0];
        try {
            // Resolving "/7.html" against the stream URL keeps its scheme, host and port and
            // replaces the whole path and query: a stream at path "/live" on port 8000 is asked
            // for "/7.html" on port 8000.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers send the stats page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = HTTP_ERROR;
                    return null;
                }
                // A 200 answer that parse doesn't recognise gives null and NOT_A_STATS_PAGE.
                ShoutcastStats stats = ShoutcastStats.parse(read(connection.getInputStream()));
                if (stats == null) {
                    code = NOT_A_STATS_PAGE;
                }
                return stats;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad stream URL also ends as NO_ANSWER.
            code = NO_ANSWER;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // The size is checked before each read, so the page can overrun MAX_PAGE by up to one
        // buffer less a byte. At 8191 bytes one more 1024-byte read is allowed, giving at most
        // 9215.
        while (page.size() < MAX_PAGE && (n = in.read(buffer)) != -1) {
            page.write(buffer, 0, n);
        }
        // A cut through a multi-byte character decodes to a replacement character at the end.
        return page.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        if (stats == null) {
            listener.onStatus(url, code);
            stats = ShoutcastStats.empty();
        }
        listener.onStats(stats);
    }
}
