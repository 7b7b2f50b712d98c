package com.ea.blockd;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet once per test JVM in MicroEmulator's headless host, with memory record stores.
 * The headless host keeps the frames it paints to itself, so a painter thread also paints the canvas
 * into an image of the screen's size whenever the run loop waits for a frame; it catches some frames,
 * not every one, so a test waits for what it looks for.
 */
final class Emulator {

    static BlockCanvas canvas;
    static Image screen;

    static synchronized BlockCanvas start(String jadLines, int width, int height) throws Exception {
        // Later calls return the same canvas and ignore their arguments, since one JVM runs the
        // MIDlet once.
        if (canvas != null) {
            return canvas;
        }
        File jad = File.createTempFile("blockd", ".jad");
        jad.deleteOnExit();
        try (Writer w = new FileWriter(jad)) {
            // jadLines is appended after the MIDlet-1 line, so each of its lines must end with
            // '\n'.
            w.write("MIDlet-Name: Block Puzzle\nMIDlet-Vendor: Test\nMIDlet-Version: 9.8.7\n"
                    + "MIDlet-1: Block Puzzle, , com.ea.blockd.MIDletBasic\n" + jadLines);
        }
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", String.valueOf(width), String.valueOf(height),
                "--propertiesjad", jad.getPath(), "com.ea.blockd.MIDletBasic"});
        // The canvas is created in startApp, so this waits for the MIDlet to start, not merely to
        // be constructed.
        waitFor(() -> MIDletBasic.midlet != null && MIDletBasic.midlet.canvas != null, 10000);
        canvas = MIDletBasic.midlet.canvas;
        screen = Image.createImage(width, height);
        Thread painter = new Thread(() -> {
            while (true) {
                // Paints only while drawingFrame is set, i.e. while the run loop waits for a
                // frame.
                if (canvas.drawingFrame) {
                    canvas.paint(screen.getGraphics());
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so it never keeps the test JVM alive.
        painter.setDaemon(true);
        painter.start();
        return canvas;
    }

    /** Starts in English on a 360x640 device and waits for the main menu. */
    static BlockCanvas startAtMenu() throws Exception {
        // This takes effect only if this call is the one that starts the MIDlet; after that, start
        // returns early.
        System.setProperty("microedition.locale", "en-GB");
        start("", 360, 640);
        waitFor(() -> state() == 1 && BlockCanvas.hasSlot(canvas.slotsB, 1, 1), 20000);
        return canvas;
    }

    static int state() {
        // The current state is the top of the state stack.
        return canvas.stateStack[canvas.stateDepth];
    }

    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls every 10 ms. A timeout fails the test with an AssertionError.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases keys as the device sends them, waiting until the canvas has read each. */
    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            // Once the read index catches up with the write index the canvas has taken the key;
            // the sleep then gives it time to act.
            waitFor(() -> canvas.keyReadIndex == canvas.keyWriteIndex, 3000);
            Thread.sleep(120);
        }
    }

    /** Lays the field by hand, nothing queued, rows from the bottom up: '.' empty, '0'-'5' a colour, 'A'-'C' a special, 'W' a wild. */
    static void layField(PlayField f, String... rows) {
        java.util.Arrays.fill(f.cells, (byte) 0);
        java.util.Arrays.fill(f.queued, 0);
        for (int r = 0; r < rows.length; r++) {
            // The last string is row 0, so rows read as they look on screen. '0'-'5' store colours
            // 1..6, and specials and wilds carry colour 1. For example, ("1.", "00") puts a pair
            // of colour 1 on row 0 and a colour 2 above the left one.
            for (int col = 0; col < rows[rows.length - 1 - r].length(); col++) {
                char ch = rows[rows.length - 1 - r].charAt(col);
                f.cells[r * 10 + col] = (byte) (ch == '.' ? 0 : ch >= 'A' && ch <= 'C' ? 1 | (ch - 'A' + 1) << 3 : ch == 'W' ? 1 | 4 << 3 : ch - '0' + 1);
            }
        }
        // refresh recomputes the mark and pendingWilds from the cells just laid.
        f.refresh();
    }

    /** Moves the menu selection down to index and fires it. */
    static void select(int index) throws InterruptedException {
        // Only DOWN is pressed, so index must be reachable going down.
        while (canvas.selectedIndex != index) {
            keys(DOWN);
        }
        keys(FIRE);
    }

    static void press(int code, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            canvas.keyPressed(code);
            canvas.keyReleased(code);
            waitFor(() -> canvas.keyReadIndex == canvas.keyWriteIndex, 3000);
        }
        // One pause for the whole burst, whereas keys pauses after each key.
        Thread.sleep(120);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped so the result compares directly with 0xRRGGBB colours.
        return rgb[0] & 0xFFFFFF;
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
