/*
 * Turns a Shoutcast stats page into six integer figures and a song title, held in public final
 * fields. parse gives null for a page it cannot read, and empty() always returns one shared
 * all-zero instance with a blank title.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * A live stream's figures, from its Shoutcast server's stats page.
 */
public class ShoutcastStats {
    /**
     * Its streamStatus of 0 marks it as off air.
     */
    private static final ShoutcastStats EMPTY = new ShoutcastStats(new int[6], "");

    /** Non-zero while the stream is on air. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Figures come in page order, not field order: index 1 is the status and index 4 the unique
     * count.
     */
    private ShoutcastStats(int[] figures, String songTitle) {
        currentListeners = figures[0];
        streamStatus = figures[1];
        peakListeners = figures[2];
        maxListeners = figures[3];
        uniqueListeners = figures[4];
        bitrate = figures[5];
        this.songTitle = songTitle;
    }

    /**
     * The stats that stand for none.
     */
    public static ShoutcastStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a Shoutcast v1 stats page (7.html), whose text is CURRENTLISTENERS,STREAMSTATUS,
     * PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE; null when the page is not one.
     */
    static ShoutcastStats parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps commas in the title:
        // "<b>5,1,9,50,4,32,A, B</b>" gives the title "A, B".
        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++) {
                // Spaces around a number are allowed. A non-number, or one past int range, makes
                // the whole page null.
                figures[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastStats(figures, parts[6]);
    }
}
