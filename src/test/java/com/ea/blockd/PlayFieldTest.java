/*
 * Tests the field rules directly on the PlayField of a fresh BlockGame over the running canvas,
 * calling canAdvance, canSubmit, tick and the progress and wild methods by hand instead of through
 * the game loop. Fields are laid from row strings, with the last string as the bottom row, and
 * settle steps the field until it stops, failing past 100 steps.
 */
package com.ea.blockd;

import static com.ea.blockd.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The field's rules, on a BlockGame joined to the running canvas while it waits on the main menu. */
public class PlayFieldTest {

    BlockGame game;
    PlayField f;

    @Before
    public void field() throws Exception {
        BlockCanvas c = startAtMenu();
        game = new BlockGame(c);
        // A board height of 328 gives the layout room for 13 rows of 10, and drawY is then set
        // from it by hand.
        game.boardHeight = 328;
        f = BlockGame.playField;
        f.layout();
        PlayField.drawY = game.boardHeight - 29;
        BlockGame.mode = 0;
    }

    void cursor(int x, int y) {
        f.cursorX = x;
        f.cursorY = y;
        // refresh recomputes the group under the cursor, which groupSize and selected then report.
        f.refresh();
    }

    String[] checkerboard() {
        String[] rows = new String[13];
        for (int r = 0; r < 13; r++) {
            rows[r] = r % 2 == 0 ? "1212121212" : "2121212121";
        }
        return rows;
    }

    int filled() {
        int n = 0;
        for (byte cell : f.cells) {
            n += cell != 0 ? 1 : 0;
        }
        return n;
    }

    int kinds(int kind) {
        int n = 0;
        for (byte cell : f.cells) {
            n += cell != 0 && cell >> 3 == kind ? 1 : 0;
        }
        return n;
    }

    void settle() {
        int steps = 0;
        while (f.canAdvance()) {
            assertTrue(++steps < 100);
        }
    }

    @Test
    public void layoutFitsThirteenRowsOnTheBoard() {
        assertEquals(13, f.rows);
        assertEquals(130, f.cells.length);
    }

    @Test
    public void groupsJoinEdgeToEdgeInOneColourAndWildsJoinAny() {
        // The 0 at the cursor joins the one beside it but not the one across the gap.
        layField(f, "00.0");
        cursor(0, 0);
        assertEquals(2, f.groupSize);
        layField(f, "10", "01");
        cursor(0, 0);
        byte[] before = f.cells.clone();
        // Diagonal neighbours do not join, so submitting a lone block fails and leaves the cells
        // unchanged.
        assertFalse(f.canSubmit());
        assertArrayEquals(before, f.cells);
        // From the 0 the group is the 0 and the wild; from the wild it is the wild and the 1,
        // still two cells.
        layField(f, "0W1");
        cursor(0, 0);
        assertEquals(2, f.groupSize);
        assertFalse(f.selected[2]);
        cursor(1, 0);
        assertEquals(2, f.groupSize);
        assertTrue(f.selected[2]);
        layField(f, "WW");
        cursor(0, 0);
        assertEquals(2, f.groupSize);
    }

    @Test
    public void blocksFallOneCellAStepAndQueuedBlocksEnterAtTheTop() {
        layField(f, "3", ".", ".");
        assertTrue(f.canAdvance());
        // Each canAdvance moves the block down one row, cell 20 to 10 to 0, and returns false once
        // it rests.
        assertEquals(4, f.cells[10]);
        assertTrue(f.canAdvance());
        assertEquals(4, f.cells[0]);
        assertFalse(f.canAdvance());
        // Level 0 of mode 1 uses three colours and fills 50 cells with colours 1 to 3; level 20
        // fills all 130 with six colours and multiplier 9.
        BlockGame.mode = 1;
        f.setLevel(0);
        assertEquals(3, f.colours);
        assertFalse(f.isBusy());
        settle();
        assertEquals(50, filled());
        for (int i = 0; i < 50; i++) {
            assertTrue(f.cells[i] >= 1 && f.cells[i] <= 3);
        }
        f.setLevel(20);
        settle();
        assertEquals(130, filled());
        assertEquals(6, f.colours);
        assertEquals(9, f.multiplier);
    }

    @Test
    public void levelUpRefillsEveryEmptyCellWithTheEarnedSpecials() {
        String[] rows = checkerboard();
        rows[0] = rows[1] = rows[2] = "..........";
        layField(f, rows);
        game.level = 6;
        // From level 6 the progress call brings six colours and multiplier 7, and the refill fills
        // every empty cell, bringing two kind 1, three kind 2 and one kind 3 specials.
        f.addProgress(2, 1, 3);
        assertEquals(6, f.colours);
        assertEquals(7, f.multiplier);
        settle();
        assertEquals(130, filled());
        assertEquals(2, kinds(1));
        assertEquals(3, kinds(2));
        assertEquals(1, kinds(3));
        // Each of twenty random refills must leave the field with a move.
        for (int seed = 0; seed < 20; seed++) {
            rows = checkerboard();
            rows[0] = "1.........";
            layField(f, rows);
            assertFalse(f.isBusy());
            f.addProgress(0, 0, 0);
            settle();
            assertTrue(f.isBusy());
        }
    }

