/*
 * parse cuts the text between the body tags, splits it into at most seven fields and turns the
 * first six into ints; any deviation yields null. empty() hands out a single shared instance, so
 * callers tell "no info" from parsed info by identity.
 */
package com.mivorio.dev546104.app962101;

import java.util.Locale;

/**
 * The figures of a SHOUTcast (v1) server's statistics page /7.html. The page's body reads
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class ShoutcastInfo {
    /**
     * All six figures are 0 and the title is "".
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(new int[6], "");

    final int currentListeners;
    /** 1 while the stream has a source, 0 while it has none. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String streamTitle;

    private ShoutcastInfo(final int[] figures, final String streamTitle) {
        currentListeners = figures[0];
        status = figures[1];
        peakListeners = figures[2];
        maxListeners = figures[3];
        uniqueListeners = figures[4];
        bitrate = figures[5];
        this.streamTitle = streamTitle;
    }

    /** The one "no info" object; callers compare with it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a /7.html page. Returns null unless its body holds six whole numbers and the song
     * title, which may itself contain commas.
     */
    static ShoutcastInfo parse(final String html) {
        // The lower-cased copy is used only to find the tags, so "<BODY>" matches too. The fields
        // are cut from the original text, so the title keeps its case.
        final String lowerCase = html.toLowerCase(Locale.US);
        final int start = lowerCase.indexOf("<body>");
        final int end = lowerCase.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // Limit 7 keeps the title's own commas: "3,1,7,32,5,128,A, B" gives the title "A, B".
        final String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++) {
                // trim lets " 3" parse; a blank or non-numeric figure makes the whole page null.
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(figures, fields[6]);
    }

    /** The song now playing, or "". */
    String getStreamTitle() {
        return streamTitle;
    }
}
