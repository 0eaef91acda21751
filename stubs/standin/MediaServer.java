// Stand-in for the web hosts that the playlists name: a small HTTP server on this machine
// (localhost, port 18734) that serves each playlist's podcast feed and its episodes, and a live
// stream with its Shoutcast stats page, and a small web page (/index.html). The audio it serves is
// silent MP3.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class MediaServer {
    public static final int PORT = 18734;
    public static final String BASE_URL = "http://localhost:" + PORT;

    /** One MPEG-1 layer III frame, 32 kbit/s, 44.1 kHz, mono, whose all-zero data is silence. */
    private static final byte[] SILENT_FRAME = new byte[104];
    private static final int FRAMES_PER_SECOND = 38;
    /** What the stream plays, which its stats page names as the song title. */
    public static final String STREAM_TITLE = "Nella Kharisma - Silence";
    /** How many listeners the stream takes at once. */
    public static final int CAPACITY = 32;

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x10;
        SILENT_FRAME[3] = (byte) 0xC4;
    }

    private static HttpServer server;
    private static int listeners;
    private static int peakListeners;
    private static final Set<String> listenerAddresses = new HashSet<>();

    private MediaServer() {
    }

    /**
     * Starts the server once; later calls find it running. A test class loader of its own (another
     * Robolectric sandbox in the same run) finds the port taken by the first one, which serves it.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), PORT), 0);
        } catch (BindException e) {
            return;
        }
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "media-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/feed/", MediaServer::feed);
        server.createContext("/episodes/", MediaServer::episode);
        server.createContext("/stream", MediaServer::stream);
        server.createContext("/7.html", MediaServer::stats);
        server.createContext("/index.html", MediaServer::page);
        server.start();
    }

    private static String name(HttpExchange exchange, String prefix, String suffix) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(prefix.length(), path.length() - suffix.length());
    }

    /** /feed/NAME.xml: an RSS feed with two episodes of the playlist NAME. */
    private static void feed(HttpExchange exchange) throws IOException {
        String name = name(exchange, "/feed/", ".xml");
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Podcast " + name + "</title><itunes:author>Penyiar Dangdut</itunes:author>");
        for (int n = 1; n <= 2; n++) {
            rss.append("<item><title>Episode ").append(n).append("</title>")
                    .append("<description>Episode ").append(n).append(" of the podcast.</description>")
                    .append("<itunes:author>Nella Kharisma</itunes:author><category>Dangdut</category>")
                    .append("<pubDate>Mon, 0").append(n).append(" Jan 2018 08:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"").append(BASE_URL).append("/episodes/").append(name).append('-').append(n)
                    .append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        rss.append("</channel></rss>");
        send(exchange, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /episodes/NAME.mp3: two seconds of silence. */
    private static void episode(HttpExchange exchange) throws IOException {
        byte[] audio = new byte[SILENT_FRAME.length * FRAMES_PER_SECOND * 2];
        for (int i = 0; i < audio.length; i += SILENT_FRAME.length) {
            System.arraycopy(SILENT_FRAME, 0, audio, i, SILENT_FRAME.length);
        }
        send(exchange, "audio/mpeg", audio);
    }

    /** /stream: silence for as long as the listener stays. */
    private static void stream(HttpExchange exchange) throws IOException {
        synchronized (MediaServer.class) {
            if (listeners == CAPACITY) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // Sends a plain HTTP 200 with only a content type, where a Shoutcast v1 server answers ICY
        // 200 OK with icy- headers and, if the client asks through Icy-MetaData, puts the title
        // into the audio.
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                for (int i = 0; i < FRAMES_PER_SECOND / 4; i++) {
                    out.write(SILENT_FRAME);
                }
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (MediaServer.class) {
                listeners--;
            }
            exchange.close();
        }
    }

    /**
     * /7.html: the stream's Shoutcast v1 stats page, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
     * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE: the listeners on /stream now, on air (1), the
     * most at once, the capacity, the distinct listener addresses, 32 kbit/s (the frame's), the title.
     */
    private static void stats(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (MediaServer.class) {
            figures = listeners + ",1," + peakListeners + "," + CAPACITY + "," + listenerAddresses.size() + ",32," + STREAM_TITLE;
        }
        send(exchange, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + figures
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** /index.html: a small web page, as a host answers an address that isn't audio. */
    private static void page(HttpExchange exchange) throws IOException {
        send(exchange, "text/html; charset=utf-8",
                "<html><body><p>Lagu Dangdut Nella Kharisma</p></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
