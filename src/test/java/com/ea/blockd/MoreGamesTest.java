/*
 * Runs the more-games pages in WAP mode from the JAD below, checking which products are kept,
 * which entries each product page offers and how browsing wraps. The methods run in name order so
 * the buy test, which ends the MIDlet, comes last; each test starts a fresh MIDlet at the main
 * menu.
 */
package com.ea.blockd;

import static com.ea.blockd.Emulator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The product pages in wap mode; the buy path ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {

    /**
     * XYZ has no addresses and is dropped; the others keep their order with types 0, 1 and 3, for
     * both addresses, a buy address only and a catalogue address only.
     */
    static final String JAD = "MG_Impl: WAP\nMG_PRODUCTS: TET,XYZ,SIM,LOG\n"
            + "MG_BUYURI_TET: http://localhost:8080/buy/tet\nMG_CATURI_TET: http://localhost:8080/puzzle\n"
            + "MG_BUYURI_SIM: http://localhost:8080/buy/sim\nMG_CATURI_LOG: http://localhost:8080/all\n";
    static BlockCanvas c;

    @Before
    public void atMainMenu() throws Exception {
        System.setProperty("microedition.locale", "en");
        c = start(JAD, 360, 640);
        waitFor(() -> state() == 1, 20000);
    }

    /**
     * Copies only the live labels of the current menu.
     */
    static String[] items() {
        String[] labels = new String[c.menuCount];
        System.arraycopy(c.menuLabels, 0, labels, 0, c.menuCount);
        return labels;
    }

    @Test
    public void browsingStepsThroughTheKnownProductsBothWays() throws Exception {
        assertEquals(2, c.adMode);
        assertArrayEquals(new String[] {"TET", "SIM", "LOG"}, c.productCodes);
        assertArrayEquals(new int[] {0, 1, 3}, c.productTypes);
        assertEquals("MORE GAMES", c.menuLabels[4]);
        select(4);
        assertEquals(5, state());
        assertArrayEquals(new String[] {"BUY", "MORE GAMES"}, items());
        // RIGHT and LEFT step through the three products and wrap at both ends.
        keys(RIGHT);
        assertEquals(1, c.selectedProduct);
        assertArrayEquals(new String[] {"BUY"}, items());
        keys(RIGHT);
        assertArrayEquals(new String[] {"MORE GAMES"}, items());
        keys(RIGHT);
        assertEquals(0, c.selectedProduct);
        keys(LEFT);
        assertEquals(2, c.selectedProduct);
        keys(FIRE);
        assertEquals(52, state());
        assertTrue(BlockCanvas.hasSlot(c.slotsA, 15, 13));
        keys(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(1, state());
    }

    @Test
    public void buyAsksThenHandsTheBuyAddressToTheHostAndEnds() throws Exception {
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        List<String> requests = new ArrayList<>();
        // A proxy around the emulator host records every platformRequest address and passes each
        // call through to the host.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MicroEmulator.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                    }
                    return method.invoke(host, args);
                }));
        select(4);
        keys(FIRE);
        // FIRE on BUY asks first (state 51); DOWN, FIRE declines without a request, and FIRE, FIRE
        // accepts.
        assertEquals(51, state());
        keys(DOWN, FIRE);
        assertEquals(5, state());
        assertTrue(requests.isEmpty());
        keys(FIRE, FIRE);
        assertEquals(java.util.Arrays.asList("http://localhost:8080/buy/tet"), requests);
        assertTrue(c.quitRequested);
        // After the buy request the host replaces the running MIDlet.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != MIDletBasic.midlet, 5000);
    }
}
