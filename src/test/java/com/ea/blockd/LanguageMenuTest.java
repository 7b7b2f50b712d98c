package com.ea.blockd;

import static com.ea.blockd.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageMenuTest {

    @Test
    public void forcedMenuOpensTheLanguageMenuFirst() throws Exception {
        System.setProperty("microedition.locale", "en-GB");
        BlockCanvas c = start("Force-Locale: menu\n", 360, 640);
        waitFor(() -> state() == 53, 20000);
        assertEquals(0, c.selectedIndex);
        assertEquals("ENGLISH", c.menuLabels[0]);
        assertEquals("ESPAÑOL", c.menuLabels[4]);
        keys(FIRE);
        assertEquals(1, state());
        assertEquals(1, c.languageIndex);
    }
}
