/*
 * Drives the emulator from the menu with soft-key presses, expecting state 10 and then state 1,
 * and finally checks that a quit is requested, the emulator's current MIDlet changes and the sound
 * players become null.
 */
package com.ea.blockd;

import static com.ea.blockd.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest {

    @Test
    public void exitAsksNoReturnsYesEndsTheMidlet() throws Exception {
        BlockCanvas c = startAtMenu();
        keys(RIGHT_SOFT);
        assertEquals(10, state());
        keys(RIGHT_SOFT);
        assertEquals(1, state());
        // A right then left press follows to request the quit.
        keys(RIGHT_SOFT);
        keys(LEFT_SOFT);
        assertTrue(c.quitRequested);
        waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != MIDletBasic.midlet, 5000);
        waitFor(() -> c.soundPlayer.players == null, 5000);
    }
}
