/*
 * Starts the game on the first startApp by creating, showing and running the canvas on its own
 * thread. Later startApp and pauseApp calls only set its paused flag, and exit shuts the canvas
 * down before notifyDestroyed.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the JAD names: it shows the one BlockCanvas and runs its thread.
 */
public final class MIDletBasic extends MIDlet {

    /**
     * Set by the constructor for static callers such as exit.
     */
    static MIDletBasic midlet;
    BlockCanvas canvas;

    public MIDletBasic() {
        midlet = this;
    }

    protected final void startApp() {
        if (this.canvas == null) {
            this.canvas = new BlockCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
        this.canvas.paused = false;
    }

    protected final void pauseApp() {
        this.canvas.paused = true;
    }

    protected final void destroyApp(final boolean unconditional) {
        this.canvas.shutDown();
    }

    static final void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
