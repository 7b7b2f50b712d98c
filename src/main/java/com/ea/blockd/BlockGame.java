/*
 * Runs one session of a grid block game on a fixed 360 by 390 screen in two modes: mode 0 races a
 * countdown clock toward a shrinking target score, and mode 1 spends hearts on wild blocks. A
 * caller drives it each frame through update, processKey and paint. update walks a byte state
 * machine: 8 or 1 load images one step per frame, 2 queues the tutorial, 3 shows a countdown
 * intro, 4 and 5 start a level, 6 is play and 7 is game over. All timing is measured against
 * gameTime, a clamped frame clock, and the "Drawn" flags decide which HUD pieces get repainted.
 * save and load must read and write fields in the same order, and several fields are static, so
 * every instance shares them.
 */
package com.ea.blockd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BlockGame {

    /**
     * Distinct bit values OR-ed into the byte that updateRecords returns: 1 for score, 2 for level
     * and 4 for clear count. For example, a new best score and level together give 3.
     */
    public static byte scoreRecordFlag = 1;
    public static byte levelRecordFlag = 2;
    public static byte comboRecordFlag = 4;
    /**
     * Minimum gap in milliseconds between two board steps while timerRunning is set. Level starts
     * drop it to 20 so the field fills quickly, and a submitted move raises it to 100.
     */
    static long tickInterval = 100L;
    /**
     * canvas, playField and mode are static but are written through this by the constructor, start
     * and load, so the most recently constructed or started instance sets them for every instance.
     */
    public static BlockCanvas canvas;
    public static PlayField playField;
    public static byte mode = 0x0;
    /**
     * 8 and 1 load resources, 2 queues the tutorial, 3 runs the countdown intro, 4 and 5 start a
     * level, 6 is play and 7 is game over. Any value not handled in update's switch is simply
     * skipped.
     */
    byte state = 0;
    String statusText;
    Image topBarImage = null;
    Image hudImage = null;
    /**
     * Set during loading when the HUD image is shorter than 195 px. drawHud then stacks three
     * copies of that image instead of drawing one.
     */
    boolean compactHud;
    Image blockImage = null;
    Image pointsBarImage = null;
    Image wildBarImage = null;
    Image wildBarIcon = null;
    Image boxBarImage = null;
    Image heartBarImage = null;
    ImageStrip hudIcons = null;
    ImageStrip pointsBarSprite = null;
    ImageStrip cursorSprite = null;
    ImageStrip heartSprite = null;
    public Image backgroundImage = null;
    public ImageStrip pieceSprite = null;
    public ImageStrip specialSprite = null;
    public ImageStrip explosionSprite = null;
    public ImageStrip markerSprite = null;
    /**
     * Six 22 by 22 tiles cut from the left of the pieces strip during load step 5, each on a black
     * fill.
     */
    Image[] pieceImages = new Image[6];
    /**
     * Countdown in milliseconds for mode 0; 120000 is two minutes. It is refilled to that value
     * each time the target score is reached.
     */
    int timeLeft = 120000;
    /**
     * targetScore counts down as points are scored, and targetBase is the amount it refills to,
     * growing by 1000 per target reached. The clear bonus is taken as 20 percent of targetBase.
     */
    int targetScore = 5000;
    int targetBase = 5000;
    public int level = 0;
    public int clearCount = 0;
    public int bonus = 0;
    public int score = 0;
    /**
     * Static count of wild blocks the player holds. reset sets it to 3, awardBonuses raises it
     * only while it is below 9, and the HUD grid shows at most nine icons.
     */
    public static int wildsLeft = 0;
    /**
     * Mode 1 lives. A session starts at 30, each wild placed or pulled costs one, and the game
     * ends when hearts reach 0.
     */
    public int hearts = 0;
    /**
     * Score at which awardBonuses next grants a wild. It starts at 10000 and moves up 10000 per
     * award.
     */
    public int nextBonusScore = 0;
    byte recordFlags = 0x0;
    /**
     * The three barWidth fields are pixel widths of the mode 0 progress bars, computed as progress
     * / 21. The largest remainder, 799, gives 38 px.
     */
    int barWidthA = 0;
    int barWidthB = 0;
    int barWidthC = 0;
    /**
     * Number of full 800-point units earned per kind, capped at 5 by addProgress and zeroed again
     * by updateBars.
     */
    int countA = 0;
    int countB = 0;
    int countC = 0;
    /**
     * Points toward the next 800-point unit for each kind. addProgress and updateBars keep each
     * one below 800.
     */
    int progressA = 0;
    int progressB = 0;
    int progressC = 0;
    /**
     * Last whole second, among 60, 30, 15 and 10, that played a warning beep. It stops the same
     * beep from repeating on every frame within that second.
     */
    long lastWholeSecond = 0L;
    /**
     * gameTime until which the wild icons in the mode 1 panel use the animated frame. awardBonuses
     * sets it two seconds ahead.
     */
    long wildCooldownEnd = 0L;
    /**
     * -1 means the intro has not begun. Values 0 to 2 select the three intro texts, and 3 ends the
     * intro on the next frame.
     */
    byte introStep = -1;
    long introStepTime;
    String introText;
    boolean bonusPending = false;
    boolean bonusBlink = true;
    long bonusStartTime = 0L;
    long bonusBlinkTime = 0L;
    String bonusText;
    /**
     * Holds game over on screen for at least 5000 ms after time runs out, before results may be
     * shown.
     */
    boolean waitingForPopups = true;
    boolean gameOverBlink = true;
    long gameOverStartTime = 0L;
    long gameOverBlinkTime = 0L;
    /**
     * Game clock in milliseconds that update advances by the real frame gap, capped at 500 per
     * frame. Every interval check in this class compares against it, not against the wall clock.
     */
    long gameTime;
    long lastFrameTime = System.currentTimeMillis();
    public boolean explodeRequested = false;
    public boolean timerRunning;
    /**
     * gameTime of the last board step. A step runs once gameTime is at least tickInterval past it.
     */
    long nextActionTime;
    int boardX;
    int boardY;
    int boardHeight;
    int boardWidth;
    long lastDecrementTime = 0L;
    /**
     * Set by showBoard once the field has settled. paint draws the cursor only while it is true.
     */
    boolean boardDirty = false;
    long lastCursorTime = 0L;
    int cursorInterval = 500;
    /**
     * Blink period of the mode 0 timer text in the last 30 seconds: 500 ms, then 250 ms in the
     * last 10 seconds.
     */
    int phaseInterval = 0;
    boolean alertActive = false;
    boolean alertBlink = false;
    boolean alertVisible = false;
    boolean gameRunning = false;
    long lastAlertTime = 0L;
    long lastAlertBlinkTime = 0L;
    String alertText;
    int bonusPoints = 1000;
    /**
     * wildPending: pending wilds are being handled, one step every 800 ms. moveUsed: the bulk
     * resolve in finishMove has already run. placeAllowed: wilds are placed one at a time.
     * bonusCollectable: the mode 1 bonus is paid out gradually. wildQueued: the next level should
     * start on this frame.
     */
    boolean wildPending = false;
    long wildPendingTime = 0L;
    boolean moveUsed = false;
    boolean placeAllowed = true;
    boolean bonusCollectable = true;
    boolean wildQueued = false;
    /**
     * When false, the mode 0 timer text is hidden. fastPhase toggles it so the clock blinks near
     * the end.
     */
    boolean phaseOn;
    boolean fastPhase;
    long lastPhaseTime = 0L;
    Vector effects = new Vector();
    /**
     * When false, the board stops stepping and the mode 0 clock stops dropping. A triggered effect
     * sets it back to true.
     */
    boolean timerEnabled = true;
    boolean tutorialPending;
    boolean paused;
    boolean tutorialDone;
    /**
     * Static tutorial page for each mode, shared with drawTutorial. The right soft key copies
     * nextTutorialPage into it once the dialog's last text page has been read.
     */
    static int tutorialPage0 = 0;
    static int tutorialPage1 = 0;
    int nextTutorialPage;
    int dialogPage;
    int dialogPageCount = 1;
    static boolean wildHintShown = false;
    static boolean hintShown = false;
    /**
     * Static flags that stay true until a mode's tutorial has been considered once. They are
     * stored with every save.
     */
    public static boolean tutorialDue0 = true;
    public static boolean tutorialDue1 = true;
    byte loadStep;
    long lastRefresh;
    /**
     * In mode 1, chooses what happens when the board settles: true checks for a bonus or for
     * pending wilds, and false goes straight to the next level.
     */
    boolean hasPendingBlocks = true;
    boolean firstBonusHit;
    /**
     * Each Drawn flag marks a HUD part as already painted. Clearing one makes drawHud repaint that
     * part on the next frame.
     */
    boolean hudDrawn;
    boolean bannerDrawn;
    boolean scoreDrawn;
    boolean goalDrawn;
    boolean statsDrawn;
    boolean timerDrawn;
    boolean wildBarDrawn;
    public static boolean wildPanelDrawn;
    boolean backgroundDrawn;
    /**
     * Static running number shown in the wild prompt. reset and the end of wild handling set it to
     * 1, and each placed or pulled wild adds to it.
     */
    static int wildTotal = 1;
    int wildsPlaced = 0;

    /**
     * The new PlayField receives this instance, and both the canvas and the field go into static
     * fields.
     */
    public BlockGame(final BlockCanvas canvas) {
        this.canvas = canvas;
        this.playField = new PlayField(this);
    }

    public final byte getMode() {return this.mode;}

    /**
     * Puts every per-session counter, flag and HUD bar back to its starting value and drops all
     * effects. It leaves mode, state, loaded images and gameTime as they are, so start and load
     * set mode afterwards.
     */
    final void reset() {
        this.bonusPending = false;
        this.timerRunning = false;
        this.timeLeft = 120000;
        this.targetScore = 5000;
        this.targetBase = 5000;
        this.level = 0;
        this.clearCount = 0;
        this.bonus = 0;
        this.score = 0;
        this.boardDirty = false;
        this.alertActive = false;
        this.alertBlink = false;
        this.alertVisible = false;
        this.lastAlertTime = 0L;
        this.lastAlertBlinkTime = 0L;
        this.barWidthA = 0;
        this.lastDecrementTime = 0L;
        this.barWidthB = 0;
        this.barWidthC = 0;
        this.progressA = 0;
        this.countC = 0;
        this.progressB = 0;
        this.progressC = 0;
        this.countA = 0;
        this.countB = 0;
        this.introStep = -1;
        this.gameRunning = false;
        this.wildsLeft = 3;
        this.hearts = 30;
        this.nextBonusScore = 10000;
        this.wildPending = false;
        this.moveUsed = false;
        this.placeAllowed = true;
        this.bonusCollectable = true;
        this.wildQueued = false;
        this.wildTotal = 1;
        this.wildsPlaced = 0;
        this.paused = false;
        this.tutorialDone = true;
        this.nextTutorialPage = 0;
        this.dialogPage = 0;
        this.dialogPageCount = 1;
        this.tutorialPending = false;
        this.hasPendingBlocks = true;
        this.firstBonusHit = true;
        this.phaseOn = true;
        resetBars();
        this.effects.removeAllElements();
        this.timerEnabled = true;
        this.hudDrawn = false;
        this.bannerDrawn = false;
        this.scoreDrawn = false;
        this.goalDrawn = false;
        this.statsDrawn = false;
        this.timerDrawn = false;
        this.wildBarDrawn = false;
        this.wildPanelDrawn = false;
        this.backgroundDrawn = false;
        this.fastPhase = false;
        this.explodeRequested = false;
        this.lastWholeSecond = 0L;
        this.wildCooldownEnd = 0L;
    }

    /**
     * The field is cleared before reset so the new session starts empty. introAnimation true
     * selects state 8, whose loading ends by going straight into play on the current field. False
     * selects state 1, which leads through the tutorial check and the intro.
     */
    public final void start(final byte mode, final boolean introAnimation) {
        this.playField.clearField();
        this.reset();
        this.mode = mode;
        if (introAnimation) {
            this.state = 8;
        }
        else {
            this.state = 1;
        }
        // Loading starts again at step 0, but each step only loads images that are still null, so
        // a second start mostly just advances the percentage.
        this.loadStep = 0;
        this.canvas.setTexts(null, BlockCanvas.strings[61]);
        this.hudDrawn = false;
        this.bannerDrawn = false;
        this.scoreDrawn = false;
        this.goalDrawn = false;
        this.statsDrawn = false;
        this.timerDrawn = false;
        this.wildBarDrawn = false;
        this.wildPanelDrawn = false;
        this.backgroundDrawn = false;
        this.lastWholeSecond = 0L;
        this.wildCooldownEnd = 0L;
    }

    public final void resume() {
        // gameTime keeps running while paused or away, because update advances it before checking
        // state. Moving every baseline to now keeps that gap from counting. For example, after a
        // 10 s pause the next frame subtracts only the new frame's time from timeLeft, not 10 s.
        this.lastDecrementTime = (this.lastCursorTime = (this.lastRefresh = (this.wildPendingTime = (this.lastPhaseTime = this.gameTime))));
        if (this.paused) {
            this.canvas.setTexts(BlockCanvas.strings[62], BlockCanvas.strings[63]);
        }
        else {
            this.canvas.setTexts(null, BlockCanvas.strings[61]);
        }
        // Every HUD part is marked for repainting, since the screen may have been covered.
        this.hudDrawn = false;
        this.bannerDrawn = false;
        this.scoreDrawn = false;
        this.goalDrawn = false;
        this.statsDrawn = false;
        this.timerDrawn = false;
        this.wildBarDrawn = false;
        this.wildPanelDrawn = false;
        this.backgroundDrawn = false;
        // Cleared so the countdown beep for the current second can sound again, and the wild icons
        // go back to the static frame.
        this.lastWholeSecond = 0L;
        this.wildCooldownEnd = 0L;
    }

    /**
     * Like resume, but also restarts play for the current mode: in mode 1 with no hearts left it
     * goes straight to results instead of restarting the timer.
     */
    public final void advance() {
        this.lastDecrementTime = (this.lastCursorTime = (this.lastRefresh = (this.wildPendingTime = (this.lastPhaseTime = this.gameTime))));
        if (this.paused) {
            this.canvas.setTexts(BlockCanvas.strings[62], BlockCanvas.strings[63]);
        }
        else {
            this.canvas.setTexts(null, BlockCanvas.strings[61]);
        }
        // The step timer restarts only when the field is not busy; otherwise it stays stopped.
        if (mode == 0) {
            if (!this.playField.isBusy()) {
                this.startTimer();
            }
        }
        else if (mode == 1) {
            // With no hearts left, mode 1 ends here instead of resuming play.
            if (this.hearts <= 0) {
                this.canvas.showResults();
                this.recordFlags = this.updateRecords();
            }
            else if (!this.playField.isBusy()) {
                // hasPendingBlocks follows whether wilds are still waiting, so the next settle
                // either handles them or moves to the next level.
                if (this.playField.pendingWilds > 0) {
                    this.hasPendingBlocks = true;
                }
                else {
                    this.hasPendingBlocks = false;
                }
                this.startTimer();
            }
        }
        this.hudDrawn = false;
        this.bannerDrawn = false;
        this.scoreDrawn = false;
        this.goalDrawn = false;
        this.statsDrawn = false;
        this.timerDrawn = false;
        this.wildBarDrawn = false;
        this.wildPanelDrawn = false;
        this.backgroundDrawn = false;
    }

    public final void update() {
        final long now = System.currentTimeMillis();
        int elapsed = (int)(now - this.lastFrameTime);
        // clamp long frame gaps so the game clock does not jump
        if (elapsed > 500) {
            elapsed = 500;
        }
        this.gameTime += elapsed;
        this.lastFrameTime = now;
        // Local copy of the updated clock, used for every comparison below in this frame.
        final long gameTime = this.gameTime;
        switch (this.state) {
            case 8:
            case 1: {
                // resources are loaded one step per frame
                switch (this.loadStep) {
                    case 0: {
                        // Each load step sets a percentage status text for drawHud and then
                        // increments loadStep, so one step runs per frame.
                        this.statusText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[50]).append(" 0%"));
                        if (this.topBarImage == null) {
                            this.topBarImage = ResourceLoader.loadImage("gtopbar");
                        }
                        if (this.blockImage == null) {
                            this.blockImage = ResourceLoader.loadImage("block-w");
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 1: {
                        this.statusText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[50]).append(" 10%"));
                        if (this.backgroundImage == null) {
                            this.backgroundImage = ResourceLoader.loadImage("gamebg");
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 2: {
                        this.statusText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[50]).append(" 20%"));
                        if (this.hudIcons == null) {
                            this.hudIcons = new ImageStrip("ghudicons", 1, 3);
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 3: {
                        this.statusText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[50]).append(" 30%"));
                        if (this.cursorSprite == null) {
                            this.cursorSprite = new ImageStrip("cursor-w", 6, 1);
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 4: {
                        this.statusText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[50]).append(" 40%"));
                        if (this.heartSprite == null) {
                            this.heartSprite = new ImageStrip("heart-w", 4, 1);
                        }
                        if (this.hudImage == null) {
                            this.hudImage = ResourceLoader.loadImage("ghud");
                            // A HUD image shorter than 195 px switches to the tiled three-copy
                            // layout in drawHud.
                            if (this.hudImage.getHeight() < 195) {
                                this.compactHud = true;
                            }
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 5: {
                        this.statusText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[50]).append(" 50%"));
                        if (this.pieceSprite == null) {
                            this.pieceSprite = new ImageStrip("pieces", 7, 4);
                            // col starts at 0 and moves 22 px left each pass, so piece i's column
                            // lands at the tile origin. The anchor 20 is Graphics.TOP | LEFT.
                            int col = 0;
                            for (int i = 0; i < 6; ++i) {
                                this.pieceImages[i] = Image.createImage(22, 22);
                                final Graphics gr = this.pieceImages[i].getGraphics();
                                gr.setColor(0);
                                gr.fillRect(0, 0, 22, 22);
                                gr.drawImage(this.pieceSprite.image, col, 0, 20);
                                col -= 22;
                            }
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 6: {
                        this.statusText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[50]).append(" 60%"));
                        if (this.specialSprite == null) {
                            this.specialSprite = new ImageStrip("special", 10, 7);
                        }
                        if (this.explosionSprite == null) {
                            this.explosionSprite = new ImageStrip("explosion", 4, 1);
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 7: {
                        this.statusText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[50]).append(" 70%"));
                        if (this.heartBarImage == null) {
                            this.heartBarImage = ResourceLoader.loadImage("h_bar_heart");
                        }
                        if (this.markerSprite == null) {
                            this.markerSprite = new ImageStrip("marker", 6, 3);
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 8: {
                        this.statusText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[50]).append(" 80%"));
                        if (this.wildBarImage == null) {
                            this.wildBarImage = ResourceLoader.loadImage("h_bar_wild");
                        }
                        if (this.wildBarIcon == null) {
                            this.wildBarIcon = ResourceLoader.loadImage("hud_wild_bar");
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 9: {
                        this.statusText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[50]).append(" 90%"));
                        if (this.pointsBarSprite == null) {
                            this.pointsBarSprite = new ImageStrip("gprbars", 1, 3);
                        }
                        if (this.pointsBarImage == null) {
                            this.pointsBarImage = ResourceLoader.loadImage("h_bar_points");
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 10: {
                        this.statusText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[50]).append(" 100%"));
                        if (this.boxBarImage == null) {
                            this.boxBarImage = ResourceLoader.loadImage("h_bar_box");
                        }
                        ++this.loadStep;
                        break;
                    }
                    case 11: {
                        // The board sits under the top bar and fills the height between the top
                        // and bottom bars. Its width is what the HUD leaves of 360 px, and boardX
                        // centers a 240-wide grid in it. For example, a 96 px HUD gives boardWidth
                        // 264 and boardX 12.
                        this.boardY = this.topBarImage.getHeight();
                        this.boardHeight = 390 - this.topBarImage.getHeight() - this.canvas.bottomBar.getHeight();
                        this.boardWidth = 360 - this.hudImage.getWidth();
                        this.boardX = (360 - this.hudImage.getWidth() - 240) / 2;
                        this.playField.layout();
                        PlayField.originX = 0;
                        // The field's origin is the board's bottom edge, and drawing starts 29 px
                        // (1 + 24 + 4) above it.
                        PlayField.originY = this.boardHeight;
                        PlayField.drawX = PlayField.originX + 0;
                        PlayField.drawY = PlayField.originY - 1 - 24 - 4;
                        // State 8 skips the tutorial and intro: it refreshes the field, restores
                        // mode 0 bar progress from the field, and resumes play through advance.
                        if (this.state == 8) {
                            this.state = 6;
                            this.playField.refresh();
                            if (this.mode == 0) {
                                this.addProgress(this.playField.getProgressA(), this.playField.getProgressC(), this.playField.getProgressB());
                            }
                            this.boardDirty = true;
                            this.advance();
                            this.gameRunning = true;
                        }
                        else {
                            this.state = 2;
                        }
                        // Drops any key presses buffered during loading.
                        this.canvas.clearKeys();
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (this.mode == 0) {
                    // The tutorialDue flags are true until the tutorial has been queued once, so
                    // each mode queues its tutorial only on the first start.
                    if (BlockGame.tutorialDue0) {
                        if (this.canvas.tutorialOn) {
                            BlockGame.tutorialPage0 = 0;
                            this.tutorialPending = true;
                        }
                        BlockGame.tutorialDue0 = false;
                    }
                }
                else if (this.mode == 1 && BlockGame.tutorialDue1) {
                    if (this.canvas.tutorialOn) {
                        BlockGame.tutorialPage1 = 0;
                        this.tutorialPending = true;
                    }
                    BlockGame.tutorialDue1 = false;
                }
                // Mode 0 goes through the countdown intro (state 3), while mode 1 starts its level
                // directly (state 4).
                this.state = ((this.mode == 0) ? (byte) 3 : (byte) 4);
                break;
            }
            case 3: {
                // Each intro text stays for just over 1000 ms and plays a sound. A third
                // second-long wait raises introStep to 3, after which the next frame leaves for
                // state 4, about 3 s in all.
                if (this.introStep < 3) {
                    if (this.introStep < 0) {
                        this.introStep = 0;
                        this.introStepTime = this.gameTime;
                        this.introText = BlockCanvas.strings[47];
                        this.canvas.playSound(12);
                    }
                    else if (this.gameTime - this.introStepTime > 1000L) {
                        ++this.introStep;
                        this.introStepTime = this.gameTime;
                        if (this.introStep == 1) {
                            this.introText = BlockCanvas.strings[48];
                            this.canvas.playSound(12);
                        }
                        if (this.introStep == 2) {
                            this.introText = BlockCanvas.strings[49];
                            this.canvas.playSound(13);
                        }
                    }
                }
                else {
                    this.introStep = -1;
                    this.state = 4;
                    this.introText = null;
                }
                // The board area is repainted so the previous intro text disappears.
                this.backgroundDrawn = false;
                break;
            }
            case 4: {
                // Builds level 0 on the field and plays the level-start sound before the timers
                // are armed in state 5.
                this.playField.setLevel(0);
                this.playField.refresh();
                this.canvas.playSound(7);
                this.state = 5;
                this.backgroundDrawn = false;
                break;
            }
            case 5: {
                // All baselines start at the current clock so the first interval checks in play
                // measure from now.
                this.lastDecrementTime = gameTime;
                this.lastCursorTime = gameTime;
                this.lastRefresh = gameTime;
                this.lastPhaseTime = gameTime;
                this.cursorSprite.setRange(0, 2);
                this.cursorSprite.setFrame(0, 0);
                // A short interval while a level is starting lets the field fill quickly; a move
                // sets it back to 100 ms.
                tickInterval = 20L;
                this.startTimer();
                this.state = 6;
                this.backgroundDrawn = false;
                break;
            }
            case 6: {
                if (this.paused) {
                    // Nothing in play advances while paused, but gameTime has already moved;
                    // resume realigns the baselines later.
                    return;
                }
                if (mode == 1) {
                    // Mode 1 animates the cursor at a fixed 350 ms over frames 0 to 2.
                    this.cursorInterval = 350;
                    this.cursorSprite.setRange(0, 2);
                    if (gameTime - this.lastCursorTime >= this.cursorInterval) {
                        this.lastCursorTime = gameTime;
                        this.cursorSprite.nextFrame();
                    }
                }
                else if (mode == 0) {
                    // The mode 0 cursor speeds up as time runs low: above 60 s it uses 500 ms over
                    // frames 0 to 2, from 60 s down to 30 s 350 ms over frames 2 to 4, and at 30 s
                    // or less 250 ms over frames 4 to 6.
                    if (this.timeLeft <= 30000) {
                        this.cursorInterval = 250;
                        this.cursorSprite.setRange(4, 6);
                    }
                    else if (this.timeLeft <= 60000) {
                        this.cursorInterval = 350;
                        this.cursorSprite.setRange(2, 4);
                    }
                    else {
                        this.cursorInterval = 500;
                        this.cursorSprite.setRange(0, 2);
                    }
                    if (gameTime - this.lastCursorTime >= this.cursorInterval) {
                        this.lastCursorTime = gameTime;
                        this.cursorSprite.nextFrame();
                    }
                    // At 30 s or less the timer text blinks every 500 ms, and at 10 s or less
                    // every 250 ms. Above 30 s it is kept visible.
                    if (this.timeLeft <= 10000) {
                        this.phaseInterval = 250;
                        this.fastPhase = true;
                    }
                    else if (this.timeLeft <= 30000) {
                        this.phaseInterval = 500;
                        this.fastPhase = true;
                    }
                    else {
                        this.phaseOn = true;
                        this.fastPhase = false;
                    }
                    if (this.fastPhase && gameTime - this.lastPhaseTime >= this.phaseInterval) {
                        this.lastPhaseTime = gameTime;
                        this.phaseOn = !this.phaseOn;
                    }
                    // Integer division gives whole seconds, so the 60 s beep sounds while timeLeft
                    // is between 60999 and 60000. lastWholeSecond keeps it to once.
                    final long seconds = this.timeLeft / 1000;
                    if ((seconds == 60L || seconds == 30L || seconds == 15L || seconds == 10L) && seconds != this.lastWholeSecond) {
                        this.lastWholeSecond = seconds;
                        this.canvas.playSound(1);
                    }
                    // In the last five seconds, sound 2 is started on visible blink phases
                    // whenever nothing is playing, giving a ticking warning.
                    if (seconds <= 5L && this.phaseOn && !this.canvas.soundPlayer.isPlaying()) {
                        this.canvas.playSound(2);
                    }
                }
                if (this.bonusPending) {
                    // In mode 0 the clear bonus was already added by processKey, so here the
                    // banner only blinks every 500 ms for 3 s.
                    if (this.mode == 0) {
                        if (gameTime - this.bonusStartTime >= 3000L) {
                            this.bonusPending = false;
                        }
                        if (gameTime - this.bonusBlinkTime >= 500L) {
                            this.bonusBlink = !this.bonusBlink;
                            this.bonusBlinkTime = gameTime;
                        }
                    }
                    else if (this.bonusPoints > 0) {
                        if (gameTime - this.bonusBlinkTime >= 500L) {
                            final int awardStep = 50 * (this.level + 1);
                            if (this.firstBonusHit) {
                                this.canvas.playSound(11);
                                this.firstBonusHit = false;
                            }
                            if (this.bonusPoints >= awardStep) {
                                this.bonusPoints -= awardStep;
                                this.score += awardStep;
                            }
                            else {
                                this.score += this.bonusPoints;
                                this.bonusPoints = 0;
                            }
                            // The banner shows the amount still unpaid, which reads +0 after the
                            // last step.
                            this.bonusText = String.valueOf(new StringBuffer().append("+").append(this.bonusPoints).append(" ").append(BlockCanvas.strings[51]));
                            this.bonusBlinkTime = gameTime;
                        }
                        // A key pressed during payout clears bonusCollectable, and the rest is
                        // then added at once.
                        if (!this.bonusCollectable) {
                            this.score += this.bonusPoints;
                            this.bonusPoints = 0;
                        }
                        // The score may pass a wild threshold during payout, so bonuses are
                        // checked on every frame of it.
                        if (this.awardBonuses()) {
                            this.lastAlertTime = gameTime;
                            this.lastAlertBlinkTime = gameTime;
                            this.canvas.playSound(4);
                        }
                    }
                    else {
                        this.firstBonusHit = true;
                        this.bonusPending = false;
                        this.bonusBlink = false;
                        this.bonusCollectable = true;
                        this.scoreDrawn = false;
                        BlockGame.tickInterval = 20L;
                        this.playField.setLevel(++this.level);
                        this.canvas.playSound(7);
                        this.startTimer();
                        this.canvas.saveGame(false);
                    }
                }
                if (this.alertVisible) {
                    // An alert shows for 3 s from lastAlertTime. While alertActive is set, it
                    // blinks every 500 ms between the record text and alertText.
                    if (gameTime - this.lastAlertTime >= 3000L) {
                        this.alertVisible = false;
                        this.alertActive = false;
                        this.alertText = null;
                    }
                    else if (this.alertActive && gameTime - this.lastAlertBlinkTime >= 500L) {
                        this.alertBlink = !this.alertBlink;
                        this.lastAlertBlinkTime = gameTime;
                    }
                }
                // The field's animation ticks every 250 ms. In mode 0 a requested explosion ends
                // once no blocks are moving, and the step timer restarts from then.
                if (gameTime - this.lastRefresh >= 250L) {
                    this.lastRefresh = gameTime;
                    this.playField.tick();
                    if (this.mode == 0 && this.explodeRequested && !this.playField.hasMoving()) {
                        this.nextActionTime = gameTime;
                        this.explodeRequested = false;
                    }
                }
                // While an explosion is pending, the rest of play is skipped. lastDecrementTime
                // stays put, so that time is still taken off timeLeft once play continues.
                if (this.explodeRequested) {
                    return;
                }
                if (this.mode == 0) {
                    // Time is only charged while timerEnabled is set, but the baseline always
                    // moves, so time spent disabled is never charged later.
                    if (this.timerEnabled) {
                        this.timeLeft -= (int)(gameTime - this.lastDecrementTime);
                    }
                    this.lastDecrementTime = gameTime;
                    // Running out of time ends play: the clock is clamped to 0, alerts are
                    // cleared, remaining wilds are resolved and state 7 begins.
                    if (this.timeLeft <= 0) {
                        this.gameRunning = false;
                        this.timeLeft = 0;
                        this.phaseOn = true;
                        this.fastPhase = false;
                        this.canvas.setTexts(null, null);
                        this.bannerDrawn = false;
                        this.state = 7;
                        this.alertActive = (this.alertBlink = (this.alertVisible = false));
                        this.gameOverStartTime = (this.gameOverBlinkTime = gameTime);
                        this.waitingForPopups = true;
                        this.playField.resolveWilds(true);
                        this.canvas.playSound(14);
                    }
                }
                // Any effect that has triggered re-enables the timer and restarts the step wait
                // from now.
                final int count = this.effects.size();
                for (int i = 0; i < count; ++i) {
                    final VisualEffect ve = (VisualEffect) this.effects.elementAt(i);
                    if (ve.isTriggered()) {
                        this.timerEnabled = true;
                        this.nextActionTime = gameTime;
                    }
                }
                // One board step runs every tickInterval ms while the timer is running. Input is
                // ignored during this, because processKey requires timerRunning to be false.
                if (this.timerRunning && this.timerEnabled && gameTime - this.nextActionTime >= BlockGame.tickInterval) {
                    this.nextActionTime = gameTime;
                    // When the field can no longer advance it has settled, so showBoard stops
                    // stepping and hands control back to the player.
                    if (!this.playField.canAdvance()) {
                        this.showBoard();
                        if (this.mode == 0) {
                            // In mode 0 each settle with time left raises level, passes the unit
                            // counts to the field and resets the bars through updateBars. It then
                            // refills quickly and saves.
                            if (!this.playField.isBusy() && this.timeLeft > 0) {
                                ++this.level;
                                this.scoreDrawn = false;
                                BlockGame.tickInterval = 20L;
                                this.playField.addProgress(this.countB, this.countA, this.countC);
                                this.canvas.playSound(5);
                                this.updateBars();
                                this.startTimer();
                                this.canvas.saveGame(false);
                            }
                        }
                        else if (this.hasPendingBlocks) {
                            if (!this.playField.isBusy()) {
                                if (this.playField.pendingWilds == 0) {
                                    this.bonusPoints = 1000 * (this.level + 1);
                                    this.bonusPending = true;
                                    this.bonusBlink = true;
                                    this.bonusBlinkTime = (this.bonusStartTime = this.gameTime);
                                    this.bonusText = String.valueOf(new StringBuffer().append("+").append(this.bonusPoints).append(" ").append(BlockCanvas.strings[51]));
                                }
                                else {
                                    this.wildPending = true;
                                    this.wildPendingTime = gameTime;
                                }
                            }
                        }
                        else {
                            this.hasPendingBlocks = true;
                            BlockGame.tickInterval = 20L;
                            this.playField.setLevel(++this.level);
                            this.canvas.playSound(7);
                            this.startTimer();
                            this.canvas.saveGame(false);
                        }
                    }
                    // The field is redrawn-prepared after every step, whether or not it settled.
                    this.playField.refresh();
                }
                // Pending wilds are handled one step every 800 ms. With placeAllowed one wild is
                // placed per step; otherwise finishMove resolves them all. When none remain, a new
                // level is queued and wildTotal goes back to 1.
                if (this.mode == 1 && this.wildPending && gameTime - this.wildPendingTime >= 800L) {
                    this.wildPendingTime = gameTime;
                    this.finishMove(this.placeAllowed);
                    this.playField.refresh();
                    if (this.playField.pendingWilds <= 0) {
                        this.wildQueued = true;
                        this.wildPending = false;
                        this.moveUsed = false;
                        BlockGame.wildTotal = 1;
                    }
                }
                // The queued level starts only if hearts remain. Otherwise play stops, records are
                // updated and results are shown.
                if (this.mode == 1 && this.wildQueued) {
                    this.backgroundDrawn = false;
                    if (this.hearts > 0) {
                        this.scoreDrawn = false;
                        BlockGame.tickInterval = 20L;
                        this.playField.setLevel(++this.level);
                        this.canvas.playSound(7);
                        this.startTimer();
                        this.playField.refresh();
                        this.canvas.saveGame(false);
                    }
                    else {
                        this.gameRunning = false;
                        this.canvas.setTexts(null, null);
                        this.bannerDrawn = false;
                        this.alertActive = false;
                        this.alertBlink = false;
                        this.alertVisible = false;
                        this.recordFlags = this.updateRecords();
                        this.canvas.showResults();
                    }
                    this.wildQueued = false;
                }
                // Finished effects are dropped every frame, after this frame's triggers have been
                // read.
                this.removeDeadEffects();
                break;
            }
            case 7: {
                // The game over text blinks every 500 ms. Results follow only after at least 5 s
                // and once no effect is still alive.
                this.phaseOn = true;
                this.backgroundDrawn = false;
                if (gameTime - this.gameOverStartTime >= 5000L) {
                    this.waitingForPopups = false;
                }
                if (gameTime - this.gameOverBlinkTime >= 500L) {
                    this.gameOverBlink = !this.gameOverBlink;
                    this.gameOverBlinkTime = gameTime;
                }
                boolean hasAlive = true;
                if (!this.hasActiveEffects()) {
                    hasAlive = false;
                }
                if (!this.waitingForPopups && !hasAlive) {
                    this.recordFlags = this.updateRecords();
                    this.canvas.showResults();
                }
                break;
            }
        }
    }

    public final void processKey(final int keyCode) {
        // Keys are ignored while loading and during the countdown intro.
        if (this.state == 8 || this.state == 1) {
            return;
        }
        if (this.state == 3) {
            return;
        }
        System.out.println("IN processKey");
        // A held pointer in mode 1 places a wild, costing one from wildsLeft, if the field accepts
        // it. This runs before the key switch for any key code.
        if (BlockCanvas.pointerHeld == 1) {
            System.out.println("# pressed in action");
            if (this.paused) {
                return;
            }
            if (this.wildPending) {
                return;
            }
            if (this.wildsLeft > 0 && this.mode == 1) {
                System.out.println("# pressed in action wilds");
                if (this.playField.canPlaceWild()) {
                    System.out.println("# pressed in action placeWild");
                    --this.wildsLeft;
                    this.wildPanelDrawn = false;
                    this.canvas.playSound(3);
                }
            }
        }
        // soft keys, then fire and directions with their numeric key equivalents
        switch (keyCode) {
            // Left soft key: while play is paused, it closes the dialog, resumes and saves
            // settings.
            case -1000:
            case -6: {
                if (this.gameRunning && this.state == 6 && this.paused) {
                    this.dialogPage = 0;
                    this.dialogPageCount = 1;
                    this.unpause();
                    this.canvas.saveSettings();
                }
                break;
            }
            // Right soft key: during unpaused play it opens the pause menu. While paused it pages
            // through the dialog text, then commits the staged tutorial page, and unpauses only
            // once drawTutorial has marked the tutorial done.
            case -7: {
                if (this.gameRunning) {
                    if (this.state == 6 && !this.paused) {
                        this.canvas.showPauseMenu();
                        break;
                    }
                    if (this.state == 6 && this.paused) {
                        if (this.dialogPage < this.dialogPageCount - 1) {
                            ++this.dialogPage;
                            break;
                        }
                        this.dialogPage = 0;
                        this.dialogPageCount = 1;
                        if (this.mode == 0) {
                            BlockGame.tutorialPage0 = this.nextTutorialPage;
                        }
                        else {
                            BlockGame.tutorialPage1 = this.nextTutorialPage;
                        }
                        if (this.tutorialDone) {
                            this.unpause();
                            this.canvas.saveSettings();
                        }
                    }
                }
                break;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                // A submit is accepted only when the player is idle: not paused, no board steps
                // running, timer enabled, and the field reports something to submit.
                if (this.paused || this.timerRunning || !this.timerEnabled || !this.playField.canSubmit()) {
                    break;
                }
                this.score += this.playField.lastGain;
                this.goalDrawn = false;
                // The size of the gain picks the praise text: 12000 or more, 6000, 3000, 1000, 300
                // and 100. For example, a gain of 4500 shows strings[56] with sound 19. Below 100
                // no alert shows.
                if (this.playField.lastGain >= 12000) {
                    this.alertText = BlockCanvas.strings[54];
                    this.canvas.playSound(20);
                    this.alertVisible = true;
                }
                else if (this.playField.lastGain >= 6000) {
                    this.alertText = BlockCanvas.strings[55];
                    this.canvas.playSound(20);
                    this.alertVisible = true;
                }
                else if (this.playField.lastGain >= 3000) {
                    this.alertText = BlockCanvas.strings[56];
                    this.canvas.playSound(19);
                    this.alertVisible = true;
                }
                else if (this.playField.lastGain >= 1000) {
                    this.alertText = BlockCanvas.strings[57];
                    this.alertVisible = true;
                }
                else if (this.playField.lastGain >= 300) {
                    this.alertText = BlockCanvas.strings[58];
                    this.alertVisible = true;
                }
                else if (this.playField.lastGain >= 100) {
                    this.alertText = BlockCanvas.strings[59];
                    this.alertVisible = true;
                }
                else {
                    this.alertVisible = false;
                }
                if (this.mode == 0) {
                    // In mode 0, a submit that leaves no pending wilds earns a clear bonus of 20
                    // percent of targetBase. For example, 5000 gives 1000, which is added to the
                    // score and taken off the target.
                    if (this.playField.pendingWilds == 0) {
                        this.bonusPending = true;
                        this.bonusBlinkTime = (this.bonusStartTime = this.gameTime);
                        ++this.clearCount;
                        this.bonus = this.targetBase * 20 / 100;
                        this.bonusText = String.valueOf(new StringBuffer().append(" +").append(this.bonus).append(" ").append(BlockCanvas.strings[51]));
                        this.score += this.bonus;
                        this.targetScore -= this.bonus;
                    }
                    this.targetScore -= this.playField.lastGain;
                    this.addProgress(this.playField.getProgressA(), this.playField.getProgressC(), this.playField.getProgressB());
                    // Reaching the target refills the clock to 120 s, calms the cursor, and raises
                    // the target base by 1000 (for example 5000 to 6000), capped at 99999.
                    if (this.targetScore <= 0) {
                        this.timeLeft = 120000;
                        this.fastPhase = false;
                        this.cursorInterval = 500;
                        this.cursorSprite.setRange(0, 2);
                        this.targetBase += 1000;
                        this.targetScore = this.targetBase;
                        if (this.targetScore > 99999) {
                            this.targetScore = 99999;
                        }
                    }
                    // A single gain above the best saved for the mode sets alertActive, so the
                    // alert blinks with the record text.
                    if (this.playField.lastGain > this.canvas.bestClear0) {
                        this.canvas.bestClear0 = this.playField.lastGain;
                        this.alertVisible = true;
                        this.alertActive = true;
                    }
                    this.timerDrawn = false;
                }
                else {
                    if (this.playField.lastGain > this.canvas.bestClear1) {
                        this.canvas.bestClear1 = this.playField.lastGain;
                        this.alertVisible = true;
                        this.alertActive = true;
                    }
                    if (this.awardBonuses()) {
                        this.canvas.playSound(4);
                    }
                }
                // Any alert shown by this submit starts its 3 s display and blink timing now.
                if (this.alertVisible) {
                    this.lastAlertBlinkTime = (this.lastAlertTime = this.gameTime);
                }
                // The board then steps every 100 ms until it settles, which blocks further input
                // until showBoard runs.
                BlockGame.tickInterval = 100L;
                this.startTimer();
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                // Each direction key moves the field by one step in a single axis, and only while
                // the player is idle.
                if (this.paused || this.timerRunning || !this.timerEnabled) {
                    break;
                }
                this.playField.move(1, 0);
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                if (this.paused || this.timerRunning || !this.timerEnabled) {
                    break;
                }
                this.playField.move(-1, 0);
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                if (this.paused || this.timerRunning || !this.timerEnabled) {
                    break;
                }
                this.playField.move(0, -1);
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                if (this.paused || this.timerRunning || !this.timerEnabled) {
                    break;
                }
                this.playField.move(0, 1);
                break;
            }
            default:
                break;
        }
        // In mode 1, any key while wilds are being placed one at a time (after at least one
        // placement) switches finishMove to resolve the rest at once. A key during bonus payout
        // makes the rest pay in one go.
        if (this.mode == 1) {
            if (this.wildPending && this.playField.pendingWilds > 0 && this.wildsPlaced > 0) {
                this.placeAllowed = false;
            }
            if (this.bonusPending && this.bonusPoints > 0) {
                this.bonusCollectable = false;
            }
        }
    }

    public final void paint(final Graphics gr) {
        this.drawHud(gr);
        // The caller's clip is saved, the board is clipped while drawing and the saved clip is
        // restored at the end, so the HUD outside the board is not overdrawn.
        final int clipX = gr.getClipX();
        final int clipY = gr.getClipY();
        final int clipWidth = gr.getClipWidth();
        final int clipHeight = gr.getClipHeight();
        gr.setClip(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
        switch (this.state) {
            case 3: {
                if (this.introText != null) {
                    // Text is centered over a 272 px width with (272 - width) >> 1. For example, a
                    // 100 px string starts at x 86.
                    this.canvas.largeFont.drawString(gr, this.introText, 272 - this.canvas.largeFont.stringWidth(this.introText) >> 1, 200);
                    break;
                }
                break;
            }
            case 6: {
                // Drawing order is board, then mode 1 selection, blocks, any explosion, the cursor
                // once the board has settled, effects and the bonus banner. The tutorial dialog is
                // drawn over them while paused.
                this.playField.drawBoard(gr, this.boardX, this.boardY);
                if (!this.paused) {
                    if (this.mode == 1) {
                        this.playField.drawSelection(gr, this.boardX, this.boardY + PlayField.drawY);
                    }
                    this.playField.drawBlocks(gr, this.boardX, this.boardY + PlayField.drawY);
                    if (this.explodeRequested) {
                        this.playField.drawExplosion(gr, this.boardX, this.boardY + PlayField.drawY);
                    }
                    if (this.boardDirty) {
                        this.drawCursor(gr);
                    }
                    this.drawEffects(gr);
                    if (this.bonusPending && this.bonusBlink) {
                        this.canvas.mainFont.drawString(gr, BlockCanvas.strings[64], 272 - this.canvas.mainFont.stringWidth(BlockCanvas.strings[64]) >> 1, 170);
                        this.canvas.mainFont.drawString(gr, this.bonusText, 272 - this.canvas.mainFont.stringWidth(this.bonusText) >> 1, 200);
                    }
                }
                if (this.paused) {
                    this.drawTutorial(gr);
                }
                // While wilds are being handled, a prompt with the running wild number covers the
                // board center.
                if (this.wildPending) {
                    this.canvas.mainFont.drawString(gr, BlockCanvas.strings[66], 272 - this.canvas.mainFont.stringWidth(BlockCanvas.strings[66]) >> 1, 170);
                    final String wildText = String.valueOf(new StringBuffer().append("[").append(BlockGame.wildTotal).append(BlockCanvas.strings[67]));
                    this.canvas.mainFont.drawString(gr, wildText, 272 - this.canvas.mainFont.stringWidth(wildText) >> 1, 200);
                    break;
                }
                break;
            }
            case 7: {
                if (this.gameOverBlink) {
                    this.canvas.mainFont.drawString(gr, BlockCanvas.strings[65], 272 - this.canvas.mainFont.stringWidth(BlockCanvas.strings[65]) >> 1, 200);
                }
                this.drawEffects(gr);
                break;
            }
        }
        gr.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    final void drawCursor(final Graphics gr) {
        // Cursor coordinates from the field are relative to the board, so the board origin is
        // added.
        this.cursorSprite.draw(gr, this.boardX + this.playField.getCursorX(), this.boardY + this.playField.getCursorY());
    }

    private void drawHud(final Graphics gr) {
        // During loading, the bar image is clipped to (loadStep - 1) × 24 px, so it widens 24 px
        // per step. For example, loadStep 6 shows 120 px.
        if (this.state == 1 || this.state == 8) {
            this.canvas.drawBackground(gr);
            if (this.canvas.loadingBackground != null) {
                gr.drawImage(this.canvas.loadingBackground, 360 - this.canvas.loadingBackground.getWidth() >> 1, 100, 20);
            }
            final int barX = 360 - this.canvas.loadBar.getWidth() >> 1;
            gr.setClip(barX, 160, (this.loadStep - 1) * 24, this.canvas.loadBar.getHeight());
            gr.drawImage(this.canvas.loadBar, barX, 160, 20);
            gr.setClip(0, 0, 360, 390);
            if (this.statusText != null) {
                this.canvas.mainFont.drawString(gr, this.statusText, 360 - this.canvas.mainFont.stringWidth(this.statusText) >> 1, 200);
            }
        }
        else {
            gr.drawImage(this.topBarImage, 0, 0, 20);
            // The full background is drawn once after each reset of backgroundDrawn. After that
            // only the strips left of the board and right of its 240-wide grid are redrawn.
            if (!this.backgroundDrawn) {
                gr.drawImage(this.backgroundImage, 0, 22, 20);
                this.backgroundDrawn = true;
            }
            else {
                // repaint only the background strips left and right of the board
                final int px = gr.getClipX();
                final int py = gr.getClipY();
                final int pw = gr.getClipWidth();
                final int ph = gr.getClipHeight();
                gr.setClip(0, 22, this.boardX, this.boardHeight);
                gr.drawImage(this.backgroundImage, 0, 22, 20);
                gr.setClip(this.boardX + 240, 22, this.boardWidth - this.boardX - 240, this.boardHeight);
                gr.drawImage(this.backgroundImage, 0, 22, 20);
                gr.setClip(px, py, pw, ph);
            }
            if (!this.bannerDrawn) {
                gr.drawImage(this.canvas.bottomBar, 0, 390 - this.canvas.bottomBar.getHeight(), 20);
            }
            if (!this.hudDrawn) {
                // The short HUD image is stacked three times, starting at the remainder of the
                // free height, so the last copy ends at the bottom bar. For example, 320 px free
                // and a 100 px image start at 20, placing copies at 42, 142 and 242.
                if (this.compactHud) {
                    final int maxHeight = 390 - this.canvas.bottomBar.getHeight() - this.topBarImage.getHeight();
                    final int hudHeight = this.hudImage.getHeight();
                    final int startY = maxHeight % hudHeight;
                    gr.drawImage(this.hudImage, 264, startY + 22, 20);
                    gr.drawImage(this.hudImage, 264, startY + 22 + hudHeight, 20);
                    gr.drawImage(this.hudImage, 264, startY + 22 + hudHeight + hudHeight, 20);
                }
                else {
                    gr.drawImage(this.hudImage, 264, 22, 20);
                }
                this.hudDrawn = true;
            }
        }
        if (this.state != 1 && this.state != 8) {
            // The top line shows the alert when one is visible, or the blinking record text while
            // alertActive is set; otherwise it shows the score label and score centered as one
            // string.
            if (this.alertVisible) {
                String text;
                if (this.alertActive && this.alertBlink) {
                    text = BlockCanvas.strings[60];
                }
                else if (this.alertText != null) {
                    text = this.alertText;
                }
                else {
                    text = "";
                }
                this.canvas.mainFont.drawString(gr, text, 360 - this.canvas.mainFont.stringWidth(text) >> 1, -7);
            }
            else {
                final String scoreString = String.valueOf(this.score);
                final int labelWidth = this.canvas.smallFont.stringWidth(BlockCanvas.strings[38]);
                final int startX = 360 - labelWidth - this.canvas.smallFont.stringWidth(scoreString) >> 1;
                this.canvas.smallFontAlt.drawString(gr, BlockCanvas.strings[38], startX, -5);
                this.canvas.mainFont.drawString(gr, scoreString, startX + labelWidth, -8);
            }
            // The level box shows level + 1, so internal level 0 reads as 1. The label and number
            // are centered together in the 88 px panel.
            if (!this.scoreDrawn) {
                gr.drawImage(this.pointsBarImage, 264, 22, 20);
                final String levelString = String.valueOf(this.level + 1);
                final int labelOffset = 88 - this.canvas.smallFont.stringWidth(String.valueOf(new StringBuffer().append(BlockCanvas.strings[43]).append(levelString))) >> 1;
                final int startX = 264 + labelOffset + this.canvas.smallFont.stringWidth(BlockCanvas.strings[43]);
                this.canvas.smallFont.drawString(gr, BlockCanvas.strings[43], 264 + (88 - this.canvas.smallFont.stringWidth(String.valueOf(new StringBuffer().append(BlockCanvas.strings[43]).append(levelString))) >> 1), 19);
                this.canvas.mainFont.drawString(gr, levelString, startX + 2, 19);
                this.scoreDrawn = true;
            }
            // In the combo box, a combo below 2 shows as 0, and the bonus is the square of (combo
            // - comboBase). For example, combo 5 with base 1 shows 16.
            if (!this.goalDrawn) {
                gr.drawImage(this.boxBarImage, 264, 56, 20);
                gr.drawImage(this.pointsBarImage, 264, 100, 20);
                gr.drawImage(this.pointsBarImage, 264, 122, 20);
                gr.drawImage(this.blockImage, 272, 62, 20);
                this.canvas.smallFontAlt.drawString(gr, "X", 300, 60);
                String hitsText;
                if (this.playField.combo < 2) {
                    hitsText = "0";
                }
                else {
                    hitsText = String.valueOf(this.playField.combo);
                }
                final int tracking = this.canvas.smallFontAlt.letterSpacing;
                // Letter spacing is narrowed to -1 for the number and restored from the saved
                // value.
                this.canvas.smallFontAlt.letterSpacing = -1;
                this.canvas.smallFontAlt.drawString(gr, hitsText, 314, 60);
                this.canvas.smallFontAlt.letterSpacing = tracking;
                String bonusText;
                if (this.playField.combo < 2) {
                    bonusText = "0";
                }
                else {
                    bonusText = String.valueOf((this.playField.combo - this.playField.comboBase) * (this.playField.combo - this.playField.comboBase));
                }
                this.canvas.smallFontAlt.drawAligned(gr, bonusText, 344, 98, 2);
                String multiplierText;
                // The multiplier text shows only the label at 1 or less, and adds "*n" above that.
                if (this.playField.multiplier <= 1) {
                    multiplierText = BlockCanvas.strings[46];
                }
                else {
                    multiplierText = String.valueOf(new StringBuffer().append(BlockCanvas.strings[46]).append("*").append(this.playField.multiplier));
                }
                this.canvas.smallFontAlt.drawAligned(gr, multiplierText, 344, 120, 2);
                this.goalDrawn = true;
            }
        }
        if (this.mode == 0 && this.state != 1 && this.state != 8) {
            // Each mode 0 stat row shows its unit count and a bar clipped to its barWidth, so a
            // progress of 420 shows 20 px of the bar segment.
            if (!this.statsDrawn) {
                if (this.wildBarImage != null) {
                    gr.drawImage(this.wildBarImage, 264, 154, 20);
                }
                gr.setColor(0);
                gr.fillRect(290, 160, 42, 20);
                gr.fillRect(290, 184, 42, 20);
                gr.fillRect(290, 208, 42, 20);
                this.hudIcons.setFrame(0, 1);
                this.hudIcons.draw(gr, 266, 160);
                this.hudIcons.setFrame(0, 0);
                this.hudIcons.draw(gr, 266, 184);
                this.hudIcons.setFrame(0, 2);
                this.hudIcons.draw(gr, 266, 208);
                this.canvas.smallFontAlt.drawString(gr, String.valueOf(this.countC), 333, 156);
                this.canvas.smallFontAlt.drawString(gr, String.valueOf(this.countA), 333, 180);
                this.canvas.smallFontAlt.drawString(gr, String.valueOf(this.countB), 333, 204);
                this.pointsBarSprite.setFrame(0, 0);
                gr.setClip(290, 160, this.barWidthC, 19);
                this.pointsBarSprite.drawSegment(gr, 290, 161);
                this.pointsBarSprite.setFrame(0, 1);
                gr.setClip(290, 184, this.barWidthA, 19);
                this.pointsBarSprite.drawSegment(gr, 290, 185);
                this.pointsBarSprite.setFrame(0, 2);
                gr.setClip(290, 208, this.barWidthB, 19);
                this.pointsBarSprite.drawSegment(gr, 290, 209);
                gr.setClip(0, 0, 360, 390);
                this.statsDrawn = true;
            }
            // Negative time is clamped before formatting as m:ss. For example, 65000 ms shows
            // 1:05, and seconds below 10 get a leading zero.
            if (this.timeLeft < 0) {
                this.timeLeft = 0;
            }
            final int totalSeconds = this.timeLeft / 1000;
            final int minutes = totalSeconds / 60;
            final int secondsPart = totalSeconds % 60;
            String timeText;
            if (secondsPart < 10) {
                timeText = String.valueOf(new StringBuffer().append(minutes).append(":0").append(secondsPart));
            }
            else {
                timeText = String.valueOf(new StringBuffer().append(minutes).append(":").append(secondsPart));
            }
            gr.drawImage(this.heartBarImage, 264, 298, 20);
            this.canvas.smallFont.drawString(gr, BlockCanvas.strings[45], 264 + (88 - this.canvas.smallFont.stringWidth(BlockCanvas.strings[45]) >> 1), 294);
            // The clock is hidden on off blink phases, except while paused.
            if (this.phaseOn || this.paused) {
                this.canvas.mainFont.drawString(gr, timeText, 264 + (88 - this.canvas.mainFont.stringWidth(timeText) >> 1), 315);
            }
            if (!this.timerDrawn) {
                gr.drawImage(this.heartBarImage, 264, 240, 20);
                this.canvas.smallFont.drawString(gr, BlockCanvas.strings[44], 264 + (88 - this.canvas.smallFont.stringWidth(BlockCanvas.strings[44]) >> 1), 237);
                final String targetText = String.valueOf(this.targetScore);
                // Targets of five digits are drawn with spacing -1 so they fit the panel.
                if (this.targetScore > 9999) {
                    final int tracking = this.canvas.mainFont.letterSpacing;
                    this.canvas.mainFont.letterSpacing = -1;
                    this.canvas.mainFont.drawString(gr, targetText, 264 + (88 - this.canvas.mainFont.stringWidth(targetText) >> 1), 257);
                    this.canvas.mainFont.letterSpacing = tracking;
                }
                else {
                    this.canvas.mainFont.drawString(gr, targetText, 264 + (88 - this.canvas.mainFont.stringWidth(targetText) >> 1), 257);
                }
                this.timerDrawn = true;
            }
        }
        else if (this.mode == 1 && this.state != 1 && this.state != 8) {
            if (!this.wildBarDrawn) {
                gr.drawImage(this.heartBarImage, 264, 172, 20);
                // Heart frames go from 0 for 21-30 hearts to 3 for 0 hearts; for example 15 hearts
                // gives 3 - 24 / 10 = 1.
                final int heartFrame = 3 - (this.hearts + 9) / 10;
                this.heartSprite.setFrame(heartFrame, 0);
                final int offsetX = 264 + (88 - this.heartSprite.frameWidth() >> 1);
                final int offsetY = 172 + (this.heartBarImage.getHeight() - this.heartSprite.frameHeight() >> 1);
                this.heartSprite.draw(gr, offsetX, offsetY);
                final String heartsText = String.valueOf(this.hearts);
                this.canvas.largeFont.drawString(gr, heartsText, offsetX + (this.heartSprite.frameWidth() - this.canvas.largeFont.stringWidth(heartsText) >> 1), offsetY + (this.heartSprite.frameHeight() - this.canvas.largeFont.getHeight() >> 1) - 2);
                this.wildBarDrawn = true;
            }
            if (!this.wildPanelDrawn) {
                gr.drawImage(this.wildBarIcon, 264, 252, 20);
                this.canvas.smallFontAlt.drawString(gr, BlockCanvas.strings[91], 264 + (this.wildBarIcon.getWidth() - this.canvas.smallFontAlt.stringWidth(BlockCanvas.strings[91]) >> 1), 250);
                final int wildLabelTracking = this.canvas.smallFontAlt.letterSpacing;
                this.canvas.smallFontAlt.letterSpacing = -1;
                this.canvas.smallFontAlt.drawString(gr, BlockCanvas.strings[92], 270, 344);
                this.canvas.smallFontAlt.drawString(gr, "#", 336, 344);
                this.canvas.smallFontAlt.letterSpacing = wildLabelTracking;
                this.wildPanelDrawn = true;
            }
            // Up to nine wild icons are drawn in a 3 by 3 grid filled row by row; 5 wilds give a
            // full row of three and then two. During the cooldown after an award they use the
            // animated frame, and otherwise the static one.
            if (this.wildsLeft > 0) {
                int countLeft = this.wildsLeft;
                boolean done = false;
                if (this.gameTime > this.wildCooldownEnd) {
                    this.specialSprite.setFrame(8, 5);
                }
                else {
                    this.specialSprite.setFrame(0, this.playField.iconFrame0);
                }
                for (int row = 0; row < 3 && !done; ++row) {
                    for (int col = 0; col < 3; ++col) {
                        this.specialSprite.draw(gr, 274 + col * 24, 276 + row * 24);
                        --countLeft;
                        if (countLeft == 0) {
                            done = true;
                            break;
                        }
                    }
                }
            }
        }
        // The canvas header and footer are drawn only while play is running.
        if (this.gameRunning) {
            this.canvas.drawHeaderFooter(gr);
        }
    }

    /**
     * In play this stops the rest of each update after the field tick. Mode 0 clears it once
     * nothing is moving.
     */
    public final void triggerExplosion() {
        this.explodeRequested = true;
    }

    /**
     * The first board step comes tickInterval ms after now.
     */
    private void startTimer() {
        this.timerRunning = true;
        this.nextActionTime = this.gameTime;
    }

    /**
     * Called when the field settles. A queued tutorial pauses the game here exactly once. Stepping
     * stops so input is accepted again, and the cursor is shown.
     */
    public final void showBoard() {
        if (this.tutorialPending) {
            this.pause();
            this.tutorialPending = false;
        }
        this.gameRunning = true;
        this.timerRunning = false;
        this.nextActionTime = 0L;
        this.boardDirty = true;
    }

    /**
     * After a mode 0 settle, a kind holding 5 units restarts from zero, while any other kind keeps
     * its progress below 800. All counts go back to 0 and the stats panel repaints.
     */
    private void updateBars() {
        if (this.countA >= 5) {
            this.progressA = 0;
            this.barWidthA = 0;
        }
        else {
            this.progressA %= 800;
            this.barWidthA = this.progressA / 21;
        }
        this.countA = 0;
        if (this.countB >= 5) {
            this.progressB = 0;
            this.barWidthB = 0;
        }
        else {
            this.progressB %= 800;
            this.barWidthB = this.progressB / 21;
        }
        this.countB = 0;
        if (this.countC >= 5) {
            this.progressC = 0;
            this.barWidthC = 0;
        }
        else {
            this.progressC %= 800;
            this.barWidthC = this.progressC / 21;
        }
        this.countC = 0;
        this.statsDrawn = false;
    }

    private void resetBars() {
        this.barWidthA = (this.barWidthB = (this.barWidthC = 0));
        this.countA = (this.countB = (this.countC = 0));
        this.progressA = (this.progressB = (this.progressC = 0));
        this.statsDrawn = false;
    }

    /**
     * The first argument feeds progressB and the second progressA. Points past 800 turn into
     * units: 700 + 250 in progressC gives one more unit, progressC 150 and barWidthC 7. Counts are
     * capped at 5.
     */
    public final void addProgress(final int addB, final int addA, final int addC) {
        this.progressC += addC;
        this.progressA += addA;
        this.progressB += addB;
        if (this.progressC >= 800) {
            this.countC += this.progressC / 800;
            this.progressC %= 800;
        }
        if (this.countC >= 5) {
            this.countC = 5;
            this.barWidthC = 38;
        }
        this.barWidthC = this.progressC / 21;
        if (this.progressA >= 800) {
            this.countA += this.progressA / 800;
            this.progressA %= 800;
        }
        if (this.countA >= 5) {
            this.countA = 5;
            this.barWidthA = 38;
        }
        this.barWidthA = this.progressA / 21;
        if (this.progressB >= 800) {
            this.countB += this.progressB / 800;
            this.progressB %= 800;
        }
        if (this.countB >= 5) {
            this.countB = 5;
            this.barWidthB = 38;
        }
        this.barWidthB = this.progressB / 21;
        this.statsDrawn = false;
    }

    public final void addEffect(final VisualEffect visualEffect) {
        // Each effect draws from the piece sprite and is bounded to the left 264 px of the board
        // area.
        visualEffect.setSprite(this.pieceSprite);
        visualEffect.setBounds(0, this.boardY, 264, this.boardHeight);
        this.effects.addElement(visualEffect);
    }

    public final void drawEffects(final Graphics gr) {
        final int count = this.effects.size();
        for (int i = 0; i < count; ++i) {
            ((VisualEffect) this.effects.elementAt(i)).draw(gr);
        }
    }

    /**
     * Scans the list and removes effects that are no longer alive. After a removal the index steps
     * back by one, but not below 0, and the scan continues.
     */
    public final void removeDeadEffects() {
        int i = 0;
        while (i < this.effects.size()) {
            if (!((VisualEffect) this.effects.elementAt(i)).isAlive()) {
                this.effects.removeElementAt(i);
                if (i > 0) {
                    --i;
                }
                continue;
            }
            ++i;
        }
    }

    public final boolean hasActiveEffects() {
        final int count = this.effects.size();
        for (int i = 0; i < count; ++i) {
            if (((VisualEffect) this.effects.elementAt(i)).isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares this session with the bests stored on the canvas for the current mode, raises any
     * that were beaten, and returns the matching bits. Only mode 0 tracks clear counts.
     */
    public final byte updateRecords() {
        byte flags = 0;
        if (this.mode == 0) {
            if (this.score > this.canvas.bestScore0) {
                this.canvas.bestScore0 = this.score;
                flags |= BlockGame.scoreRecordFlag;
            }
            if (this.level > this.canvas.bestLevel0) {
                this.canvas.bestLevel0 = this.level;
                flags |= BlockGame.levelRecordFlag;
            }
            if (this.clearCount > this.canvas.mostClears0) {
                this.canvas.mostClears0 = this.clearCount;
                flags |= BlockGame.comboRecordFlag;
            }
        }
        else {
            if (this.score > this.canvas.bestScore1) {
                this.canvas.bestScore1 = this.score;
                flags |= BlockGame.scoreRecordFlag;
            }
            if (this.level > this.canvas.bestLevel1) {
                this.canvas.bestLevel1 = this.level;
                flags |= BlockGame.levelRecordFlag;
            }
        }
        return flags;
    }

    /**
     * commit places one wild and costs one heart. Otherwise every pending wild is resolved at once,
     * each costing a heart, with the heart count kept at 0 or above; moveUsed stops that from
     * happening twice.
     */
    public final void finishMove(final boolean commit) {
        if (commit) {
            this.moveUsed = false;
            // A wild that is placed costs one heart, but only while hearts are above 0.
            if (this.playField.tryPlaceWild()) {
                ++this.wildsPlaced;
                ++BlockGame.wildTotal;
                this.canvas.playSound(8);
                if (this.hearts > 0) {
                    --this.hearts;
                    this.wildBarDrawn = false;
                }
            }
        }
        else if (!this.moveUsed) {
            this.canvas.playSound(9);
            // resolveWilds returns how many wilds it pulled, and each costs a heart, floored at 0.
            // For example, 3 hearts with 5 pulled leaves 0.
            final int pulled = this.playField.resolveWilds(true);
            this.timerEnabled = true;
            this.hearts -= pulled;
            this.wildBarDrawn = false;
            if (this.hearts <= 0) {
                this.hearts = 0;
                this.wildBarDrawn = false;
            }
            this.placeAllowed = true;
            BlockGame.wildTotal += pulled;
            this.moveUsed = true;
        }
        // Placing or pulling can raise the score past a wild threshold, so bonuses are checked
        // after either path.
        if (this.awardBonuses()) {
            this.lastAlertBlinkTime = (this.lastAlertTime = this.gameTime);
            this.canvas.playSound(4);
        }
    }

    /**
     * Loops so one large gain can pass several thresholds. A score of 25000 against 10000 awards
     * twice and leaves the next threshold at 30000. Each award adds a wild below the cap of 9 and
     * starts a 2 s icon cooldown.
     */
    public final boolean awardBonuses() {
        boolean awarded = false;
        while (this.score >= this.nextBonusScore) {
            this.alertText = BlockCanvas.strings[68];
            this.alertVisible = true;
            awarded = true;
            this.nextBonusScore += 10000;
            if (BlockGame.wildsLeft < 9) {
                ++BlockGame.wildsLeft;
                this.wildPanelDrawn = false;
                this.wildCooldownEnd = this.gameTime + 2000L;
            }
        }
        return awarded;
    }

    /**
     * Marks the tutorial as unfinished so the right soft key pages the dialog before unpausing,
     * and swaps the soft key labels.
     */
    public final void pause() {
        this.tutorialDone = false;
        this.paused = true;
        this.canvas.setTexts(BlockCanvas.strings[62], BlockCanvas.strings[63]);
        this.bannerDrawn = false;
        this.backgroundDrawn = false;
    }

    /**
     * Through resume, the timer baselines move to now, so the paused time is not charged.
     */
    public final void unpause() {
        this.tutorialDone = false;
        this.paused = false;
        this.backgroundDrawn = false;
        this.resume();
    }

    public final void drawTutorial(final Graphics gr) {
        // Mode 0 has four pages, each framing one HUD panel. Each page stages the next page number
        // for the right soft key to commit, and the last one marks the tutorial done.
        if (this.mode == 0) {
            final int frameWidth = this.heartBarImage.getWidth() - 3;
            switch (BlockGame.tutorialPage0) {
                case 0: {
                    this.drawDialog(gr, BlockCanvas.strings[69], 0);
                    // With no wild bar image, the first frame uses a height of 78.
                    int frameY = 78;
                    if (this.wildBarImage != null) {
                        frameY = this.wildBarImage.getHeight();
                    }
                    drawFrame(gr, 264, 151, frameWidth, frameY + 3);
                    this.nextTutorialPage = 1;
                    break;
                }
                case 1: {
                    this.drawDialog(gr, BlockCanvas.strings[70], 1);
                    drawFrame(gr, 264, 157, frameWidth, 26);
                    this.nextTutorialPage = 2;
                    break;
                }
                case 2: {
                    this.drawDialog(gr, BlockCanvas.strings[71], 2);
                    drawFrame(gr, 264, 181, frameWidth, 26);
                    this.nextTutorialPage = 3;
                    break;
                }
                case 3: {
                    this.drawDialog(gr, BlockCanvas.strings[72], 3);
                    drawFrame(gr, 264, 205, frameWidth, 26);
                    this.tutorialDone = true;
                    BlockGame.hintShown = true;
                    break;
                }
            }
        }
        else {
            // Mode 1 has two pages: one frames the wild panel and the other frames the heart
            // panel.
            final int frameWidth = this.heartBarImage.getWidth() - 3 + 1;
            switch (BlockGame.tutorialPage1) {
                case 0: {
                    drawFrame(gr, 264, 249, frameWidth, this.wildBarIcon.getHeight() + 6);
                    this.drawDialog(gr, BlockCanvas.strings[73], 4);
                    this.nextTutorialPage = 1;
                    break;
                }
                case 1: {
                    this.drawDialog(gr, BlockCanvas.strings[74], 0);
                    drawFrame(gr, 264, 172, frameWidth, this.heartBarImage.getHeight() + 3);
                    this.tutorialDone = true;
                    BlockGame.wildHintShown = true;
                    break;
                }
            }
        }
        // The dialog and frames overlap HUD panels, so they are all marked for repainting once it
        // closes.
        this.hudDrawn = false;
        this.scoreDrawn = false;
        this.goalDrawn = false;
        this.statsDrawn = false;
        this.timerDrawn = false;
        this.wildBarDrawn = false;
        this.wildPanelDrawn = false;
    }

    /**
     * Wraps text to 240 pixels with as many lines per page as fit on the board, leaving one line
     * of margin, and draws the current dialogPage. An icon other than 0 swaps the first '@' in each
     * line for a special piece icon.
     */
    public final void drawDialog(final Graphics gr, final String text, final int icon) {
        // Lines per page are (boardHeight - fontHeight) / fontHeight. For example, a 300 px board
        // with a 20 px font gives 14 lines.
        final String[][] lines = ResourceLoader.wrapText(text, 240, (this.boardHeight - this.canvas.mainFont.getHeight()) / this.canvas.mainFont.getHeight(), this.canvas.mainFont);
        final String[] rows = lines[this.dialogPage];
        this.dialogPageCount = lines.length;
        final int dialogHeight = this.canvas.mainFont.getHeight() * (rows.length + 1);
        final int textHeight = this.canvas.mainFont.getHeight();
        // Shift binds after addition, so this is (boardY + boardHeight - dialogHeight) >> 1. For
        // example, 22, 300 and 120 give 101.
        final int dialogY = this.boardY + (this.boardHeight - dialogHeight) >> 1;
        this.canvas.drawTiledFrame(gr, this.canvas.tutorialBackground, 0, dialogY, 260, dialogHeight, 88, 88, 26, 26);
        int rowY = dialogY + (textHeight >> 1);
        if (icon == 0) {
            for (int i = 0; i < rows.length; ++i) {
                this.canvas.mainFont.drawString(gr, rows[i], 10, rowY);
                rowY += textHeight;
            }
        }
        else {
            // update returns early while paused, so the field is ticked here every 250 ms to keep
            // the icon animations moving under the dialog.
            if (this.gameTime - this.lastRefresh >= 250L) {
                this.lastRefresh = this.gameTime;
                this.playField.tick();
            }
            for (int i = 0; i < rows.length; ++i) {
                // an '@' in the text marks where the special piece icon is drawn
                final int atIndex = rows[i].indexOf('@');
                if (atIndex < 0) {
                    this.canvas.mainFont.drawString(gr, rows[i], 10, rowY);
                }
                else {
                    final String prefix = rows[i].substring(0, atIndex);
                    final int atWidth = this.canvas.mainFont.stringWidth("@");
                    final int iconCenter = 10 + this.canvas.mainFont.stringWidth(prefix);
                    this.canvas.mainFont.drawString(gr, prefix, 10, rowY);
                    this.canvas.mainFont.drawString(gr, rows[i].substring(atIndex + 1), iconCenter + atWidth, rowY);
                    int spriteMode = 0;
                    int spriteFrame = 0;
                    // Each icon number picks a row of the special sprite and that row's animated
                    // frame from the field. Any other value keeps row 0, frame 0.
                    switch (icon) {
                        case 1: {
                            spriteMode = 2;
                            spriteFrame = this.playField.iconFrame1;
                            break;
                        }
                        case 2: {
                            spriteMode = 1;
                            spriteFrame = this.playField.iconFrame2;
                            break;
                        }
                        case 3: {
                            spriteMode = 5;
                            spriteFrame = this.playField.iconFrame3;
                            break;
                        }
                        case 4: {
                            spriteMode = 0;
                            spriteFrame = this.playField.iconFrame0;
                            break;
                        }
                    }
                    if (this.gameTime - this.lastRefresh >= 250L) {
                        this.lastRefresh = this.gameTime;
                        this.playField.tick();
                    }
                    this.specialSprite.setFrame(spriteMode, spriteFrame);
                    // The icon is centered on the width of an '@' and bottom-aligned with the text
                    // line.
                    this.specialSprite.draw(gr, iconCenter + (atWidth - this.specialSprite.frameWidth() >> 1), rowY + textHeight - this.specialSprite.frameHeight());
                }
                rowY += textHeight;
            }
        }
    }

    /**
     * Draws three nested rounded rectangles, each inset one pixel, with the color value rising by
     * 4096 per ring. The outer two rings are drawn twice, once shifted right and narrowed by 2, to
     * thicken them. The clip is restored afterwards.
     */
    public static final void drawFrame(final Graphics gr, final int x, final int y, final int width, final int height) {
        final int clipX = gr.getClipX();
        final int clipY = gr.getClipY();
        final int clipWidth = gr.getClipWidth();
        final int clipHeight = gr.getClipHeight();
        gr.setClip(x, y, width + 2, height + 2);
        int color = 16760320;
        for (int step = 0; step < 3; ++step) {
            gr.setColor(color);
            if (step < 2) {
                gr.drawRoundRect(x + step + 1, y + step, width - 2 * step - 2, height - 2 * step, 16, 16);
            }
            gr.drawRoundRect(x + step, y + step, width - 2 * step, height - 2 * step, 16, 16);
            color += 4096;
        }
        gr.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void save(final DataOutputStream dos, final byte targetMode, final boolean finished) {
        try {
            // Level is written as a single byte. The fields after the two tutorial flags depend on
            // the mode, so load must be given the same mode byte.
            dos.writeByte(this.level);
            dos.writeInt(this.score);
            dos.writeBoolean(BlockGame.tutorialDue0);
            dos.writeBoolean(BlockGame.tutorialDue1);
            if (targetMode == 0x0) {
                dos.writeInt(this.timeLeft);
                dos.writeInt(this.targetScore);
                dos.writeInt(this.targetBase);
                dos.writeInt(this.countA);
                dos.writeInt(this.countB);
                dos.writeInt(this.countC);
                dos.writeInt(this.progressA);
                dos.writeInt(this.progressB);
                dos.writeInt(this.progressC);
                dos.writeInt(this.clearCount);
            }
            else {
                dos.writeInt(this.clearCount);
                dos.writeInt(this.bonus);
                dos.writeInt(BlockGame.wildsLeft);
                dos.writeInt(this.hearts);
                dos.writeInt(this.nextBonusScore);
            }
        }
        catch (Exception ex) {}
        // The field's own data follows the game fields on the same stream.
        this.playField.save(dos);
        // A finished save also clears the session, so nothing of it carries over into the next
        // start.
        if (finished) {
            this.reset();
            this.playField.clearField();
        }
    }

    public final void load(final DataInputStream dis, final byte targetMode) {
        // The field is cleared and everything reset first, so any field that is not read keeps its
        // starting value.
        this.playField.clearField();
        this.reset();
        this.mode = targetMode;
        try {
            this.level = dis.readByte();
            this.score = dis.readInt();
            BlockGame.tutorialDue0 = dis.readBoolean();
            BlockGame.tutorialDue1 = dis.readBoolean();
            if (targetMode == 0x0) {
                this.timeLeft = dis.readInt();
                this.targetScore = dis.readInt();
                this.targetBase = dis.readInt();
                this.countA = dis.readInt();
                this.countB = dis.readInt();
                this.countC = dis.readInt();
                this.progressA = dis.readInt();
                this.progressB = dis.readInt();
                this.progressC = dis.readInt();
                this.clearCount = dis.readInt();
            }
            else {
                this.clearCount = dis.readInt();
                this.bonus = dis.readInt();
                BlockGame.wildsLeft = dis.readInt();
                this.hearts = dis.readInt();
                this.nextBonusScore = dis.readInt();
            }
        }
        catch (IOException ex) {}
        // The field reads its own data from where the game fields end.
        this.playField.load(dis);
    }

    /**
     * In mode 1, any unpaid bonus and any pending wilds are settled before records are updated,
     * with hearts floored at 0.
     */
    final void finalizeScore() {
        if (this.mode == 1) {
            if (this.bonusPending && this.bonusPoints > 0) {
                this.score += this.bonusPoints;
                this.bonusPoints = 0;
            }
            if (this.wildPending) {
                this.hearts -= this.playField.pendingWilds;
                this.playField.pendingWilds = 0;
                this.wildBarDrawn = false;
                if (this.hearts > 0) {
                    this.scoreDrawn = false;
                }
                else {
                    this.hearts = 0;
                }
            }
        }
        // Records are updated after the mode 1 settlement, so any unpaid bonus counts toward the
        // best score.
        this.recordFlags = this.updateRecords();
    }
}
