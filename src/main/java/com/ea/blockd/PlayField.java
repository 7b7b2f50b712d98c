/*
 * Keeps the board's rules and drawing for BlockGame. setLevel and addProgress fill per-column
 * queues, each canAdvance call drops blocks one cell and feeds queued ones in at the top, and
 * refresh recomputes the group under the cursor after a change. canSubmit clears that group or a
 * special's area, scores it into lastGain and one of the three progress values, and leaves gaps
 * for canAdvance to close; isBusy then tells whether a move is left. tick advances the animation
 * counters the draw methods read, and save and load write and read the layout and queues in one
 * fixed order.
 */
package com.ea.blockd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The block field: 10 columns of 24-pixel cells, row 0 at the bottom, cell index row * 10 +
 * column. A cell holds a colour 1..6 in its low three bits and a kind above them: 0 a plain block,
 * 1..3 the specials A, B and C of mode 0, 4 a wild of mode 1. Blocks waiting to drop in are queued
 * per column and enter through the top row.
 */
final class PlayField {

    static int originX;
    static int originY;
    static int drawX;
    static int drawY;
    // Sprite column and animation frame of each kind, so a special looks like the HUD row and the
    // tutorial page that count it: B is counted on the first row, C on the second, A on the third.
    static final int[] kindColumn = {0, 5, 2, 1, 0};
    BlockGame game;
    Random random = new Random();
    int rows;
    byte[] cells;
    byte[] queue;
    /**
     * Count of blocks still waiting per column; column c's waiting blocks sit in queue from index
     * c * rows, and the one at c * rows + queued[c] - 1 enters next.
     */
    int[] queued = new int[10];
    boolean[] selected;
    /**
     * Cell indices of the group at the cursor, the first groupSize valid; sized to the whole field
     * since a group can cover it.
     */
    int[] group;
    int groupSize;
    int[] blast;
    int blastSize;
    /**
     * Counts the explosion's frames 0..3; 4 means none is showing.
     */
    int blastFrame;
    int cursorX;
    int cursorY;
    int level;
    int colours;
    public int multiplier;
    public int combo;
    /**
     * A group of exactly comboBase blocks scores nothing; see canSubmit.
     */
    public int comboBase;
    public int lastGain;
    /**
     * Set by refresh to the filled cells plus every queued block.
     */
    public int pendingWilds;
    int progressA;
    int progressB;
    int progressC;
    public int iconFrame0;
    public int iconFrame1;
    public int iconFrame2;
    public int iconFrame3;

    PlayField(final BlockGame game) {
        this.game = game;
        // Starts at 13 rows until layout fits the field to the board.
        this.resize(13);
    }

    private void resize(final int rows) {
        this.rows = rows;
        this.cells = new byte[rows * 10];
        this.queue = new byte[rows * 10];
        this.selected = new boolean[rows * 10];
        this.group = new int[rows * 10];
        this.blast = new int[rows * 10];
        // The old contents are lost: every array is reallocated and clearField resets the game
        // values.
        this.clearField();
    }

    /**
     * Blocks are drawn up from drawY = boardHeight - 29, so row r fits while r * 24 <= drawY.
     */
    final void layout() {
        // With boardHeight 317, (317 - 5) / 24 gives 13 rows, and the top row 12 is drawn at 288 -
        // 12 * 24 = 0.
        final int fit = (this.game.boardHeight - 5) / 24;
        if (fit != this.rows) {
            this.resize(fit);
        }
    }

    final void clearField() {
        for (int i = 0; i < this.cells.length; ++i) {
            this.cells[i] = 0;
            this.queue[i] = 0;
            this.selected[i] = false;
        }
        for (int c = 0; c < 10; ++c) {
            this.queued[c] = 0;
        }
        this.cursorX = 4;
        this.cursorY = 0;
        this.level = 0;
        this.colours = 4;
        this.multiplier = 1;
        this.combo = 0;
        this.comboBase = 2;
        this.lastGain = 0;
        this.pendingWilds = 0;
        this.progressA = (this.progressB = (this.progressC = 0));
        this.groupSize = 0;
        this.blastSize = 0;
        this.blastFrame = 4;
    }

