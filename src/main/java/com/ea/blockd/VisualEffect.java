package com.ea.blockd;

import javax.microedition.lcdui.Graphics;

/**
 * A cleared piece that hops up and falls out of the board: it lives until it has played or left
 * its bounds, and reports its end once through isTriggered.
 */
final class VisualEffect {

    static final long DURATION = 1200L;
    ImageStrip sprite;
    int colour;
    int startX;
    int startY;
    int speedX;
    int left;
    int top;
    int right;
    int bottom;
    long startTime;
    boolean triggered;

    /**
     * colour is the piece column of the strip; x and y are the piece's screen position.
     */
    VisualEffect(final int colour, final int x, final int y) {
        this.colour = colour;
        this.startX = x;
        this.startY = y;
        // Pieces spread sideways by where they stood, between -120 and 120 pixels a second.
        this.speedX = ((x / 24 + y / 24) % 5 - 2) * 60;
        this.startTime = System.currentTimeMillis();
    }

    final void setSprite(final ImageStrip sprite) {
        this.sprite = sprite;
    }

    final void setBounds(final int x, final int y, final int width, final int height) {
        this.left = x;
        this.top = y;
        this.right = x + width;
        this.bottom = y + height;
    }

    private int elapsed() {
        return (int) (System.currentTimeMillis() - this.startTime);
    }

    final int getX() {
        return this.startX + this.speedX * this.elapsed() / 1000;
    }

    /**
     * Rises 400 pixels a second against a pull of 2400 pixels a second squared.
     */
    final int getY() {
        final int t = this.elapsed();
        // t is in milliseconds. The piece peaks near 167 ms, about 33 pixels up, and would be 800
        // pixels below its start after a second. t stays under 1200 while alive, so t * t * 3 fits
        // in an int.
        return this.startY - t * 2 / 5 + t * t * 3 / 2500;
    }

    final boolean isAlive() {
        // It ends after 1200 ms wherever it is.
        if (this.elapsed() >= DURATION) {
            return false;
        }
        // The sprite must be set first. Bounds left at zero end the effect at once.
        final int x = this.getX();
        final int y = this.getY();
        // Gone as soon as it reaches a side: the HUD beside the board is not redrawn every frame.
        return x >= this.left && x + this.sprite.frameWidth() <= this.right && y + this.sprite.frameHeight() > this.top && y < this.bottom;
    }

    final boolean isTriggered() {
        // Answers true exactly once: on the first call after the effect has ended.
        if (this.triggered || this.isAlive()) {
            return false;
        }
        this.triggered = true;
        return true;
    }

    final void draw(final Graphics g) {
        if (this.isAlive()) {
            this.sprite.setFrame(this.colour, 0);
            this.sprite.draw(g, this.getX(), this.getY());
        }
    }
}
