/*
 * Edits a name of up to 9 characters with direction keys. Two keys step a held character forward
 * or back through the character string BlockCanvas.strings[123], one commits it to the buffer, and
 * two others delete. paint draws the committed text, the held character raised 2 pixels after it,
 * and a blinking bar cursor whose phase blink flips every 300 ms. Nothing is drawn or accepted
 * until setActive(true). getText commits the held character before returning the trimmed buffer.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Graphics;

public final class TextEntry
{

    private StringBuffer buffer;
    int width;
    int height;
    private String text;
    public BitmapFont font;
    private long lastBlinkTime;
    /**
     * Character shown after the text but not yet committed; 0 means none.
     */
    private char currentChar;
    private int lastKey;
    /**
     * Position in the character string of the next character a forward step shows. After a
     * backward step it sits one before the shown character.
     */
    private int cursorIndex;
    /**
     * This flag and keyUpPending record the last step's direction, so that a reversal can shift
     * cursorIndex by two.
     */
    private boolean keyDownPending;
    private boolean keyUpPending;
    private boolean active;
    private boolean cursorVisible;

    public TextEntry(int w, int h)
    {
        buffer = new StringBuffer();
        currentChar = '\0';
        lastKey = 0;
        cursorIndex = 0;
        keyDownPending = false;
        keyUpPending = false;
        width = w;
        height = h;
        text = "";
        font = null;
        lastBlinkTime = 0L;
        active = false;
        cursorVisible = true;
    }

    final void setActive(boolean on)
    {
        active = on;
        // Restarting the blink timer makes the cursor keep its state for a full 300 ms after
        // activation.
        lastBlinkTime = System.currentTimeMillis();
    }

    final void blink()
    {
        if(!active)
            return;
        long now = System.currentTimeMillis();
        if(now - lastBlinkTime > 300L)
        {
            lastBlinkTime = now;
            cursorVisible = !cursorVisible;
        }
    }

    final void paint(Graphics g, int x, int y)
    {
        if(!active)
            return;
        int bottom = y + height - 1;
        // The held character and the cursor start right after the committed text.
        int charX = x + 6 + (text.length() > 0 ? font.stringWidth(text) : 0);
        font.drawString(g, text, x + 6, bottom - font.getHeight());
        String holdChar = "";
        // The held character is hidden once the buffer is full.
        if(buffer.length() < 9 && currentChar != 0)
        {
            holdChar = String.valueOf(currentChar);
            font.drawString(g, holdChar, charX, bottom - 2 - font.getHeight());
        }
        if(cursorVisible)
        {
            // Colour -1 is white. The cursor is a 4-pixel-wide bar, 16 pixels tall, ending at the
            // bottom row.
            g.setColor(-1);
            int cursorX = charX;
            cursorX += holdChar.length() > 0 ? font.stringWidth(holdChar) : 0;
            for(int i = 0; i < 4; i++)
                g.drawLine(cursorX + i, bottom - 16, cursorX + i, bottom - 1);

        }
    }

    public final void onKey(int keyCode)
    {
        if(!active)
            return;
        if(lastKey == 0)
            lastKey = keyCode;
        // Example with characters "ABC" from index 0: -1 shows 'A' (index 1), -1 shows 'B' (index
        // 2), -2 backs up two to 0 and shows 'A' (index -1), and -2 wraps to 2 and shows 'C'
        // (index 1).
        if(keyCode == -1)
        {
            // After a backward step the index sits one below the shown character, so adding 2
            // lands one past it.
            if(keyDownPending)
                cursorIndex += 2;
            keyDownPending = false;
            String chars = BlockCanvas.strings[123];
            if(cursorIndex >= chars.length())
                cursorIndex = 0;
            System.out.println((new StringBuffer()).append("DKEY_UP indexPos ").append(cursorIndex).toString());
            System.out.println((new StringBuffer()).append("DKEY_UP curChar ").append(currentChar).toString());
            currentChar = chars.charAt(cursorIndex);
            if(cursorIndex + 1 < chars.length())
                cursorIndex++;
            else
                cursorIndex = 0;
            keyUpPending = true;
        } else
        if(keyCode == -2)
        {
            if(keyUpPending)
                cursorIndex -= 2;
            keyUpPending = false;
            String chars = BlockCanvas.strings[123];
            if(cursorIndex < 0)
                cursorIndex += chars.length();
            System.out.println((new StringBuffer()).append("DKEY_DOWN indexPos").append(cursorIndex).toString());
            System.out.println((new StringBuffer()).append("DKEY_DOWN curChar ").append(currentChar).toString());
            currentChar = chars.charAt(cursorIndex);
            if(cursorIndex >= 0)
                cursorIndex--;
            else
                cursorIndex = chars.length() - 1;
            keyDownPending = true;
        }
        lastKey = keyCode;
        // After committing, a space is held, so the next commit press adds a space; trim removes
        // any left at the ends in getText.
        if(keyCode == -4)
        {
            commitChar();
            currentChar = ' ';
        } else
        if(keyCode == -3 || keyCode == -8)
            backspace();
    }

    public final void backspace()
    {
        if(buffer.length() > 0)
        {
            // The removed character becomes the held one, so it can be changed and committed
            // again. With an empty buffer, the held character is cleared instead.
            currentChar = buffer.charAt(buffer.length() - 1);
            buffer.deleteCharAt(buffer.length() - 1);
            text = buffer.toString();
        } else
        {
            currentChar = 0;
        }
        cursorIndex = 0;
        keyDownPending = keyUpPending = false;
        lastKey = 0;
    }

    private void commitChar()
    {
        // At 9 characters nothing is committed and the held character is kept.
        if(buffer.length() < 9)
        {
            if(currentChar != 0)
                buffer.append(currentChar);
            text = buffer.toString();
            cursorIndex = 0;
            keyDownPending = keyUpPending = false;
            currentChar = 0;
            lastKey = 0;
        }
    }

    public final String getText()
    {
        // Committing first includes a held character that was never confirmed.
        commitChar();
        return (buffer.toString()).trim();
    }

    public final void clear()
    {
        buffer = new StringBuffer();
        currentChar = '\0';
        lastKey = 0;
        cursorIndex = 0;
        keyDownPending = keyUpPending = false;
        text = "";
    }
}
