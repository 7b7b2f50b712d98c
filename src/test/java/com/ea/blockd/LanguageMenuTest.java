/*
 * Checks the language menu forced by the JAD and the string tables behind it: the choice switches
 * menu text and number format and is kept in the settings, and every table matches the English one
 * in size and in where its empty strings lie.
 */
package com.ea.blockd;

import static com.ea.blockd.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageMenuTest {

    @Test
    public void forcedMenuOpensTheLanguageMenuAndTheChoiceSwitchesAndStays() throws Exception {
        System.setProperty("microedition.locale", "en-GB");
        BlockCanvas c = start("Force-Locale: menu\n", 360, 640);
        waitFor(() -> state() == 53, 20000);
        assertEquals(0, c.selectedIndex);
        assertEquals("ENGLISH", c.menuLabels[0]);
        assertEquals("ESPAÑOL", c.menuLabels[4]);
        keys(DOWN, FIRE);
        assertEquals(1, state());
        assertEquals(2, c.languageIndex);
        assertEquals("JOUER", c.menuLabels[0]);
        assertEquals("20 000", c.formatScore(20000));
        // Reloading the settings over a changed index brings back 2, so the French choice was
        // stored.
        c.languageIndex = 1;
        c.loadSettings();
        assertEquals(2, c.languageIndex);
        keys(FIRE);
        assertEquals("CONTRE LA MONTRE", c.menuLabels[0]);
        keys(RIGHT_SOFT);
    }

    @Test
    public void everyTableHoldsAllIndexesWithTheLanguageNamesAsTheyAre() throws Exception {
        BlockCanvas c = start("Force-Locale: menu\n", 360, 640);
        String[] english = null;
        int saved = c.languageIndex;
        for (int language = 1; language <= 5; language++) {
            c.loadLanguage(language);
            String[] table = BlockCanvas.strings;
            assertEquals(124, table.length);
            if (english == null) {
                english = table;
            }
            // Indexes 114 to 118 are the same in every table, so each language name stays in its
            // own language.
            for (int i = 114; i <= 118; i++) {
                assertEquals(english[i], table[i]);
            }
            for (int i = 0; i < 124; i++) {
                assertEquals(language + ":" + i, english[i].isEmpty(), table[i].isEmpty());
            }
            if (language > 1) {
                // Index 9 must differ from English, so each table really was loaded.
                assertNotEquals(english[9], table[9]);
            }
        }
        c.loadLanguage(saved);
    }
}
