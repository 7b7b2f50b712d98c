/*
 * Handles jar and MIDlet access for the game. Resource names become absolute jar paths, and a
 * missing or unreadable image or file comes back as null rather than an exception. loadImage can
 * also recolour an image pixel by pixel, wrapText lays text into pages using a BitmapFont's
 * widths, and sleep waits without throwing.
 */
package com.ea.blockd;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static helpers for the jar's resources, the MIDlet's properties and text layout.
 */
final class ResourceLoader {

    static final Image loadImage(final String name) {
        // Appends .png to name; gives null when the image cannot be loaded.
        return loadResourceImage(new StringBuffer().append(name).append(".png").toString());
    }

    /**
     * Loads fileName with every pixel of colour from[i] turned to to[i]; alpha is kept.
     */
    static final Image loadImage(final String fileName, final int[] from, final int[] to) {
        final Image source = loadResourceImage(fileName);
        if (source == null) {
            return null;
        }
        final int width = source.getWidth();
        final int height = source.getHeight();
        final int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int p = 0; p < pixels.length; ++p) {
            // Alpha is masked off for the comparison and the first matching from entry wins. to
            // needs at least as many entries, as plain RGB values, since they are ORed under the
            // kept alpha: 0x80FF0000 with from 0xFF0000 and to 0x00FF00 becomes 0x8000FF00.
            final int rgb = pixels[p] & 0xFFFFFF;
            for (int i = 0; i < from.length; ++i) {
                if (rgb == from[i]) {
                    pixels[p] = (pixels[p] & 0xFF000000) | to[i];
                    break;
                }
            }
        }
        // true keeps the alpha channel in the new image.
        return Image.createRGBImage(pixels, width, height, true);
    }

    private static Image loadResourceImage(final String fileName) {
        try {
            // Any failure, a missing file included, gives null.
            return Image.createImage(new StringBuffer().append("/").append(fileName).toString());
        }
        catch (Exception ex) {
            return null;
        }
    }

    static final DataInputStream openResource(final String name) {
        final InputStream in = ResourceLoader.class.getResourceAsStream(new StringBuffer().append("/").append(name).toString());
        return in == null ? null : new DataInputStream(in);
    }

    static final byte[] readBytes(final String name) {
        final DataInputStream in = openResource(name);
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at the end of the stream, which ends the loop; a failed read gives
            // null.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception ex) {
            return null;
        }
    }

    static final String getAppProperty(final String key) {
        // Depends on MIDletBasic.midlet, set when the MIDlet is constructed.
        return MIDletBasic.midlet.getAppProperty(key);
    }

    /**
     * Breaks text at spaces into lines no wider than width, a '\n' forcing a break, and groups the
     * lines into pages of linesPerPage. There is always at least one page.
     */
    static final String[][] wrapText(final String text, final int width, final int linesPerPage, final BitmapFont font) {
        final Vector lines = new Vector();
        int start = 0;
        // The <= lets the segment after the last '\n' be read. A trailing '\n' adds no line, but
        // an empty line between two breaks is kept, because end is still short of the text's end.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int wordStart = start;
            while (wordStart < end) {
                int wordEnd = text.indexOf(' ', wordStart);
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                final String word = text.substring(wordStart, wordEnd);
                final String joined = line.length() == 0 ? word : new StringBuffer().append(line).append(' ').append(word).toString();
                // A word wider than width on its own still gets a line to itself, since a break
                // only happens once the line has text.
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                }
                else {
                    line = joined;
                }
                wordStart = wordEnd + 1;
            }
            if (line.length() > 0 || end < text.length()) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        final int perPage = linesPerPage < 1 ? 1 : linesPerPage;
        // Empty text gives one page with no lines; 7 lines at 3 a page give pages of 3, 3 and 1.
        final int pageCount = lines.size() == 0 ? 1 : (lines.size() + perPage - 1) / perPage;
        final String[][] pages = new String[pageCount][];
        for (int page = 0; page < pageCount; ++page) {
            final int first = page * perPage;
            final int count = Math.min(perPage, lines.size() - first);
            pages[page] = new String[count];
            for (int i = 0; i < count; ++i) {
                pages[page][i] = (String) lines.elementAt(first + i);
            }
        }
        return pages;
    }

    static final void sleep(final long ms) {
        try {
            // An interruption ends the wait early and is ignored.
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {
        }
    }
}
