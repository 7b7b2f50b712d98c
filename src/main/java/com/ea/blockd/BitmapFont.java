package com.ea.blockd;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from one image: each glyph is a clipped window onto the image, sized by its
 * advance and the line height.
 */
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

    public final void load(String fontName, int letter_spacing, int tex2world[], int tex2worldNoMask[])
    {
        DataInputStream dataInputStream = null;
        letterSpacing = letter_spacing;
        if(tex2world != null)
            image = ResourceLoader.loadImage((new StringBuffer()).append(fontName).append(".png").toString(), tex2world, tex2worldNoMask);
        else
            image = ResourceLoader.loadImage(fontName);
        // The .fnt stream holds a glyph count, the line height, then three shorts per glyph:
        // advance, x offset, y offset.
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
    public final void setCharMap(String charMap_p)
    {
        charMap = new byte[256];
        int j = 0;
        for(int k = 0; k < charMap_p.length(); k += 2)
        {
            // Characters are indexed from space (32), so a pair " !" maps space to glyph 0 and '!'
            // to glyph 1.
            int l = charMap_p.charAt(k) - 32;
            int i1 = charMap_p.charAt(k + 1) - 32;
            for(int j1 = l; j1 <= i1; j1++)
                charMap[j1] = (byte)j++;

        }

    }

    public final int stringWidth(String s)
    {
        int i = 0;
        int j = s.length();
        for(int k = 0; k < j; k++)
        {
            int l = s.charAt(k) - 32;
            if(charMap != null && l >= 0 && l < 256)
                l = charMap[l] & 0xff;
            if(l >= 0 && l < glyphCount)
                i += glyphAdvance[l];
        }

        // Spacing goes only between characters; an empty string yields minus letterSpacing.
        i += letterSpacing * (j - 1);
        return i;
    }

    public final int getHeight()
    {
        return lineHeight;
    }

    public final void drawStringClipped(Graphics g, String s, int i, int j, boolean flag)
    {
        int k = s.length();
        int l = g.getClipWidth();
        int i1 = g.getClipHeight();
        int j1 = g.getClipX();
        int k1 = g.getClipY();
        for(int l1 = 0; l1 < k; l1++)
        {
            int i2 = s.charAt(l1) - 32;
            if(charMap != null && i2 >= 0 && i2 < 256)
                i2 = charMap[i2] & 0xff;
            if(i2 >= 0 && i2 < glyphCount)
            {
                // Clipping to one glyph cell lets the whole image be drawn with only that glyph
                // showing.
                g.setClip(i, j, glyphAdvance[i2], lineHeight);
                if(flag)
                    g.clipRect(j1, k1, l, i1);
                g.drawImage(image, i - glyphOffsetX[i2], j - glyphOffsetY[i2], 20);
                i += glyphAdvance[i2] + letterSpacing;
            }
        }

        // Restores the caller's clip after it was overwritten per glyph.
        g.setClip(j1, k1, l, i1);
    }

    public final void drawString(Graphics g, String s, int i, int j)
    {
        drawStringClipped(g, s, i, j, false);
    }

    public final void drawAligned(Graphics g, String s, int i, int j, int k)
    {
        if((k & 0x1) != 0)
            i -= stringWidth(s) >> 1;
        else
        if((k & 0x2) != 0)
            i -= stringWidth(s);
        if((k & 0x4) != 0)
            j -= getHeight() >> 1;
        else
        if((k & 0x8) != 0)
            j -= getHeight();
        drawStringClipped(g, s, i, j, false);
    }
}
