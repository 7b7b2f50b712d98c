/*
 * In static mode the more-games screen (state 5) offers one entry that RIGHT does not change, and
 * FIRE shows the promo text on state 52 with input locked until the soft keys lead back to the
 * menu.
 */
package com.ea.blockd;

import static com.ea.blockd.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MoreGamesStaticTest {

    @Test
    public void staticModeOffersNoBuyAndItsActionShowsThePromoText() throws Exception {
        System.setProperty("microedition.locale", "en");
        BlockCanvas c = start("MG_Impl: static\nMG_PRODUCTS: LOG,SIM\nMG_BUYURI_SIM: http://localhost:8080/buy/sim\n", 360, 640);
        waitFor(() -> state() == 1, 20000);
        assertEquals(1, c.adMode);
        select(4);
        assertEquals(5, state());
        assertEquals(1, c.menuCount);
        assertEquals(0, c.selectedIndex);
        keys(RIGHT);
        assertEquals(1, c.menuCount);
        keys(FIRE);
        assertEquals(52, state());
        assertTrue(BlockCanvas.hasSlot(c.slotsA, 15, 14));
        assertTrue(c.inputLocked);
        keys(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(1, state());
    }
}
