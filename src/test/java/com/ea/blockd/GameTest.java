/*
 * Plays both game modes end to end through the running canvas, feeding keys and touches the way
 * the MIDlet receives them and reading back screen states, game fields and record-store contents.
 * Each test begins at state 1 with the tutorial off and both save slots cleared, and the after
 * hook switches back to state 1 if a test ends anywhere else. The static helpers share one canvas
 * and game: startGame walks the menus into play, settle waits out the action timer, setField lays
 * rows, and quitToMenu leaves through the pause menu.
 */
package com.ea.blockd;

import static com.ea.blockd.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Both modes played through the canvas as the MIDlet runs them: keys and touches go through the canvas. */
public class GameTest {

    /**
     * Assigned again before every test, and read by the static helpers instead of being passed to
     * them.
     */
    static BlockCanvas c;
    static BlockGame g;

    @Before
    public void atMainMenu() throws Exception {
        c = startAtMenu();
        g = c.game;
        c.tutorialOn = false;
        // With both slots empty the continue screen appears only after a test has made its own
        // save.
        c.clearSave((byte) 0);
        c.clearSave((byte) 1);
    }

    @After
    public void backToMenu() throws Exception {
        // Otherwise the next test's startAtMenu would begin from whatever screen this test stopped
        // on.
        if (state() != 1) {
            c.changeScreen(1, 1);
        }
    }

    static PlayField field() {
        return BlockGame.playField;
    }

    /**
     * FIRE opens the mode list, DOWN picks mode 1, and FIRE starts it. If that mode has a save,
     * state 44 asks first, and DOWN, FIRE, LEFT_SOFT chooses a new game and confirms erasing the
     * save.
     */
    static void startGame(int mode) throws Exception {
        keys(FIRE);
        if (mode == 1) {
            keys(DOWN);
        }
        keys(FIRE);
        if (state() == 44) {
            keys(DOWN, FIRE, LEFT_SOFT);
        }
        waitForPlay();
    }

    static void waitForPlay() throws Exception {
        // Play takes input once the game is in state 6 with its loop running and the action timer
        // off, which is after the countdown and drop-in.
        waitFor(() -> g.state == 6 && g.gameRunning && !g.timerRunning, 20000);
    }

    /** Waits until the field has stopped moving: the action timer stays off across one of its ticks. */
    static void settle() throws Exception {
        // The sleeps around the wait give the next tick time to start, so a timer that is off only
        // between chained steps is not taken for rest; the loop repeats if the timer came back on.
        do {
            Thread.sleep(150);
            waitFor(() -> !g.timerRunning && !g.explodeRequested, 10000);
            Thread.sleep(150);
        } while (g.timerRunning);
    }

    static void quitToMenu() throws Exception {
        keys(LEFT_SOFT);
        assertEquals(26, state());
        keys(UP, FIRE);
        assertEquals(35, state());
        keys(LEFT_SOFT);
        assertEquals(1, state());
    }

    static void touch(int x, int y) throws Exception {
        c.pointerPressed(x, y);
        c.pointerReleased(x, y);
        // Both pointer events go through the canvas key queue; the read index reaching the write
        // index means the game has taken them, and the sleep lets it act on them.
        waitFor(() -> c.keyReadIndex == c.keyWriteIndex, 3000);
        Thread.sleep(100);
    }

    static void setField(String... rows) {
        // As these tests use it, the last string lands on the bottom row, cells 0 to 9, and each
        // earlier string one row higher; a laid digit d shows up as cell value d + 1.
        layField(field(), rows);
    }

    static String checker(int r) {
        // Alternating rows leave no two equal neighbours, so nothing can be cleared until a test
        // breaks the pattern.
        return r % 2 == 0 ? "1212121212" : "2121212121";
    }