    final void setLevel(final int level) {
        final int height;
        this.clearField();
        this.level = level;
        if (BlockGame.mode == 0) {
            // Mode 0 fills every row, adding a colour every three levels up to 6: level 5 gives 5
            // colours.
            this.colours = Math.min(4 + level / 3, 6);
            height = this.rows;
        }
        else {
            this.colours = Math.min(3 + level / 2, 6);
            // Mode 1 adds a colour every two levels and starts 5 rows high, one more per level:
            // level 4 gives 5 colours and 9 rows, never more than the field has.
            height = Math.min(5 + level, this.rows);
        }
        // Level 0 gives 1, and level 8 and above are held at 9.
        this.multiplier = Math.min(level + 1, 9);
        for (int c = 0; c < 10; ++c) {
            // Blocks are only queued here; they reach the cells through canAdvance.
            this.queueColumn(c, height);
        }
    }

    private void queueColumn(final int c, final int count) {
        for (int i = 0; i < count; ++i) {
            // Plain blocks of a colour 1..colours with no kind bits.
            this.queue[c * this.rows + i] = (byte) (this.random.nextInt(this.colours) + 1);
        }
        // Replaces whatever the column had waiting.
        this.queued[c] = count;
    }

    /**
     * A mode 0 level-up: every empty cell is queued for a refill, with a, b and c specials of kinds
     * A, B and C among the new blocks.
     */
    final void addProgress(final int a, final int c, final int b) {
        // The level is read from game, not passed in.
        this.level = this.game.level;
        this.colours = Math.min(4 + this.level / 3, 6);
        this.multiplier = Math.min(this.level + 1, 9);
        int total = 0;
        // Counts each empty cell of the column wherever it is, so once the remaining blocks have
        // fallen the refill fills the column exactly.
        for (int col = 0; col < 10; ++col) {
            int empty = 0;
            for (int r = 0; r < this.rows; ++r) {
                if (this.cells[r * 10 + col] == 0) {
                    ++empty;
                }
            }
            this.queueColumn(col, empty);
            total += empty;
        }
        if (total == 0) {
            return;
        }
        // The parameters arrive as a, c, b; counts restores kind order, so kind 1 gets a, kind 2
        // gets b and kind 3 gets c.
        final int[] counts = {a, b, c};
        boolean specials = false;
        for (int kind = 1; kind <= 3; ++kind) {
            for (int n = 0; n < counts[kind - 1]; ++n) {
                specials |= this.placeSpecial(kind, total);
            }
        }
        // isBusy counts any special as a move, so only a refill without one is patched.
        if (!specials) {
            this.ensureMove();
        }
    }

    private boolean placeSpecial(final int kind, final int total) {
        int r = this.random.nextInt(total);
        for (int step = 0; step < total; ++step) {
            int slot = r;
            for (int c = 0; c < 10; ++c) {
                // Maps the flat number r onto a column's queue: with queued 2, 0, 3 and r 3,
                // column 0 leaves 1, column 1 leaves 1, and column 2 takes slot 2 * rows + 1.
                // total must equal the sum of queued, which addProgress ensures.
                if (slot < this.queued[c]) {
                    slot += c * this.rows;
                    break;
                }
                slot -= this.queued[c];
            }
            // A slot already holding a special is skipped so two specials never share a block;
            // after total tries with none free it gives up.
            if (this.queue[slot] >> 3 == 0) {
                this.queue[slot] |= kind << 3;
                return true;
            }
            r = (r + 1) % total;
        }
        return false;
    }