    @Test
    public void eachSpecialClearsItsAreaWithAnExplosion() {
        int[] expected = {9, 10, 13};
        for (int kind = 0; kind < 3; kind++) {
            String[] rows = checkerboard();
            // A special of kind A, B or C at column 5 of row 5 clears 9, 10 or 13 cells at once
            // and requests an explosion.
            rows[7] = "21212" + (char) ('A' + kind) + "2121";
            layField(f, rows);
            cursor(5, 5);
            game.explodeRequested = false;
            assertTrue(f.isBusy());
            assertTrue(f.canSubmit());
            assertTrue(game.explodeRequested);
            assertEquals(expected[kind], f.combo);
            assertEquals(130 - expected[kind], filled());
            for (int tick = 0; tick < 4; tick++) {
                assertTrue(f.hasMoving());
                f.tick();
            }
            assertFalse(f.hasMoving());
        }
        // After C, column 5 is empty at both its bottom and top cells.
        assertEquals(0, f.cells[5]);
        assertEquals(0, f.cells[12 * 10 + 5]);
    }

    @Test
    public void aClearScoresTheSquareOfItsSizeOverTheBaseTimesTheMultiplier() {
        f.setLevel(2);
        layField(f, "44444", "00121");
        cursor(2, 1);
        assertTrue(f.canSubmit());
        assertEquals(5, f.combo);
        // The five 4s score 9 * 10 * 3 = 270 at level 2, all of it into bar B, and bring five
        // pending wilds and five effects.
        assertEquals(9 * 10 * 3, f.lastGain);
        assertEquals(270, f.getProgressB());
        assertEquals(0, f.getProgressA() + f.getProgressC());
        assertEquals(5, f.pendingWilds);
        assertEquals(5, game.effects.size());
        cursor(0, 0);
        assertTrue(f.canSubmit());
        // The pair of 0s left on the bottom row still clears but scores nothing.
        assertEquals(0, f.lastGain);
    }

    @Test
    public void aMoveIsAMatchingPairOrASpecialOnceNothingIsQueued() {
        layField(f, checkerboard());
        assertFalse(f.isBusy());
        String[] rows = checkerboard();
        rows[12] = "1122121212";
        layField(f, rows);
        assertTrue(f.isBusy());
        rows = checkerboard();
        rows[0] = "121212121C";
        layField(f, rows);
        assertTrue(f.isBusy());
        // A queued block, though, means the field is not yet waiting on a move.
        f.queued[3] = 1;
        assertFalse(f.isBusy());
    }

    @Test
    public void leftoversGoOneAtATimeOrAllAtOnceAndWildsNeedAPlainBlock() {
        BlockGame.mode = 1;
        layField(f, "1", "2", "33.4");
        cursor(2, 0);
        // A wild can go on a plain block but not on an empty cell.
        assertFalse(f.canPlaceWild());
        cursor(0, 0);
        assertTrue(f.canPlaceWild());
        assertFalse(f.canPlaceWild());
        // tryPlaceWild empties cell 20, the top block of column 0, and resolveWilds(false) then
        // clears the four left at once and returns their count.
        assertTrue(f.tryPlaceWild());
        assertEquals(0, f.cells[20]);
        assertEquals(4, filled());
        assertEquals(4, f.resolveWilds(false));
        assertEquals(0, filled());
        assertEquals(0, f.pendingWilds);
        assertFalse(f.tryPlaceWild());
    }

    @Test
    public void theWholeFieldRoundTripsThroughSaveAndLoad() throws Exception {
        f.setLevel(4);
        for (int i = 0; i < 5; i++) {
            f.canAdvance();
        }
        f.cells[3] = 2 | 3 << 3;
        cursor(7, 2);
        byte[] cells = f.cells.clone();
        byte[] queue = f.queue.clone();
        int[] queued = f.queued.clone();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        f.save(new DataOutputStream(bytes));
        f.clearField();
        f.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertArrayEquals(cells, f.cells);
        assertArrayEquals(queue, f.queue);
        assertArrayEquals(queued, f.queued);
        assertEquals(7, f.cursorX);
        assertEquals(2, f.cursorY);
        assertEquals(5, f.multiplier);
        assertEquals(0, f.getProgressA());
        f.clearField();
        // A two-byte stream loads as an empty field at level 4.
        f.load(new DataInputStream(new ByteArrayInputStream(new byte[] {13, 4})));
        assertEquals(0, filled());
        assertEquals(4, f.level);
    }
}
