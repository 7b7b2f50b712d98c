/*
 * Starts the emulator on a 640x360 landscape screen and waits for the rotate prompt flag, then
 * paints the canvas and expects pixels (5,5) and (600,300) to read 0 and some white pixel near the
 * centre.
 */
package com.ea.blockd;

import static com.ea.blockd.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class RotateTest {

    @Test
    public void aLandscapeScreenShowsTheRotatePromptInsteadOfTheGame() throws Exception {
        BlockCanvas c = start("", 640, 360);
        waitFor(() -> BlockCanvas.rotatePrompt, 10000);
        Thread.sleep(4000);
        assertTrue(BlockCanvas.hasSlot(c.slotsB, 2, 1));
        c.paint(screen.getGraphics());
        assertEquals(0, pixel(5, 5));
        assertEquals(0, pixel(600, 300));
        boolean text = false;
        // Scans x 200 to 439 and y 140 to 219, stopping at the first 0xFFFFFF pixel.
        for (int x = 200; x < 440 && !text; x++) {
            for (int y = 140; y < 220 && !text; y++) {
                text = pixel(x, y) == 0xFFFFFF;
            }
        }
        assertTrue(text);
    }
}