    /**
     * The field being refilled has no move, and a refill that brought none would end the level at
     * once, again and again: the first block to drop in takes the colour of the block it lands on,
     * or the next one takes its colour.
     */
    private void ensureMove() {
        for (int c = 0; c < 10; ++c) {
            final int n = this.queued[c];
            if (n > 0) {
                // The entry at n - 1 enters first, since canAdvance takes from the top of the
                // column's queue.
                final int first = c * this.rows + n - 1;
                // Once settled, the column's rows - n remaining blocks fill rows 0 to rows - n -
                // 1, so this is the topmost of them: with 13 rows and n 4 it is row 8. A fully
                // emptied column gives a negative index.
                final int below = (this.rows - n - 1) * 10 + c;
                // A wild, or an empty cell in a field not yet settled, is not copied; the else
                // branch covers it.
                if (below >= 0 && this.cells[below] >> 3 == 0) {
                    this.queue[first] = (byte) (this.cells[below] & 7);
                }
                else if (n > 1) {
                    // The second block to enter lands on the first, so copying its colour makes a
                    // vertical pair.
                    this.queue[first - 1] = this.queue[first];
                }
                // Only the first column with queued blocks is patched; one pair is enough.
                return;
            }
        }
    }

    /**
     * One step: each block over an empty cell falls one cell, and a queued block enters each empty
     * top cell. False once nothing moved.
     */
    final boolean canAdvance() {
        boolean moved = false;
        for (int c = 0; c < 10; ++c) {
            // Scanning each column from row 1 upward lets a whole stack over a gap fall one cell
            // per call, each block moving at most once, because the block above then sees the cell
            // just vacated.
            for (int i = 10 + c; i < this.cells.length; i += 10) {
                if (this.cells[i] != 0 && this.cells[i - 10] == 0) {
                    this.cells[i - 10] = this.cells[i];
                    this.cells[i] = 0;
                    moved = true;
                }
            }
            final int top = this.cells.length - 10 + c;
            if (this.cells[top] == 0 && this.queued[c] > 0) {
                // Pops the column's queue from its highest used slot.
                this.cells[top] = this.queue[c * this.rows + --this.queued[c]];
                moved = true;
            }
        }
        return moved;
    }

    final void refresh() {
        this.pendingWilds = 0;
        for (int i = 0; i < this.cells.length; ++i) {
            this.selected[i] = false;
            if (this.cells[i] != 0) {
                ++this.pendingWilds;
            }
        }
        for (int c = 0; c < 10; ++c) {
            this.pendingWilds += this.queued[c];
        }
        this.groupSize = this.findGroup(this.cursorY * 10 + this.cursorX, this.group);
        // A lone block is not a group, so it is neither marked nor drawn.
        if (this.groupSize < 2) {
            this.groupSize = 0;
        }
        for (int k = 0; k < this.groupSize; ++k) {
            this.selected[this.group[k]] = true;
        }
    }

