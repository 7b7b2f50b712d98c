package com.ea.blockd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into cols x rows frames of equal size; one frame is drawn at a time.
 */
final class ImageStrip {

    Image image;
    int frameW;
    int frameH;
    int col;
    int row;
    int rangeFrom;
    int rangeTo;

    ImageStrip() {
    }

    ImageStrip(final String name, final int cols, final int rows) {
        this.load(name, cols, rows);
    }

    final void load(final String name, final int cols, final int rows) {
        this.image = ResourceLoader.loadImage(name);
        // Frames are whole pixels, so any remainder of the width is never shown: an image 122 wide
        // cut into 5 columns gives 24-pixel frames.
        this.frameW = this.image.getWidth() / cols;
        this.frameH = this.image.getHeight() / rows;
        // rangeFrom is left as it is, so nextFrame runs from rangeFrom up to the last column until
        // setRange narrows it.
        this.rangeTo = cols;
    }

    final void setFrame(final int col, final int row) {
        this.col = col;
        this.row = row;
    }

    final int frameWidth() {
        return this.frameW;
    }

    final int frameHeight() {
        return this.frameH;
    }

    /**
     * nextFrame cycles the column through from..to-1; a column outside that range starts over at
     * from, one inside it keeps its place.
     */
    final void setRange(final int from, final int to) {
        this.rangeFrom = from;
        this.rangeTo = to;
        if (this.col < from || this.col >= to) {
            this.col = from;
        }
    }

    final void nextFrame() {
        if (++this.col >= this.rangeTo) {
            this.col = this.rangeFrom;
        }
    }

    final void draw(final Graphics g, final int x, final int y) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // clipRect intersects with the caller's clip, so the frame never draws outside it. The
        // saved clip is restored afterwards.
        g.clipRect(x, y, this.frameW, this.frameH);
        this.drawSegment(g, x, y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the current frame inside whatever clip the caller has set.
     */
    final void drawSegment(final Graphics g, final int x, final int y) {
        // Shifting the whole image by col and row frames puts the wanted frame at x, y. 20 is TOP
        // | LEFT.
        g.drawImage(this.image, x - this.col * this.frameW, y - this.row * this.frameH, 20);
    }
}
