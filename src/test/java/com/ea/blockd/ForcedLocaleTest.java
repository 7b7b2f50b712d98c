/*
 * Starts the MIDlet with Force-Locale auto-it on a pt-BR device, which no table matches, and
 * checks that it opens on the Italian main menu without the language menu.
 */
package com.ea.blockd;

import static com.ea.blockd.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ForcedLocaleTest {

    @Test
    public void autoLocaleTriesTheDeviceThenItsOwnLanguageWithNoMenu() throws Exception {
        System.setProperty("microedition.locale", "pt-BR");
        BlockCanvas c = start("Force-Locale: auto-it\n", 360, 640);
        waitFor(() -> state() == 1, 20000);
        assertEquals(3, c.languageIndex);
        assertEquals("GIOCA", c.menuLabels[0]);
        assertEquals("1.005", c.formatScore(1005));
        System.setProperty("microedition.locale", "es-ES");
        // es-es is the last of the five codes passed in, so a matching device locale returns
        // position 4.
        assertEquals(4, c.selectLocale(new String[] {"en", "fr-fr", "it", "de", "es-es"}));
    }
}