    /**
     * True while the settled field has a move: two joined blocks that match, or a special.
     */
    final boolean isBusy() {
        for (int c = 0; c < 10; ++c) {
            // Blocks still to enter mean the field is not settled, and false is returned until
            // they are in.
            if (this.queued[c] > 0) {
                return false;
            }
        }
        for (int i = 0; i < this.cells.length; ++i) {
            final int kind = this.cells[i] >> 3;
            if (this.cells[i] == 0) {
                continue;
            }
            if (kind >= 1 && kind <= 3) {
                return true;
            }
            // Checking only the right and upper neighbour visits each adjacent pair once, from its
            // left or lower cell; i % 10 < 9 keeps column 9 from pairing with the next row's
            // column 0.
            if (i % 10 < 9 && this.matches(this.cells[i], this.cells[i + 1])) {
                return true;
            }
            if (i + 10 < this.cells.length && this.matches(this.cells[i], this.cells[i + 10])) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(final int a, final int b) {
        // a is never empty or special here, because isBusy skips empty cells and returns on
        // specials first, so only b needs these tests.
        if (b == 0 || b >> 3 == 1 || b >> 3 == 2 || b >> 3 == 3) {
            return false;
        }
        // A wild on either side matches any plain block or wild; otherwise the colour bits must
        // agree.
        return a >> 3 == 4 || b >> 3 == 4 || (a & 7) == (b & 7);
    }

    /**
     * Collects into out the blocks joined edge to edge with start that share its colour, wilds
     * matching any; a wild start takes the colour of its first plain neighbour. Answers the count.
     */
    private int findGroup(final int start, final int[] out) {
        final int cell = this.cells[start];
        // Empty cells and specials start no group; canSubmit fires a special instead.
        if (cell == 0 || (cell >> 3 >= 1 && cell >> 3 <= 3)) {
            return 0;
        }
        int colour = cell >> 3 == 4 ? -1 : cell & 7;
        final int[] around = new int[4];
        // Neighbours come back left, right, below, above and are walked from the end, so above is
        // tried first: a wild with colour 3 above and colour 2 to its right takes 3. With no plain
        // neighbour colour stays -1, and then only wilds can join.
        for (int n = this.neighbours(start, around); colour < 0 && --n >= 0;) {
            if (this.cells[around[n]] != 0 && this.cells[around[n]] >> 3 == 0) {
                colour = this.cells[around[n]] & 7;
            }
        }
        // seen keeps a cell from entering twice; out serves as the breadth-first queue, read at k
        // and appended at size, so it must hold up to cells.length entries.
        final boolean[] seen = new boolean[this.cells.length];
        seen[start] = true;
        out[0] = start;
        int size = 1;
        for (int k = 0; k < size; ++k) {
            for (int n = this.neighbours(out[k], around); --n >= 0;) {
                final int next = this.cells[around[n]];
                // A wild joins whatever the colour, a plain block only in the group's colour, and
                // a special never.
                if (!seen[around[n]] && next != 0 && (next >> 3 == 4 || (next >> 3 == 0 && (next & 7) == colour))) {
                    seen[around[n]] = true;
                    out[size++] = around[n];
                }
            }
        }
        return size;
    }

    private int neighbours(final int i, final int[] out) {
        int n = 0;
        // Column 0 has no left neighbour, column 9 no right, row 0 none below and the top row none
        // above.
        if (i % 10 > 0) {
            out[n++] = i - 1;
        }
        if (i % 10 < 9) {
            out[n++] = i + 1;
        }
        if (i >= 10) {
            out[n++] = i - 10;
        }
        if (i + 10 < this.cells.length) {
            out[n++] = i + 10;
        }
        return n;
    }

    final void move(final int dx, final int dy) {
        // The cursor is clamped to the 10 columns and the current row count.
        this.cursorX = Math.max(0, Math.min(9, this.cursorX + dx));
        this.cursorY = Math.max(0, Math.min(this.rows - 1, this.cursorY + dy));
        this.refresh();
    }

    final int getCursorX() {
        // Centres the cursor sprite on the cell, whose middle is 12 pixels in from its left edge.
        return this.cursorX * 24 + 12 - (this.game.cursorSprite.frameWidth() >> 1);
    }

    final int getCursorY() {
        // Rows are drawn upward from drawY, so row r's top is at drawY - r * 24.
        return drawY - this.cursorY * 24 + 12 - (this.game.cursorSprite.frameHeight() >> 1);
    }

    /**
     * Clears the group or fires the special under the cursor; false, with nothing changed, when
     * there is nothing to clear.
     */
    final boolean canSubmit() {
        final int start = this.cursorY * 10 + this.cursorX;
        final int cell = this.cells[start];
        final int kind = cell >> 3;
        int size;
        int colour = -1;
        int[] cleared = this.group;
        if (cell == 0) {
            return false;
        }
        if (kind >= 1 && kind <= 3) {
            size = 0;
            for (int i = 0; i < this.cells.length; ++i) {
                final int dx = i % 10 - this.cursorX;
                final int dy = i / 10 - this.cursorY;
                // A (1) hits the 3x3 square round the cursor, B (2) its row and C (3) its column.
                // The cursor cell is in every area, so the special removes itself; other specials
                // and wilds are cleared too, and dx comes from real columns, so the square does
                // not wrap at the edges.
                final boolean inArea = kind == 1 ? dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1 : kind == 2 ? dy == 0 : dx == 0;
                if (inArea && this.cells[i] != 0) {
                    this.blast[size++] = i;
                }
            }
            cleared = this.blast;
            this.blastSize = size;
            // Restarts the four-frame explosion that tick advances.
            this.blastFrame = 0;
            this.game.triggerExplosion();
        }
        else {
            size = this.findGroup(start, this.group);
            if (size < 2) {
                return false;
            }
            // colour is the first plain member's colour, 0-based; a group of wilds only leaves it
            // -1.
            for (int k = 0; k < size && colour < 0; ++k) {
                if (this.cells[this.group[k]] >> 3 == 0) {
                    colour = (this.cells[this.group[k]] & 7) - 1;
                }
            }
        }
        this.combo = size;
        // 5 blocks at multiplier 3 give 3 * 3 * 10 * 3 = 270, a pair gives 0, and a special
        // clearing one cell gives 10 * multiplier, as (1 - 2) squared is 1.
        this.lastGain = (this.combo - this.comboBase) * (this.combo - this.comboBase) * 10 * this.multiplier;
        // Only one progress value takes the gain, by colour % 3: colours 1 and 4 feed A, 2 and 5
        // feed B, 3 and 6 feed C, and a blast or an all-wild group feeds none.
        this.progressA = colour >= 0 && colour % 3 == 0 ? this.lastGain : 0;
        this.progressB = colour >= 0 && colour % 3 == 1 ? this.lastGain : 0;
        this.progressC = colour >= 0 && colour % 3 == 2 ? this.lastGain : 0;
        for (int k = 0; k < size; ++k) {
            // cleared is blast for a special and group otherwise; emptied cells are left as gaps
            // for canAdvance to close.
            this.remove(cleared[k], true);
        }
        // The sound id is picked by size in four bands: 1, 2, 3 to 4, and 5 or more.
        BlockGame.canvas.playSound(size == 1 ? 15 : size == 2 ? 16 : size <= 4 ? 17 : 18);
        // The cursor cell may now be empty, so the marked group is recomputed.
        this.refresh();
        return true;
    }

    private void remove(final int i, final boolean withEffect) {
        if (withEffect) {
            // The effect starts where drawBlocks placed the block, with the same +1 offsets, moved
            // to screen terms by boardX and boardY; the colour bits minus 1 pick the strip column.
            this.game.addEffect(new VisualEffect((this.cells[i] & 7) - 1, this.game.boardX + i % 10 * 24 + 1, this.game.boardY + drawY - i / 10 * 24 + 1));
        }
        this.cells[i] = 0;
    }

    final int getProgressA() {
        return this.progressA;
    }

    final int getProgressB() {
        return this.progressB;
    }

    final int getProgressC() {
        return this.progressC;
    }

    final boolean hasMoving() {
        return this.blastFrame < 4;
    }

    /**
     * The wild button: the plain block under the cursor becomes a wild.
     */
    final boolean canPlaceWild() {
        final int i = this.cursorY * 10 + this.cursorX;
        // Only a plain block can become a wild; specials and existing wilds are refused.
        if (this.cells[i] == 0 || this.cells[i] >> 3 != 0) {
            return false;
        }
        // Adds kind 4 above the kept colour bits.
        this.cells[i] |= 4 << 3;
        this.refresh();
        return true;
    }

    /**
     * Removes the highest block left, with its effect; false when none is left.
     */
    final boolean tryPlaceWild() {
        // Scanning down from the last index reaches the top row first, and within it the rightmost
        // column.
        for (int i = this.cells.length; --i >= 0;) {
            if (this.cells[i] != 0) {
                this.remove(i, true);
                return true;
            }
        }
        return false;
    }

    final int resolveWilds(final boolean withEffects) {
        int count = 0;
        for (int i = 0; i < this.cells.length; ++i) {
            // Empties every cell but leaves the queues as they are.
            if (this.cells[i] != 0) {
                this.remove(i, withEffects);
                ++count;
            }
        }
        this.pendingWilds = 0;
        // With groupSize 0, drawSelection marks none of the cells just removed.
        this.groupSize = 0;
        return count;
    }

    final void tick() {
        // Each icon counter cycles through frames 0..6.
        this.iconFrame0 = (this.iconFrame0 + 1) % 7;
        this.iconFrame1 = (this.iconFrame1 + 1) % 7;
        this.iconFrame2 = (this.iconFrame2 + 1) % 7;
        this.iconFrame3 = (this.iconFrame3 + 1) % 7;
        // Stops at 4, which ends the explosion.
        if (this.blastFrame < 4) {
            ++this.blastFrame;
        }
    }

    final void drawBoard(final Graphics g, final int boardX, final int boardY) {
        g.setColor(0x101028);
        // 240 pixels is 10 columns of 24.
        g.fillRect(boardX, boardY, 240, this.game.boardHeight);
    }

    final void drawBlocks(final Graphics g, final int x, final int yBottom) {
        // The clip is saved so marked blocks can be narrowed and the caller's clip restored.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        for (int i = 0; i < this.cells.length; ++i) {
            final int cell = this.cells[i];
            final int px = x + i % 10 * 24 + 1;
            // Higher rows have smaller y, so row 0 sits at yBottom.
            final int py = yBottom - i / 10 * 24 + 1;
            if (cell == 0) {
                continue;
            }
            if (cell >> 3 == 0) {
                // A block of the marked group is inset so the marker shows around it.
                if (this.selected[i] && BlockGame.mode == 1) {
                    g.clipRect(px + 3, py + 3, 16, 16);
                    g.drawImage(this.game.pieceImages[(cell & 7) - 1], px, py, 20);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                else {
                    g.drawImage(this.game.pieceImages[(cell & 7) - 1], px, py, 20);
                }
            }
            else {
                final int kind = cell >> 3;
                // Each special kind animates on its own counter, and a wild uses iconFrame0.
                final int frame = kind == 1 ? this.iconFrame3 : kind == 2 ? this.iconFrame1 : kind == 3 ? this.iconFrame2 : this.iconFrame0;
                this.game.specialSprite.setFrame(kindColumn[kind], frame);
                this.game.specialSprite.draw(g, px, py);
            }
        }
    }

    final void drawSelection(final Graphics g, final int x, final int yBottom) {
        if (this.groupSize < 2) {
            return;
        }
        // The marker column follows the colour bits of group[0], the cursor cell, and its row
        // cycles through three frames with iconFrame0.
        final int colour = this.cells[this.group[0]] & 7;
        this.game.markerSprite.setFrame(colour - 1, this.iconFrame0 % 3);
        for (int k = 0; k < this.groupSize; ++k) {
            this.game.markerSprite.draw(g, x + this.group[k] % 10 * 24, yBottom - this.group[k] / 10 * 24);
        }
    }

    final void drawExplosion(final Graphics g, final int x, final int yBottom) {
        if (this.blastFrame >= 4) {
            return;
        }
        // All blast cells show the same frame.
        this.game.explosionSprite.setFrame(this.blastFrame, 0);
        for (int k = 0; k < this.blastSize; ++k) {
            this.game.explosionSprite.draw(g, x + this.blast[k] % 10 * 24, yBottom - this.blast[k] / 10 * 24);
        }
    }

    final void save(final DataOutputStream dos) {
        // A write error is swallowed, leaving whatever was written so far.
        try {
            // The order must match load: six single bytes, then cells and queue of rows * 10 bytes
            // each, then ten queue counts.
            dos.writeByte(this.rows);
            dos.writeByte(this.level);
            dos.writeByte(this.colours);
            dos.writeByte(this.multiplier);
            dos.writeByte(this.cursorX);
            dos.writeByte(this.cursorY);
            dos.write(this.cells);
            dos.write(this.queue);
            for (int c = 0; c < 10; ++c) {
                dos.writeByte(this.queued[c]);
            }
        }
        catch (Exception ex) {}
    }

    final void load(final DataInputStream dis) {
        // A read error stops loading silently and keeps the values read so far.
        try {
            final int savedRows = dis.readByte();
            // The arrays must be resized before readFully, which fills them to their length;
            // resize also runs clearField, resetting the fields the save does not hold.
            if (savedRows != this.rows) {
                this.resize(savedRows);
            }
            this.level = dis.readByte();
            this.colours = dis.readByte();
            this.multiplier = dis.readByte();
            this.cursorX = dis.readByte();
            this.cursorY = dis.readByte();
            dis.readFully(this.cells);
            dis.readFully(this.queue);
            for (int c = 0; c < 10; ++c) {
                this.queued[c] = dis.readByte();
            }
        }
        catch (Exception ex) {}
    }
}
