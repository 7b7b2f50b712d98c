/*
 * Checks the main menu and the screens behind it, each test starting at state 1, along with the
 * static slot-list helpers, score formatting, locale matching and score-table storage. Settings,
 * bests and scores are read back through loadSettings and loadScores to show they reached the
 * record store.
 */
package com.ea.blockd;

import static com.ea.blockd.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    static BlockCanvas c;

    @Before
    public void atMainMenu() throws Exception {
        c = startAtMenu();
        assertEquals(1, state());
    }

    @Test
    public void startShowsTheMainMenuInTheDeviceLanguage() {
        assertEquals(1, c.languageIndex);
        assertEquals(5, c.menuCount);
        assertEquals("PLAY", c.menuLabels[0]);
        assertEquals("ABOUT", c.menuLabels[4]);
        assertTrue(BlockCanvas.hasSlot(c.slotsA, 13, 15));
    }

    @Test
    public void optionsToggleAndAreKeptInTheRecordStore() throws Exception {
        select(1);
        assertEquals(11, state());
        // Options entry 1 toggles sound and entry 2 the tutorial, and each label shows the new
        // value at once.
        select(1);
        assertFalse(c.soundOn);
        assertEquals("SOUND: OFF", c.menuLabels[1]);
        select(2);
        assertFalse(c.tutorialOn);
        assertEquals("TUTORIAL: OFF", c.menuLabels[2]);
        keys(RIGHT_SOFT);
        assertEquals(1, state());
        // Turning the fields on and then reloading proves that the off values were stored.
        c.soundOn = true;
        c.tutorialOn = true;
        c.loadSettings();
        assertFalse(c.soundOn);
        assertFalse(c.tutorialOn);
        select(1);
        select(1);
        select(2);
        assertTrue(c.soundOn && c.tutorialOn);
        assertEquals("TUTORIAL: ON", c.menuLabels[2]);
        keys(RIGHT_SOFT);
    }

    @Test
    public void resetDataAsksThenResetsScoresBestsAndSaves() throws Exception {
        c.bestScore0 = 777;
        c.bestClear1 = 55;
        c.scoreValues[0] = 3;
        c.scoreNames2[4] = "ZED";
        c.saveSettings();
        BlockCanvas.writeRecord("bb_save_game5", new byte[] {1, 2, 3, 4, 5, 6}, 2);
        c.hasSave0 = true;
        select(1);
        select(0);
        assertEquals(18, state());
        // RIGHT_SOFT declines the reset prompt and keeps the best score; LEFT_SOFT confirms it.
        keys(RIGHT_SOFT);
        assertEquals(11, state());
        assertEquals(777, c.bestScore0);
        select(0);
        keys(LEFT_SOFT);
        assertEquals(11, state());
        assertEquals(0, c.bestScore0);
        assertEquals(0, c.bestClear1);
        // Reset brings back the default tables, with 200000 first in scoreValues and JUNO fifth in
        // scoreNames2, and cuts the save record to 4 bytes.
        assertEquals(200000, c.scoreValues[0]);
        assertEquals("JUNO", c.scoreNames2[4]);
        assertFalse(c.hasSave0);
        assertEquals(4, BlockCanvas.readRecord("bb_save_game5", 2).length);
        c.bestScore0 = 1;
        c.loadSettings();
        assertEquals(0, c.bestScore0);
        keys(RIGHT_SOFT);
    }

    @Test
    public void helpPagesScrollToBothEndsWithArrowsOnlyWhereTextLies() throws Exception {
        select(2);
        assertEquals(19, state());
        for (int mode = 0; mode < 2; mode++) {
            select(mode);
            assertEquals(36 + mode, state());
            // Help starts at scroll 70 with only the down arrow on; the lowest scroll is set once
            // the page is laid out, which is why the test waits for it.
            assertEquals(70, c.listScroll);
            assertFalse(c.canScrollUp);
            assertTrue(c.canScrollDown);
            boolean timed = mode == 0;
            waitFor(() -> (timed ? c.scrollMinHelp0 : c.scrollMinHelp1) < 0, 5000);
            int bottom = timed ? c.scrollMinHelp0 : c.scrollMinHelp1;
            // The press count covers the distance at 12 per step plus three spare, so the scroll
            // must stop at the bottom, and at 70 on the way back.
            press(DOWN, (70 - bottom) / 12 + 3);
            assertEquals(bottom, c.listScroll);
            assertTrue(c.canScrollUp);
            assertFalse(c.canScrollDown);
            waitFor(() -> pixel(180, 54) == 0xFFFFFF && pixel(180, 351) != 0xFFFFFF, 5000);
            press(UP, (70 - bottom) / 12 + 3);
            assertEquals(70, c.listScroll);
            assertFalse(c.canScrollUp);
            keys(RIGHT_SOFT);
            assertEquals(19, state());
        }
        keys(RIGHT_SOFT);
    }

    @Test
    public void aboutShowsTheJadVersionAndScrollsWithinItsText() throws Exception {
        select(4);
        assertEquals(23, state());
        assertTrue(String.join(" ", c.aboutLines).contains("VERSION 9.8.7"));
        Thread.sleep(200);
        assertTrue(c.scrollMinAbout <= 0);
        // Forty DOWN presses run past the text, so the scroll must stop at scrollMinAbout.
        press(DOWN, 40);
        assertEquals(c.scrollMinAbout, c.listScroll);
        assertFalse(c.canScrollDown);
        keys(RIGHT_SOFT);
    }

    @Test
    public void highScoresFlipBetweenModesAndGoBack() throws Exception {
        select(3);
        assertEquals(45, state());
        // High scores show slot 11 with 0 for one mode and 1 for the other; DOWN and UP flip
        // between them.
        assertTrue(BlockCanvas.hasSlot(c.slotsA, 11, 0));
        keys(DOWN);
        assertTrue(BlockCanvas.hasSlot(c.slotsA, 11, 1));
        assertTrue(BlockCanvas.hasSlot(c.slotsA, 13, 18));
        keys(UP);
        assertTrue(BlockCanvas.hasSlot(c.slotsA, 11, 0));
        assertTrue(BlockCanvas.hasSlot(c.slotsA, 13, 17));
        keys(RIGHT_SOFT);
        assertEquals(1, state());
    }

    @Test
    public void menuSelectionWrapsAtBothEnds() throws Exception {
        // UP from the first of the five entries wraps to 4, and DOWN wraps back to 0.
        keys(UP);
        assertEquals(4, c.selectedIndex);
        keys(DOWN);
        assertEquals(0, c.selectedIndex);
    }

    @Test
    public void slotListsPackScreenAndSignedParam() {
        int[] slots = new int[3];
        // Each slot packs the screen into the high 16 bits and a signed param below, so 13 with
        // -93 reads back unchanged.
        BlockCanvas.addSlot(slots, 13, -93);
        BlockCanvas.addSlot(slots, 13, 5);
        assertTrue(BlockCanvas.hasSlot(slots, 13, -93));
        assertTrue(BlockCanvas.containsKind(slots, 0));
        // replaceSlot returns the old param, -93, and removeSlot drops only the first screen 13
        // entry, leaving 13, 5.
        assertEquals(-93, BlockCanvas.replaceSlot(slots, 13, 7));
        assertTrue(BlockCanvas.removeSlot(slots, 13));
        assertFalse(BlockCanvas.hasSlot(slots, 13, 7));
        assertTrue(BlockCanvas.hasSlot(slots, 13, 5));
        // The removal freed slot 0, so screen 2 lands there as 2 << 16 | 1, and with no zero slot
        // left containsKind(slots, 0) turns false.
        BlockCanvas.addSlot(slots, 2, 1);
        BlockCanvas.addSlot(slots, 3, 1);
        assertFalse(BlockCanvas.containsKind(slots, 0));
        assertEquals(2 << 16 | 1, slots[0]);
        assertEquals(0, BlockCanvas.replaceSlot(slots, 9, 1));
        assertFalse(BlockCanvas.removeSlot(slots, 9));
    }

    @Test
    public void formatScoreGroupsThousandsByLanguage() {
        int saved = c.languageIndex;
        // English groups thousands with commas, index 2 with spaces and index 4 with dots; numbers
        // under 1000 stay bare.
        assertEquals("1,234,567", c.formatScore(1234567));
        assertEquals("1,005", c.formatScore(1005));
        assertEquals("999", c.formatScore(999));
        c.languageIndex = 2;
        assertEquals("20 000", c.formatScore(20000));
        c.languageIndex = 4;
        assertEquals("1.000.000", c.formatScore(1000000));
        c.languageIndex = saved;
    }

    @Test
    public void selectLocaleMatchesTheDeviceLocale() {
        String[] codes = {"en", "fr-fr", "it", "de", "es-es"};
        String saved = System.getProperty("microedition.locale");
        try {
            System.setProperty("microedition.locale", "de-DE");
            // A device locale matches a code by its language part, so de-DE finds de at 3 and fr
            // finds fr-fr at 1, while pt-BR and the one-letter e match nothing.
            assertEquals(3, c.selectLocale(codes.clone()));
            System.setProperty("microedition.locale", "fr");
            assertEquals(1, c.selectLocale(codes.clone()));
            System.setProperty("microedition.locale", "pt-BR");
            assertEquals(-1, c.selectLocale(codes.clone()));
            System.setProperty("microedition.locale", "e");
            assertEquals(-1, c.selectLocale(codes.clone()));
            assertEquals(-1, c.selectLocale(new String[] {"en-us", "en-gb"}));
        } finally {
            System.setProperty("microedition.locale", saved);
        }
    }

    @Test
    public void scoreTablesRoundTripThroughTheRecordStore() {
        c.initScoreTables();
        c.game.score = 60000;
        c.game.level = 7;
        // Inserting 60000 takes place 2, leaving 50000 and 25000 at places 3 and 4.
        c.recordScore("NEW");
        assertEquals("NEW", c.scoreNames[2]);
        assertEquals(50000, c.scoreValues[3]);
        assertEquals(25000, c.scoreValues[4]);
        c.scoreNames[2] = "X";
        c.scoreValues2[0] = 0;
        // loadScores replaces the in-memory edits with the stored tables, so recordScore had
        // already saved the name and level 7.
        c.loadScores();
        assertEquals("NEW", c.scoreNames[2]);
        assertEquals(7, c.scoreLevels[2]);
        assertEquals(150000, c.scoreValues2[0]);
        c.initScoreTables();
        c.saveScores();
    }
}
