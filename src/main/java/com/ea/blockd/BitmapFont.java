/*
 * Draws text from a single glyph-atlas image whose per-glyph metrics come from a matching .fnt
 * resource read by load. A character becomes a glyph index by subtracting 32 and, once setCharMap
 * has built its table, by a lookup in that table. stringWidth and drawStringClipped share this
 * lookup, so measuring and drawing agree. Each glyph is drawn by clipping to its cell and painting
 * the whole atlas shifted by the glyph's offsets, and the caller's clip is restored afterward.
 */
package com.ea.blockd;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{

    Image image;
    short glyphAdvance[];
    short glyphOffsetX[];
    short glyphOffsetY[];
    byte charMap[];
    int lineHeight;
    int letterSpacing;
    int glyphCount;

    BitmapFont()
    {
    }

    /**
     * The atlas is recoloured only when fromColours is given. The .fnt layout is a glyph count,
     * then the line height, then an advance, x offset and y offset for each glyph, all read as
     * big-endian shorts. Any read error is swallowed, and the finally block still closes the
     * stream.
     */
    public final void load(String fontName, int spacing, int fromColours[], int toColours[])
    {
        DataInputStream dataInputStream = null;
        letterSpacing = spacing;
        if(fromColours != null)
            image = ResourceLoader.loadImage((new StringBuffer()).append(fontName).append(".png").toString(), fromColours, toColours);
        else
            image = ResourceLoader.loadImage(fontName);
        dataInputStream = ResourceLoader.openResource((new StringBuffer()).append(fontName).append(".fnt").toString());
        try
        {
            glyphCount = dataInputStream.readShort();
            glyphAdvance = new short[glyphCount];
            glyphOffsetX = new short[glyphCount];
            glyphOffsetY = new short[glyphCount];
            lineHeight = dataInputStream.readShort();
            for(int k = 0; k < glyphCount; k++)
            {
                glyphAdvance[k] = dataInputStream.readShort();
                glyphOffsetX[k] = dataInputStream.readShort();
                glyphOffsetY[k] = dataInputStream.readShort();
            }

        }
        catch(Exception exception) { return; }
        finally
        {
            try { dataInputStream.close(); } catch(Exception exception) { }
        }
    }

    // The map string holds pairs of characters, each pair an inclusive range mapped to consecutive glyphs.
    public final void setCharMap(String ranges)
    {
        // Table entries not covered by a range stay 0 and so map to glyph 0. For example, "09AZ"
        // gives '0'..'9' glyphs 0..9 and 'A'..'Z' glyphs 10..35.
        charMap = new byte[256];
        int glyph = 0;
        for(int k = 0; k < ranges.length(); k += 2)
        {
            int first = ranges.charAt(k) - 32;
            int last = ranges.charAt(k + 1) - 32;
            for(int c = first; c <= last; c++)
                charMap[c] = (byte)glyph++;

        }

    }

    public final int stringWidth(String s)
    {
        int width = 0;
        int length = s.length();
        for(int k = 0; k < length; k++)
        {
            int glyph = s.charAt(k) - 32;
            // Masking reads the byte as unsigned, so glyph indices up to 255 fit. Characters with
            // no valid glyph add no width.
            if(charMap != null && glyph >= 0 && glyph < 256)
                glyph = charMap[glyph] & 0xff;
            if(glyph >= 0 && glyph < glyphCount)
                width += glyphAdvance[glyph];
        }

        // Spacing goes only between characters: three glyphs of advance 8 with spacing 1 give 24 +
        // 2 = 26.
        width += letterSpacing * (length - 1);
        return width;
    }

    public final int getHeight()
    {
        return lineHeight;
    }

    public final void drawStringClipped(Graphics g, String s, int x, int y, boolean withinClip)
    {
        int length = s.length();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        for(int k = 0; k < length; k++)
        {
            int glyph = s.charAt(k) - 32;
            if(charMap != null && glyph >= 0 && glyph < 256)
                glyph = charMap[glyph] & 0xff;
            if(glyph >= 0 && glyph < glyphCount)
            {
                // The clip is one glyph cell wide and one line tall, so drawing the full atlas at
                // the shifted position shows only this glyph. Anchor 20 is TOP|LEFT.
                g.setClip(x, y, glyphAdvance[glyph], lineHeight);
                // When withinClip is set, intersecting with the saved clip keeps glyphs inside the
                // caller's area.
                if(withinClip)
                    g.clipRect(clipX, clipY, clipW, clipH);
                g.drawImage(image, x - glyphOffsetX[glyph], y - glyphOffsetY[glyph], 20);
                x += glyphAdvance[glyph] + letterSpacing;
            }
        }

        // Restores the clip saved on entry, which the per-glyph setClip calls replaced.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void drawString(Graphics g, String s, int x, int y)
    {
        drawStringClipped(g, s, x, y, false);
    }

    public final void drawAligned(Graphics g, String s, int x, int y, int align)
    {
        // Bit 1 centres and bit 2 right-aligns horizontally, while bit 4 centres and bit 8
        // bottom-aligns vertically. For example, a width of 40 with bit 1 moves x left by 20.
        if((align & 0x1) != 0)
            x -= stringWidth(s) >> 1;
        else
        if((align & 0x2) != 0)
            x -= stringWidth(s);
        if((align & 0x4) != 0)
            y -= getHeight() >> 1;
        else
        if((align & 0x8) != 0)
            y -= getHeight();
        drawStringClipped(g, s, x, y, false);
    }
}