    static int count(int kind) {
        int n = 0;
        for (byte cell : field().cells) {
            // A cell's kind sits above its low three bits, so 2 | 3 << 3 counts as kind 3; empty
            // cells are skipped.
            if (cell != 0 && cell >> 3 == kind) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void mode0StartsWithLoadingTutorialCountdownAndTheFieldDroppingIn() throws Exception {
        c.tutorialOn = true;
        BlockGame.tutorialDue0 = true;
        keys(FIRE);
        c.keyPressed(FIRE);
        c.keyReleased(FIRE);
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 20000;
        while (!(g.state == 6 && g.paused) && System.currentTimeMillis() < end) {
            String text = g.state == 1 ? g.statusText : g.state == 3 ? g.introText : null;
            if (text != null && seen.indexOf(text) < 0) {
                seen.append(text).append('|');
            }
            Thread.sleep(5);
        }
        assertTrue(seen.toString(), seen.indexOf("LOADING 100%") >= 0);
        assertTrue(seen.toString(), seen.indexOf("READY|SET|GO!|") >= 0);
        // In mode 0 pendingWilds starts at 130, one for each cell of the 13 by 10 field.
        assertEquals(130, g.playField.pendingWilds);
        assertEquals(0, BlockGame.tutorialPage0);
        // While the tutorial holds play, LEFT_SOFT turns its page and the icons keep animating,
        // since the frame must change within 600 ms.
        keys(LEFT_SOFT);
        assertEquals(1, BlockGame.tutorialPage0);
        int frame = field().iconFrame1;
        Thread.sleep(600);
        assertNotEquals(frame, field().iconFrame1);
        keys(RIGHT_SOFT);
        assertFalse(g.paused);
        assertTrue(BlockCanvas.hasSlot(c.slotsB, 24, 0));
        quitToMenu();
    }

    @Test
    public void mode0CursorMovesByKeyAndPadAndFireClearsAGroupOnly() throws Exception {
        startGame(0);
        PlayField f = field();
        // The cursor starts at column 4 of the bottom row, so RIGHT then UP gives 5, 1; the four
        // touches on the pad go right, up, down and left.
        keys(RIGHT, UP);
        assertEquals(5, f.cursorX);
        assertEquals(1, f.cursorY);
        touch(270, 517);
        touch(180, 440);
        assertEquals(6, f.cursorX);
        assertEquals(2, f.cursorY);
        touch(180, 590);
        touch(90, 515);
        assertEquals(5, f.cursorX);
        assertEquals(1, f.cursorY);
        String[] rows = new String[13];
        for (int r = 0; r < 13; r++) {
            rows[12 - r] = checker(r);
        }
        rows[12] = "1212100012";
        rows[11] = "2121202121";
        setField(rows);
        // LEFT lands on a 2 at column 4 of row 1 that has no equal neighbour, so FIRE must leave
        // the cells and the score as they were.
        keys(LEFT);
        byte[] before = f.cells.clone();
        keys(FIRE);
        assertArrayEquals(before, f.cells);
        assertEquals(0, g.score);
        g.targetScore = 30;
        // The 0 at column 5 of row 1 joins the 0s at columns 5 to 7 of the bottom row: a clear of
        // 4 worth 40, which passes the lowered target of 30, so the target becomes 6000 and more
        // than 119 s are left.
        keys(RIGHT, FIRE);
        assertEquals(4, f.combo);
        assertEquals(40, g.score);
        assertTrue(g.timeLeft > 119000);
        assertEquals(6000, g.targetScore);
        // Column 5's lowest cell now holds the 2 that fell from row 2, and column 6's the 2 from
        // row 1, both stored as 3.
        settle();
        assertEquals(3, f.cells[5]);
        assertEquals(3, f.cells[6]);
        quitToMenu();
    }

    @Test
    public void mode0FullBarBringsASpecialAtTheRefillAndItClearsItsArea() throws Exception {
        startGame(0);
        String[] rows = new String[13];
        for (int r = 0; r < 13; r++) {
            rows[12 - r] = checker(r);
        }
        for (int r = 0; r < 4; r++) {
            rows[12 - r] = "0" + rows[12 - r].substring(1);
        }
        setField(rows);
        // With bar B at 790 this clear of four 0s fills it: countB becomes 1, and after settling
        // the level is 1 with exactly one kind 1 special on the field.
        g.progressB = 790;
        keys(LEFT, LEFT, LEFT, LEFT, LEFT, FIRE);
        assertEquals(1, g.countB);
        settle();
        assertEquals(1, g.level);
        assertEquals(1, count(1));
        assertTrue(field().isBusy());
        int special = -1;
        for (int i = 0; i < 130; i++) {
            if (field().cells[i] >> 3 == 1) {
                special = i;
            }
        }
        while (field().cursorY < special / 10) {
            keys(UP);
        }
        keys(FIRE);
        assertTrue(g.explodeRequested);
        assertEquals(0, field().cells[special]);
        assertTrue(field().blastSize >= 4 && field().blastSize <= 9);
        settle();
        assertFalse(field().hasMoving());
        quitToMenu();
    }

    @Test
    public void mode0TimeUpFliesTheLeftoversOffThenResultsAndNameEntry() throws Exception {
        startGame(0);
        g.score = 60000;
        g.timeLeft = 200;
        waitFor(() -> g.state == 7, 3000);
        assertEquals(0, field().pendingWilds);
        assertTrue(g.hasActiveEffects());
        waitFor(() -> state() == 25, 10000);
        assertNotEquals(0, g.recordFlags & BlockGame.scoreRecordFlag);
        assertEquals(60000, c.bestScore0);
        keys(LEFT_SOFT);
        assertEquals(47, state());
        keys(LEFT_SOFT);
        assertEquals(49, state());
        keys(LEFT_SOFT);
        assertEquals(47, state());
        // Each UP steps the current letter and RIGHT moves to the next one, so one UP gives A and
        // two give B; LEFT_SOFT stores AB in the third place.
        keys(UP, RIGHT, UP, UP, RIGHT, LEFT_SOFT);
        assertEquals(45, state());
        assertEquals("AB", c.scoreNames[2]);
        assertEquals(60000, c.scoreValues[2]);
        keys(LEFT_SOFT);
        assertEquals(1, state());
        assertFalse(c.hasSave0);
        c.initScoreTables();
        c.saveScores();
    }

    @Test
    public void mode1MarksGroupsPlacesWildsCountsTheBonusAndChargesLeftovers() throws Exception {
        startGame(1);
        assertEquals(50, field().pendingWilds);
        setField("0011223344");
        assertEquals(2, field().groupSize);
        assertTrue(field().selected[4]);
        setField("0101010101", "1010101012");
        keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(9, field().cursorX);
        assertEquals(0, field().groupSize);
        // The touch places a wild at the cursor: wildsLeft falls to 2, the cell becomes kind 4,
        // and the wild joins the 1s beside and above it into a group of 3.
        touch(40, 600);
        BlockCanvas.pointerHeld = 0;
        assertEquals(2, BlockGame.wildsLeft);
        assertEquals(4, field().cells[9] >> 3);
        assertEquals(3, field().groupSize);
        setField("0000000000");
        keys(FIRE);
        settle();
        waitFor(() -> g.bonusPending, 3000);
        keys(UP);
        waitFor(() -> g.level == 1, 5000);
        assertEquals(1000 + 640, g.score);
        settle();
        setField("33.4.5.1..");
        // Clearing the pair of 3s leaves the 4, 5 and 1 behind; hearts go to 29 as they are
        // charged and to 27 once level 2 starts.
        keys(LEFT, LEFT, LEFT, LEFT, FIRE);
        settle();
        waitFor(() -> g.hearts == 29, 5000);
        keys(UP);
        waitFor(() -> g.level == 2, 5000);
        assertEquals(27, g.hearts);
        settle();
        g.hearts = 1;
        setField("33..4.....");
        keys(LEFT, LEFT, LEFT, LEFT, FIRE);
        waitFor(() -> state() == 25, 8000);
        assertEquals(0, g.hearts);
        keys(LEFT_SOFT);
        assertEquals(46, state());
        keys(LEFT_SOFT);
    }

    @Test
    public void pauseMenuResumesOpensHelpAndOptionsAndQuitSaves() throws Exception {
        startGame(0);
        byte[] cells = field().cells.clone();
        keys(LEFT_SOFT);
        assertEquals(26, state());
        keys(FIRE);
        assertTrue(BlockCanvas.hasSlot(c.slotsB, 24, 0));
        assertArrayEquals(cells, field().cells);
        keys(LEFT_SOFT, DOWN, FIRE);
        assertEquals(19, state());
        keys(RIGHT_SOFT);
        assertEquals(26, state());
        keys(DOWN, DOWN, FIRE);
        assertEquals(11, state());
        keys(RIGHT_SOFT);
        assertEquals(26, state());
        keys(UP, FIRE);
        assertEquals(35, state());
        keys(RIGHT_SOFT);
        assertEquals(26, state());
        keys(UP, FIRE, LEFT_SOFT);
        assertEquals(1, state());
        // Quitting from pause writes the mode 0 game to record 2, which is then longer than the 4
        // bytes an erased save leaves.
        assertTrue(c.hasSave0);
        assertTrue(BlockCanvas.readRecord("bb_save_game5", 2).length > 4);
    }

    @Test
    public void continueBringsBackTheGameAndNewGameErasesIt() throws Exception {
        startGame(0);
        g.score = 1234;
        g.level = 3;
        g.timeLeft = 77000;
        byte[] cells = field().cells.clone();
        quitToMenu();
        keys(FIRE, FIRE);
        assertEquals(44, state());
        keys(FIRE);
        waitForPlay();
        assertEquals(1234, g.score);
        assertEquals(3, g.level);
        assertTrue(g.timeLeft > 70000 && g.timeLeft <= 77000);
        assertArrayEquals(cells, field().cells);
        quitToMenu();
        keys(FIRE, FIRE, DOWN, FIRE);
        assertEquals(50, state());
        keys(LEFT_SOFT);
        assertFalse(c.hasSave0);
        assertEquals(4, BlockCanvas.readRecord("bb_save_game5", 2).length);
        waitForPlay();
        assertEquals(0, g.score);
        quitToMenu();
    }

    @Test
    public void destroyingTheMidletDuringPlaySavesTheGame() throws Exception {
        startGame(1);
        g.score = 4321;
        g.hearts = 12;
        MIDletBasic.midlet.destroyApp(true);
        assertTrue(c.hasSave1);
        // Record 3 holds the mode 1 save: a leading byte, then the score as an int.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(BlockCanvas.readRecord("bb_save_game5", 3)));
        in.readByte();
        assertEquals(4321, in.readInt());
        // A destroyed MIDlet is gone; the next start opens on the main menu, with its own sound player.
        c.soundPlayer = new SoundPlayer();
        c.soundPlayer.init();
        c.changeScreen(1, 1);
        keys(FIRE, DOWN, FIRE);
        assertEquals(44, state());
        keys(FIRE);
        waitForPlay();
        assertEquals(4321, g.score);
        assertEquals(12, g.hearts);
        quitToMenu();
    }
}
