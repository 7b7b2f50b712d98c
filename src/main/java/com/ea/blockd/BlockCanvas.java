/*
 * Runs the whole game shell on one canvas. A thread in run() ticks every 40 ms; each tick paints
 * the packed entries of slotsA in array order and then runs the handlers packed in slotsB. Each
 * entry keeps a screen or handler id in its high 16 bits and a parameter in its low 16 bits.
 * changeScreen rebuilds both lists whenever a menu, popup or game view opens, and records the way
 * back in stateStack. Key and pointer callbacks only push codes into a four-entry ring that the
 * handlers drain. Settings, two saved games and two five-entry score tables live in four records
 * of one record store.
 */
package com.ea.blockd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All layout math assumes a 360-wide, 390-tall play area. drawTiledFrame resets the clip to that
 * area, and paint draws the virtual pad just below it at y 392.
 */
public final class BlockCanvas extends GameCanvas implements Runnable {
    /**
     * Set by changeScreen types 4, 21 and 22. run's loop checks it once per pass, and when it is
     * set the loop ends and MIDletBasic.exit is called.
     */
    boolean quitRequested;
    /**
     * Twelve draw entries. paintSlotsA paints them in index order, so a later index paints over an
     * earlier one; a value of 0 marks a free entry.
     */
    public int[] slotsA = new int[12];
    /**
     * Four handler entries. updateSlotsB passes each one to handleAction once per tick; a value of
     * 0 marks a free entry.
     */
    public int[] slotsB = new int[4];
    /**
     * Raised whenever a slot list is cleared and rebuilt. The paint and update loops stop as soon
     * as they see it, so neither keeps walking a list that changed while it was running.
     */
    public boolean redrawPending;
    /**
     * Lowest allowed listScroll for each scrolling page. These starting numbers only hold until
     * screen 12 first paints the page and recomputes the limit from the real text height.
     */
    int scrollMinAbout = 0;
    int scrollMinHelp1 = -525;
    int scrollMinHelp0 = -575;
    /**
     * paused and hidden hold run() in its wait loops. needsResume asks run() to take its resume
     * path on the next pass.
     */
    boolean paused;
    boolean hidden;
    boolean needsResume;
    /**
     * Flipped by showNotify and read by hideNotify; run's loop in this class reads quitRequested
     * instead.
     */
    volatile boolean running = true;
    /**
     * Volatile because run() polls it in a spin loop while paint() clears it on the painting
     * thread.
     */
    volatile boolean drawingFrame;
    /**
     * While true, the menu handler ignores selection moves and the select key. Pages with nothing
     * to select set it so that only the soft keys act.
     */
    boolean inputLocked = false;
    /**
     * True when the score table follows a finished game. The table then hides its scroll arrows,
     * and its only soft key leads back to the main menu.
     */
    boolean scoresAfterGame;
    Image menuBackground;
    Image bottomBar;
    Image topBar;
    Image tutorialBackground;
    Image loadBar;
    Image detailBackground;
    Image loadingBackground;
    Image ebBackground;
    /**
     * The four bitmap fonts exist from construction, but their glyphs and character maps are only
     * loaded in loadAssets, before any text is wrapped or drawn.
     */
    public BitmapFont smallFont = new BitmapFont();
    public BitmapFont mainFont = new BitmapFont();
    public BitmapFont smallFontAlt = new BitmapFont();
    public BitmapFont largeFont = new BitmapFont();
    /**
     * drawCarousel uses column 0 as the left cap, column 1 as the repeated middle and column 2 as
     * the right cap; row 0 is an ordinary entry and row 1 the highlighted one.
     */
    ImageStrip itemStrip = new ImageStrip();
    ImageStrip arrowStrip = new ImageStrip();
    ImageStrip arrowStrip1 = new ImageStrip();
    /**
     * Entry 0 is the header label, drawn right-aligned; entry 1 is the footer label, drawn at the
     * left. A null entry hides that label.
     */
    private String[] footerTexts = new String[2];
    /**
     * Localized text table filled by loadLanguage. Screens read entries by fixed index up to 120,
     * so a language file needs at least 121 strings.
     */
    public static String[] strings;
    Image splashImage;
    int frameCount;
    /**
     * Time in ms that the splash handler waits for before taking its next step.
     */
    long splashUntil;
    BlockGame game = new BlockGame(this);
    TextEntry nameEntry = new TextEntry(160, 40);
    boolean soundOn = true;
    boolean musicOn = true;
    boolean tutorialOn = true;
    /**
     * 0 means no language chosen yet. Values 1 to 5 follow the order of the locale list in
     * handleAction and of the entries in the language menu; loadLanguage reads 0 and 1 alike.
     */
    int languageIndex = 0;
    /**
     * Per-mode best values shown under the score tables. They are saved in settings record 1, not
     * in the score record.
     */
    int bestScore0 = 0;
    int bestLevel0 = 0;
    int bestClear0 = 0;
    int mostClears0 = 0;
    int bestScore1 = 0;
    int bestLevel1 = 0;
    int bestClear1 = 0;
    /**
     * Mirror whether records 2 and 3 hold more than the 4-byte placeholder. loadAssets sets them
     * from the record sizes, and saveGame and clearSave keep them in step.
     */
    boolean hasSave1 = false;
    boolean hasSave0 = false;
    /**
     * Mode picked in the mode menu while the continue-or-new page is open; -1 at any other time.
     */
    byte chosenMode = -1;
    boolean canScrollUp = false;
    boolean canScrollDown = false;
    /**
     * Index of the product page on show. Left and right wrap it through 0 to productCount - 1.
     */
    int selectedProduct = 0;
    int productCount = 0;
    /**
     * Parallel per-product arrays filled by initAdConfig in the order of the parsed codes. A URI
     * entry is null when its application property is missing.
     */
    String[] buyUris = null;
    String[] categoryUris = null;
    String[] productCodes = null;
    Image[] productImages = null;
    int[] productTypes = null;
    /**
     * 0 turns the product pages off; initAdConfig sets 1, 2 or 3 from an application property. The
     * menus, product pages and handlers branch on this value.
     */
    int adMode = 0;
    /**
     * Time of the last auto-repeat produced by a held up or down key in the menu handler.
     */
    long lastKeyRepeatTime = System.currentTimeMillis();
    String[] helpPageA;
    String[] helpPageB;
    String[] helpPageC;
    String[] helpPageD;
    String[] helpPageE;
    String[] helpPageF;
    String[] aboutLines;
    String[] settingsLines;
    String[] promoLines;
    String[] logLines;
    String[] popupLines;
    String[] modeLines0;
    String[] modeLines1;
    /**
     * Two five-entry tables kept sorted from high to low value, with name, value and level sharing
     * an index. The unsuffixed set belongs to mode 0 and the set ending in 2 to mode 1.
     */
    String[] scoreNames = new String[5];
    int[] scoreValues = new int[5];
    int[] scoreLevels = new int[5];
    String[] scoreNames2 = new String[5];
    int[] scoreValues2 = new int[5];
    int[] scoreLevels2 = new int[5];
    /**
     * Top y of the text on the scrolling page. It starts at 70 and moves in 12-pixel steps between
     * 70 and that page's scroll minimum.
     */
    int listScroll = 0;
    /**
     * Packed changeScreen targets (type << 16 | parameter) for the footer and header soft keys; -1
     * disables the key.
     */
    int secondaryAction;
    int primaryAction;
    /**
     * Back path of screen-1 actions, with stateDepth indexing the current one. Going back drops
     * one level and reopens the action stored there; with four entries the path is at most four
     * pages deep.
     */
    int[] stateStack = new int[4];
    int stateDepth = 0;
    /**
     * Up to eight entries, each a label plus a packed changeScreen target; menuCount holds how
     * many are in use.
     */
    String[] menuLabels = new String[8];
    int[] menuActions = new int[8];
    int menuCount;
    /**
     * Highlighted menu entry, or -1 when nothing is selectable. Several handlers also read it as a
     * game mode, help page or score table choice.
     */
    public int selectedIndex;
    /**
     * Set after run() resumes from a held-up pass. It stops the menu music from restarting until
     * the next screen-1 change clears it.
     */
    boolean resumeFlag;
    /**
     * Set by run() when the screen turns wide; 1 means the pause menu should open.
     */
    byte pendingAction = -1;
    /**
     * Static and shared by paint and run(); true while the screen is wider than 360 and the rotate
     * message replaces all other drawing.
     */
    public static boolean rotatePrompt;
    /**
     * Loaded lazily by paint; it stays null and loading is tried again while the load fails.
     */
    static Image padImage = null;
    /**
     * Set to 1 when the pad's wild area is touched; any other pad area or an up or down key sets
     * it back to 0.
     */
    public static int pointerHeld = 0;
    /**
     * A ring of four key codes written by keyPressed and read by the handlers. Both indexes wrap
     * with & 3, and equal indexes mean the queue is empty. keyDown[0] and keyDown[1] track held up
     * and down keys for auto-repeat.
     */
    public int[] keyQueue = new int[4];
    public int keyWriteIndex = 0;
    public int keyReadIndex = 0;
    public boolean[] keyDown = new boolean[4];
    SoundPlayer soundPlayer = new SoundPlayer();

    /**
     * Zeroing marks every entry free. Callers set redrawPending after this so that any loop still
     * walking the old list stops.
     */
    public static final void clearSlots(int[] slots) {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
        }
    }

    // A slot packs a screen id in the high 16 bits and its parameter in the low 16 bits.
    public static final void addSlot(int[] slots, int screen, int action) {
        // Takes the first free entry; when none is free the request is dropped without notice. For
        // example, screen 13 with action -93 stores 0x000DFFA3, and readers cast the low half to
        // short to get -93 back.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == 0) {
                slots[i] = screen << 16 | (action & 0xFFFF);
                return;
            }
        }
    }

    /**
     * Frees only the first entry whose high half equals screen, and reports whether one was found.
     */
    public static final boolean removeSlot(int[] slots, int screen) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != 0 && (slots[i] >> 16) == screen) {
                slots[i] = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the screen and swaps the parameter of the first matching entry, returning the old
     * parameter sign-extended. It also returns 0 when no entry matches, which a caller can't tell
     * apart from a stored 0.
     */
    public static final int replaceSlot(int[] slots, int screen, int action) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != 0 && (slots[i] >> 16) == screen) {
                short old = (short) (slots[i] & 0xFFFF);
                slots[i] = screen << 16 | (action & 0xFFFF);
                return old;
            }
        }
        return 0;
    }

    /**
     * Compares whole packed values, so both the screen and the parameter must match.
     */
    public static final boolean hasSlot(int[] slots, int screen, int action) {
        int key = screen << 16 | (action & 0xFFFF);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike removeSlot, this also looks at free entries, whose high half is 0, so asking for
     * screen 0 matches any free entry.
     */
    public static final boolean containsKind(int[] slots, int screen) {
        for (int i = 0; i < slots.length; i++) {
            if ((slots[i] >> 16) == screen) {
                return true;
            }
        }
        return false;
    }

    /**
     * If a draw call rebuilds the lists, it raises redrawPending and this loop stops; the new list
     * is painted on the next frame.
     */
    final void paintSlotsA(Graphics g) {
        this.redrawPending = false;
        for (int i = 0; i < this.slotsA.length; i++) {
            if (this.slotsA[i] != 0) {
                drawScreen(g, this.slotsA[i] >> 16, (short) (this.slotsA[i] & 0xFFFF));
            }
            if (this.redrawPending) {
                return;
            }
        }
    }

    /**
     * Stops after the first handler that rebuilt the lists, so later entries of the old array
     * never run against state that just changed. The new list runs on the next tick.
     */
    final void updateSlotsB() {
        this.redrawPending = false;
        for (int i = 0; i < this.slotsB.length; i++) {
            if (this.slotsB[i] != 0) {
                handleAction(this.slotsB[i] >> 16, (short) (this.slotsB[i] & 0xFFFF));
                if (this.redrawPending) {
                    return;
                }
            }
        }
    }

    /**
     * Same packing as addSlot. It builds header, footer and menu targets, which handleAction and
     * changeScreen unpack with >> 16 and a cast to short.
     */
    final int packSlot(int screen, int action) {
        return screen << 16 | (action & 0xFFFF);
    }

    /**
     * Loads the string table for a language number and rewraps every stored text block. It must
     * run after loadAssets has loaded mainFont and smallFontAlt, because wrapping measures text
     * with them.
     */
    final void loadLanguage(int index) {
        String prefix;
        switch (index) {
            case 2:
                prefix = "frn";
                break;
            case 3:
                prefix = "itl";
                break;
            case 4:
                prefix = "ger";
                break;
            case 5:
                prefix = "spn";
                break;
            default:
                prefix = "eng";
                break;
        }
        try {
            // The file holds a big-endian short count followed by that many strings, read with
            // DataInputStream.readUTF.
            DataInputStream inReader = ResourceLoader.openResource(prefix + ".bin");
            short count = inReader.readShort();
            // The array is replaced before the strings are read. If reading fails partway, the
            // entries after the last string read stay null; if the file can't be opened at all,
            // the previous table stays.
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = inReader.readUTF();
            }
            inReader.close();
        } catch (Exception e) {
        }
        // The version string is only used to fill the '@' in the about template below.
        String version = ResourceLoader.getAppProperty("MIDlet-Version");
        // Each text block is wrapped once here, and screens draw the stored lines. Anything that
        // changes font metrics or the string table has to call this again.
        helpPageA = ResourceLoader.wrapText(strings[75], 340, 100, mainFont)[0];
        helpPageB = ResourceLoader.wrapText(strings[76], 340, 100, mainFont)[0];
        helpPageC = ResourceLoader.wrapText(strings[77], 340, 100, mainFont)[0];
        helpPageD = ResourceLoader.wrapText(strings[78], 340, 100, mainFont)[0];
        helpPageE = ResourceLoader.wrapText(strings[79], 340, 100, mainFont)[0];
        helpPageF = ResourceLoader.wrapText(strings[80], 340, 100, mainFont)[0];
        modeLines0 = ResourceLoader.wrapText(strings[112], 340, 100, mainFont)[0];
        modeLines1 = ResourceLoader.wrapText(strings[111], 340, 100, mainFont)[0];
        String aboutTemplate = strings[110];
        // The first '@' in the template is replaced by the MIDlet-Version property. A template
        // without '@' is used as it is.
        int hashPos = aboutTemplate.indexOf('@');
        String aboutText;
        if (hashPos >= 0) {
            aboutText = aboutTemplate.substring(0, hashPos) + version + aboutTemplate.substring(hashPos + 1);
        } else {
            aboutText = aboutTemplate;
        }
        aboutLines = ResourceLoader.wrapText(aboutText, 340, 100, mainFont)[0];
        // These two blocks are wrapped with letter spacing -1, the same spacing screen 15 uses
        // when it draws them, so the wrapped widths match what ends up on screen. The old spacing
        // is restored afterwards.
        int savedSpacing = mainFont.letterSpacing;
        mainFont.letterSpacing = -1;
        settingsLines = ResourceLoader.wrapText(strings[108], 340, 100, mainFont)[0];
        promoLines = ResourceLoader.wrapText(strings[109], 340, 100, mainFont)[0];
        mainFont.letterSpacing = savedSpacing;
        // logLines gets the same treatment with smallFontAlt and width 350, matching the product
        // page that draws them.
        savedSpacing = smallFontAlt.letterSpacing;
        smallFontAlt.letterSpacing = -1;
        logLines = ResourceLoader.wrapText(strings[107], 350, 100, smallFontAlt)[0];
        smallFontAlt.letterSpacing = savedSpacing;
    }

    /**
     * Sets the header label with its primary target and the footer label with its secondary target
     * in one call; pass null and -1 to blank a key.
     */
    private void setPromptAndAction(String header, int primary, String footer, int secondary) {
        setTexts(header, footer);
        this.primaryAction = primary;
        this.secondaryAction = secondary;
    }

    public final void setFooterText(String text) {
        footerTexts[1] = text;
    }

    public final void setHeaderText(String text) {
        footerTexts[0] = text;
    }

    public final void setTexts(String header, String footer) {
        setFooterText(footer);
        setHeaderText(header);
    }

    /**
     * Needs languageIndex between 1 and 5: it picks one character of ", ...", a comma for 1, a
     * space for 2 and a dot for 3 to 5. Groups of three digits are taken from the right and
     * zero-padded. With index 1, 1005 gives the group 5, padded to 005, and the result 1,005;
     * 1234567 gives 1,234,567. Values under 1000 pass through unchanged.
     */
    final String formatScore(int score) {
        String sep = ", ...".substring(languageIndex - 1, languageIndex);
        String result = "";
        // Each pass peels off the lowest three digits and prepends them with the separator; the
        // leading group that is left stays unpadded.
        for (; score >= 1000; score /= 1000) {
            int group = score % 1000;
            String part = String.valueOf(group);
            if (part.length() < 3) {
                part = "000".substring(part.length()) + part;
            }
            result = sep + part + result;
        }
        return String.valueOf(score) + result;
    }

    /**
     * Fills both tables with fixed starting entries in descending order, which is the order
     * recordScore relies on when it inserts.
     */
    final void initScoreTables() {
        scoreNames[0] = "ARIN";
        scoreNames[1] = "BELL";
        scoreNames[2] = "CORA";
        scoreNames[3] = "DANE";
        scoreNames[4] = "ELLA";
        scoreValues[0] = 200000;
        scoreValues[1] = 100000;
        scoreValues[2] = 50000;
        scoreValues[3] = 25000;
        scoreValues[4] = 5000;
        scoreLevels[0] = 20;
        scoreLevels[1] = 15;
        scoreLevels[2] = 10;
        scoreLevels[3] = 5;
        scoreLevels[4] = 2;
        scoreNames2[0] = "FINN";
        scoreNames2[1] = "GWEN";
        scoreNames2[2] = "HUGO";
        scoreNames2[3] = "IRIS";
        scoreNames2[4] = "JUNO";
        scoreValues2[0] = 150000;
        scoreValues2[1] = 100000;
        scoreValues2[2] = 50000;
        scoreValues2[3] = 25000;
        scoreValues2[4] = 5000;
        scoreLevels2[0] = 16;
        scoreLevels2[1] = 12;
        scoreLevels2[2] = 10;
        scoreLevels2[3] = 6;
        scoreLevels2[4] = 2;
    }

    /**
     * Inserts the current game into its mode's table at the first place whose value is less than
     * or equal to the score. With values 200000, 100000, 50000, 25000 and 5000, a score of 60000
     * lands at rank 2, giving 200000, 100000, 60000, 50000, 25000. A score below every entry
     * changes nothing, and the tables are saved either way.
     */
    final void recordScore(String name) {
        int rank;
        if (game.getMode() == 0) {
            rank = -1;
            // A tie goes in above the existing entry, because the test is <=.
            for (int i = 0; i < 5; i++) {
                if (scoreValues[i] <= game.score) {
                    rank = i;
                    break;
                }
            }
            // Entries from the rank downward shift one place toward the end; the old fifth entry
            // falls off.
            if (rank != -1) {
                int j = 5;
                while (--j > rank) {
                    scoreValues[j] = scoreValues[j - 1];
                    scoreLevels[j] = scoreLevels[j - 1];
                    scoreNames[j] = scoreNames[j - 1];
                }
                scoreValues[rank] = game.score;
                scoreLevels[rank] = game.level;
                scoreNames[rank] = name;
            }
        } else {
            rank = -1;
            for (int i = 0; i < 5; i++) {
                if (scoreValues2[i] <= game.score) {
                    rank = i;
                    break;
                }
            }
            if (rank != -1) {
                int j = 5;
                while (--j > rank) {
                    scoreValues2[j] = scoreValues2[j - 1];
                    scoreLevels2[j] = scoreLevels2[j - 1];
                    scoreNames2[j] = scoreNames2[j - 1];
                }
                scoreValues2[rank] = game.score;
                scoreLevels2[rank] = game.level;
                scoreNames2[rank] = name;
            }
        }
        saveScores();
    }

    /**
     * Reads record 4 in exactly the order saveScores writes it. A short or damaged record stops at
     * the failing field and leaves the rest of the tables as they were.
     */
    final void loadScores() {
        byte[] data = readRecord("bb_save_game5", 4);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            for (int i = 0; i < 5; i++) {
                scoreValues[i] = dis.readInt();
                scoreLevels[i] = dis.readInt();
                scoreNames[i] = dis.readUTF();
            }
            for (int i = 0; i < 5; i++) {
                scoreValues2[i] = dis.readInt();
                scoreLevels2[i] = dis.readInt();
                scoreNames2[i] = dis.readUTF();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Record 4 layout: for each table, five (int value, int level, UTF name) triples, with the
     * mode 0 table first. loadScores must read the same order.
     */
    final void saveScores() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < 5; i++) {
                dos.writeInt(scoreValues[i]);
                dos.writeInt(scoreLevels[i]);
                dos.writeUTF(scoreNames[i]);
            }
            for (int i = 0; i < 5; i++) {
                dos.writeInt(scoreValues2[i]);
                dos.writeInt(scoreLevels2[i]);
                dos.writeUTF(scoreNames2[i]);
            }
            byte[] data = baos.toByteArray();
            // writeRecord ignores failures, so a failed save leaves the old record in place with
            // no sign of the failure.
            writeRecord("bb_save_game5", data, 4);
        } catch (Exception e) {
        }
    }

    /**
     * Nine-slice drawing. The corners of src keep their size, while the middle column and middle
     * row repeat to fill destW by destH. Each piece is drawn as the whole image, shifted so that
     * the wanted region falls inside a clip rectangle; anchor 20 is TOP | LEFT.
     */
    public final void drawTiledFrame(Graphics g, Image src, int destX, int destY, int destW, int destH, int leftW, int rightW, int topH, int bottomH) {
        // Middle tile size in the source. For example, a 200-wide image with 64-pixel borders on
        // both sides leaves a middle 72 pixels wide.
        int srcMidW = src.getWidth() - (leftW + rightW);
        int srcMidH = src.getHeight() - (topH + bottomH);
        int srcX2 = leftW;
        int srcX3 = leftW + srcMidW;
        int srcY2 = topH;
        int srcY3 = topH + srcMidH;
        // Where the right and bottom borders start, measured from destX and destY.
        int destX3 = destW - rightW;
        int destY3 = destH - bottomH;
        // A topH of 0, as drawBackground passes, makes this clip empty, so the top row draws
        // nothing.
        g.setClip(destX, destY, leftW, topH);
        g.drawImage(src, destX + 0, destY + 0, 20);
        // A middle size of 0 or less skips tiling; otherwise the loop step would not advance.
        if (srcMidW > 0) {
            for (int x = srcX2; x < destX3; x += srcMidW) {
                g.setClip(destX + x, destY, srcMidW, topH);
                g.drawImage(src, destX + x - srcX2, destY + 0, 20);
            }
        }
        g.setClip(destX + destX3, destY, rightW, topH);
        g.drawImage(src, destX + destX3 - srcX3, destY + 0, 20);
        if (srcMidH > 0) {
            // Rows step by srcMidH until they reach the bottom border. The last tile may run past
            // destY3, and a bottom border, when present, is drawn over that overflow.
            for (int y = srcY2; y < destY3; y += srcMidH) {
                g.setClip(destX, destY + y, leftW, srcMidH);
                g.drawImage(src, destX + 0, destY + y - srcY2, 20);
                if (srcMidW > 0) {
                    for (int x = srcX2; x < destX3; x += srcMidW) {
                        g.setClip(destX + x, destY + y, srcMidW, srcMidH);
                        g.drawImage(src, destX + x - srcX2, destY + y - srcY2, 20);
                    }
                }
                g.setClip(destX + destX3, destY + y, rightW, srcMidH);
                g.drawImage(src, destX + destX3 - srcX3, destY + y - srcY2, 20);
            }
        }
        if (bottomH > 0) {
            g.setClip(destX, destY + destY3, leftW, bottomH);
            g.drawImage(src, destX + 0, destY + destY3 - srcY3, 20);
            if (srcMidW > 0) {
                for (int x = srcX2; x < destX3; x += srcMidW) {
                    g.setClip(destX + x, destY + destY3, srcMidW, bottomH);
                    g.drawImage(src, destX + x - srcX2, destY + destY3 - srcY3, 20);
                }
            }
            g.setClip(destX + destX3, destY + destY3, rightW, bottomH);
            g.drawImage(src, destX + destX3 - srcX3, destY + destY3 - srcY3, 20);
        }
        // The clip ends up as the full 360 by 390 area, not the clip the caller had set.
        g.setClip(0, 0, 360, 390);
    }

    /**
     * The header is right-aligned to x 348 and the footer starts at x 12, both at y 360.
     */
    public final void drawHeaderFooter(Graphics g) {
        int headerX = 348 - (footerTexts[0] != null ? smallFont.stringWidth(footerTexts[0]) : 0);
        if (footerTexts[0] != null) {
            smallFont.drawString(g, footerTexts[0], headerX, 360);
        }
        if (footerTexts[1] != null) {
            smallFont.drawString(g, footerTexts[1], 12, 360);
        }
    }

    /**
     * Tiles menuBackground between the bars with 64-pixel side columns and no top or bottom
     * border. An image shorter than 195 is given twice its height, so two rows are tiled. The bars
     * are drawn afterwards, over the tiled area.
     */
    public final void drawBackground(Graphics g) {
        int bgH = menuBackground.getHeight();
        if (bgH < 195) {
            bgH *= 2;
        }
        drawTiledFrame(g, menuBackground, 0, topBar.getHeight(), 360, bgH, 64, 64, 0, 0);
        g.drawImage(bottomBar, 0, 390 - bottomBar.getHeight(), 20);
        g.drawImage(topBar, 0, 0, 20);
    }

    /**
     * Draws one menu bar centered on the screen. If width fits within three frames, the three
     * frames are drawn side by side. Otherwise the left cap, repeated middles and right cap span
     * width. With 40-pixel frames and width 200: left cap at 80, middles at 120, 160 and 200,
     * right cap at 240, covering 80 to 280.
     */
    final void drawCarousel(Graphics g, int row, int y, int width) {
        int fullW = itemStrip.frameWidth();
        int maxW = fullW * 3;
        if (width <= maxW) {
            // Precedence makes this (360 - maxW) >> 1, which centers the three frames. A width of
            // 0 always takes this branch.
            int tileX = 360 - maxW >> 1;
            for (int i = 0; i < 3; i++) {
                itemStrip.setFrame(i, row);
                itemStrip.draw(g, tileX, y);
                tileX += fullW;
            }
            return;
        }
        int leftX = 360 - width >> 1;
        itemStrip.setFrame(0, row);
        itemStrip.draw(g, leftX, y);
        int midX = leftX + fullW;
        int remaining = width - fullW;
        itemStrip.setFrame(1, row);
        // Middles repeat while more than one frame width remains; the right cap covers the rest.
        while (remaining > fullW) {
            itemStrip.draw(g, midX, y);
            midX += fullW;
            remaining -= fullW;
        }
        itemStrip.setFrame(2, row);
        // The right cap mirrors the left cap's margin from the right edge.
        itemStrip.draw(g, 360 - leftX - fullW, y);
    }

    /**
     * Draws one slotsA entry; param arrives as the sign-extended low half of the entry.
     */
    final void drawScreen(Graphics g, int screen, int param) {
        switch (screen) {
            case 1:
                drawBackground(g);
                return;
            case 3: {
                // Parameter 2 (main menu) and 3 (settings page) draw detailBackground first when
                // it loaded.
                switch (param) {
                    case 2:
                    case 3:
                        if (detailBackground != null) {
                            g.drawImage(detailBackground, 0, 0, 20);
                        }
                        break;
                    default:
                        break;
                }
                // Centers the menu between y 23 and the bottom bar, at 42 pixels per entry. With a
                // 40-pixel bar and four entries: (390 - 40 - 23 - 168) >> 1 is 79, so entries sit
                // at 102, 144, 186 and 228.
                int startY = 23 + (390 - bottomBar.getHeight() - 23 - menuCount * 42 >> 1);
                int maxLabelW = 0;
                for (int i = 0; i < menuCount; i++) {
                    int labelW = smallFont.stringWidth(menuLabels[i]);
                    if (labelW > maxLabelW) {
                        maxLabelW = labelW;
                    }
                }
                maxLabelW += 20;
                for (int i = 0; i < menuCount; i++) {
                    // Menus of one or two entries start at a fixed y of 94 instead.
                    int itemY = (menuCount > 2 ? startY : 94) + i * 42;
                    // A single-entry menu is never drawn as highlighted.
                    if (i == selectedIndex && menuCount != 1) {
                        drawCarousel(g, 1, itemY + 2, maxLabelW);
                        // The highlighted label is drawn in mainFont but centered by smallFont's
                        // width, shifted one pixel left and up.
                        mainFont.drawString(g, menuLabels[i], (360 - smallFont.stringWidth(menuLabels[i]) >> 1) - 1, itemY - 1);
                    } else {
                        drawCarousel(g, 0, itemY + 2, maxLabelW);
                        smallFont.drawString(g, menuLabels[i], 360 - smallFont.stringWidth(menuLabels[i]) >> 1, itemY + 1);
                    }
                }
                // Parameter 1 is the mode menu. The text under its entries follows the highlight:
                // modeLines0 for entry 0, modeLines1 otherwise.
                if (param == 1) {
                    int textY = (menuCount > 2 ? startY : 94) + menuCount * 42;
                    String[] modeText = selectedIndex == 0 ? modeLines0 : modeLines1;
                    for (int i = 0; i < modeText.length; i++) {
                        mainFont.drawString(g, modeText[i], 10, textY);
                        textY += mainFont.getHeight();
                    }
                }
                break;
            }
            case 4:
                // The splash image is centered in the 360 by 390 area.
                g.drawImage(splashImage, 360 - splashImage.getWidth() >> 1, 390 - splashImage.getHeight() >> 1, 20);
                return;
            case 5:
                // The fill color is the slot parameter, which, like every parameter, arrives as a
                // sign-extended 16-bit value.
                g.setColor(param);
                g.fillRect(0, 0, 360, 390);
                return;
            case 6:
                game.paint(g);
                return;
            case 7:
                drawHeaderFooter(g);
                return;
            case 8: {
                // Stat lines stack under the title at y 60: score at 100, level at 124, and for
                // mode 0 the clear count at 148.
                largeFont.drawString(g, strings[35], 360 - largeFont.stringWidth(strings[35]) >> 1, 60);
                String scoreText = strings[38] + formatScore(game.score);
                mainFont.drawString(g, scoreText, 360 - mainFont.stringWidth(scoreText) >> 1, 100);
                int totalY = 124;
                String levelText = strings[36] + game.level;
                mainFont.drawString(g, levelText, 360 - mainFont.stringWidth(levelText) >> 1, 124);
                if (game.getMode() == 0) {
                    totalY = 148;
                    String clearText = strings[37] + game.clearCount;
                    mainFont.drawString(g, clearText, 360 - mainFont.stringWidth(clearText) >> 1, 148);
                }
                // Record lines start 40 below the last stat line and add 24 for each flag set in
                // recordFlags. The combo line only counts in mode 0.
                int lineTotal = totalY + 40;
                if ((game.recordFlags & BlockGame.scoreRecordFlag) != 0) {
                    mainFont.drawString(g, strings[39], 360 - mainFont.stringWidth(strings[39]) >> 1, lineTotal);
                    lineTotal += 24;
                }
                if ((game.recordFlags & BlockGame.levelRecordFlag) != 0) {
                    mainFont.drawString(g, strings[40], 360 - mainFont.stringWidth(strings[40]) >> 1, lineTotal);
                    lineTotal += 24;
                }
                if (game.getMode() == 0 && (game.recordFlags & BlockGame.comboRecordFlag) != 0) {
                    mainFont.drawString(g, strings[41], 360 - mainFont.stringWidth(strings[41]) >> 1, lineTotal);
                    lineTotal += 24;
                }
                // When the score record flag is set, one more line follows, 10 pixels lower.
                if ((game.recordFlags & BlockGame.scoreRecordFlag) != 0) {
                    mainFont.drawString(g, strings[42], 360 - mainFont.stringWidth(strings[42]) >> 1, lineTotal + 10);
                    return;
                }
                break;
            }
            case 9:
                // Both backgrounds are optional; the prompt sits at y 120 and the entry field at y
                // 160, centered by its width.
                if (loadingBackground != null) {
                    g.drawImage(loadingBackground, 360 - loadingBackground.getWidth() >> 1, 100, 20);
                }
                if (ebBackground != null) {
                    g.drawImage(ebBackground, 360 - ebBackground.getWidth() >> 1, 160, 20);
                }
                smallFont.drawString(g, strings[86], 360 - smallFont.stringWidth(strings[86]) >> 1, 120);
                nameEntry.paint(g, 360 - nameEntry.width >> 1, 160);
                break;
            case 10: {
                int textY = 120;
                // Popup lines are centered one font height apart, starting at y 120.
                for (int i = 0; i < popupLines.length; i++) {
                    mainFont.drawString(g, popupLines[i], 360 - mainFont.stringWidth(popupLines[i]) >> 1, textY);
                    textY += mainFont.getHeight();
                }
                break;
            }
            case 11: {
                // The arrows only show when the table was opened from the menu, where handler 100
                // lets up and down switch tables.
                if (!scoresAfterGame) {
                    arrowStrip.setFrame(0, 0);
                    arrowStrip.draw(g, (360 - arrowStrip.frameWidth() >> 1) + 150, 46);
                    arrowStrip.setFrame(0, 1);
                    arrowStrip.draw(g, (360 - arrowStrip.frameWidth() >> 1) + 150, 340);
                }
                // Parameter 0 shows the mode 0 table; any other value shows the mode 1 table.
                String[] scoreNamesArr = param == 0 ? scoreNames : scoreNames2;
                int[] scoreLevelsArr = param == 0 ? scoreLevels : scoreLevels2;
                int[] scoreValuesArr = param == 0 ? scoreValues : scoreValues2;
                int maxNameW = 0;
                int maxLevelW = 0;
                int maxScoreW = 0;
                for (int i = 0; i < 5; i++) {
                    int w = mainFont.stringWidth(scoreNamesArr[i]);
                    if (w > maxNameW) {
                        maxNameW = w;
                    }
                    w = mainFont.stringWidth(String.valueOf(scoreLevelsArr[i]));
                    if (w > maxLevelW) {
                        maxLevelW = w;
                    }
                    w = mainFont.stringWidth(formatScore(scoreValuesArr[i]));
                    if (w > maxScoreW) {
                        maxScoreW = w;
                    }
                }
                // Column widths come from the widest entry in each column plus a 20-pixel gap, and
                // the whole table is centered. With names 60, levels 20 and scores 80 wide, the
                // total is 200, so names start at 80, levels at 160 and scores at 200.
                int tableX = 360 - (maxNameW + 20 + maxLevelW + 20 + maxScoreW) >> 1;
                smallFontAlt.drawString(g, strings[81], tableX, 76);
                int tableY = 100;
                for (int i = 0; i < 5; i++) {
                    mainFont.drawString(g, scoreNamesArr[i], tableX, tableY);
                    tableY += mainFont.getHeight();
                }
                // Level and score columns are drawn through drawAligned at their right edge x,
                // col2X + maxLevelW and col3X + maxScoreW.
                int col2X = tableX + (maxNameW + 20);
                smallFontAlt.drawString(g, strings[82], col2X, 76);
                tableY = 100;
                for (int i = 0; i < 5; i++) {
                    mainFont.drawAligned(g, String.valueOf(scoreLevelsArr[i]), col2X + maxLevelW, tableY, 2);
                    tableY += mainFont.getHeight();
                }
                int col3X = col2X + (maxLevelW + 20);
                smallFontAlt.drawString(g, strings[83], col3X, 76);
                tableY = 100;
                for (int i = 0; i < 5; i++) {
                    mainFont.drawAligned(g, formatScore(scoreValuesArr[i]), col3X + maxScoreW, tableY, 2);
                    tableY += mainFont.getHeight();
                }
                // The summary lines start half a line below the table. Mode 0 shows four lines,
                // including the most clears; the other mode shows three.
                int infoY = tableY + (mainFont.getHeight() >> 1);
                if (param == 0) {
                    String infoStr = strings[28] + formatScore(bestScore0);
                    mainFont.drawString(g, infoStr, 360 - mainFont.stringWidth(infoStr) >> 1, infoY);
                    infoY += mainFont.getHeight();
                    infoStr = strings[29] + bestLevel0;
                    mainFont.drawString(g, infoStr, 360 - mainFont.stringWidth(infoStr) >> 1, infoY);
                    infoY += mainFont.getHeight();
                    infoStr = strings[30] + formatScore(bestClear0);
                    mainFont.drawString(g, infoStr, 360 - mainFont.stringWidth(infoStr) >> 1, infoY);
                    infoY += mainFont.getHeight();
                    infoStr = strings[37] + mostClears0;
                    mainFont.drawString(g, infoStr, 360 - mainFont.stringWidth(infoStr) >> 1, infoY);
                    return;
                }
                String infoStr = strings[28] + formatScore(bestScore1);
                mainFont.drawString(g, infoStr, 360 - mainFont.stringWidth(infoStr) >> 1, infoY);
                infoY += mainFont.getHeight();
                infoStr = strings[29] + bestLevel1;
                mainFont.drawString(g, infoStr, 360 - mainFont.stringWidth(infoStr) >> 1, infoY);
                infoY += mainFont.getHeight();
                infoStr = strings[30] + formatScore(bestClear1);
                mainFont.drawString(g, infoStr, 360 - mainFont.stringWidth(infoStr) >> 1, infoY);
                return;
            }
            case 12: {
                // canScrollUp and canScrollDown come from changeScreen type 19, which clamps
                // listScroll.
                if (canScrollUp) {
                    arrowStrip.setFrame(0, 0);
                    arrowStrip.draw(g, 360 - arrowStrip.frameWidth() >> 1, 46);
                }
                if (canScrollDown) {
                    arrowStrip.setFrame(0, 1);
                    arrowStrip.draw(g, 360 - arrowStrip.frameWidth() >> 1, 340);
                }
                // The caller's clip is saved and restored afterwards, because this screen narrows
                // it to the band from y 60 to 336.
                int savedClipX = g.getClipX();
                int savedClipY = g.getClipY();
                int savedClipW = g.getClipWidth();
                int savedClipH = g.getClipHeight();
                g.setClip(0, 60, 360, 276);
                // Lines crossing the top (60) or bottom (336) clip edge are not drawn.
                switch (param) {
                    case 0: {
                        // About lines are 24 apart, starting at listScroll.
                        int helpY = listScroll;
                        for (int i = 0; i < aboutLines.length; i++) {
                            if (!(60 > helpY && 60 < helpY + mainFont.getHeight())
                                    && !(336 > helpY && 336 < helpY + mainFont.getHeight())) {
                                mainFont.drawStringClipped(g, aboutLines[i], 10, helpY, true);
                            }
                            helpY += 24;
                        }
                        // The minimum is set so the last line can rise to 24 above the band's
                        // bottom. With 20 lines, helpY - listScroll is 480 and the minimum is 276
                        // - 480 + 24 = -180. Text short enough gives a positive value, which is
                        // clamped to 0.
                        scrollMinAbout = 276 - (helpY - listScroll) + 24;
                        if (scrollMinAbout > 0) {
                            scrollMinAbout = 0;
                        }
                        break;
                    }
                    case 1: {
                        // Page layout: a heading at offset 0 and its text from offset 60 in
                        // 24-pixel lines, then twice a 30-pixel gap, a heading and 60 pixels later
                        // its text. lineIdx ends at 240 plus 24 for each text line.
                        int lineIdx = 0;
                        if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + largeFont.getHeight())
                                && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + largeFont.getHeight())) {
                            largeFont.drawStringClipped(g, strings[44], 360 - largeFont.stringWidth(strings[44]) >> 1, listScroll, true);
                        }
                        lineIdx += 60;
                        for (int i = 0; i < helpPageA.length; i++) {
                            if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + mainFont.getHeight())
                                    && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + mainFont.getHeight())) {
                                mainFont.drawStringClipped(g, helpPageA[i], 10, listScroll + lineIdx, true);
                            }
                            lineIdx += 24;
                        }
                        lineIdx += 30;
                        if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + largeFont.getHeight())
                                && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + largeFont.getHeight())) {
                            largeFont.drawStringClipped(g, strings[89], 360 - largeFont.stringWidth(strings[89]) >> 1, listScroll + lineIdx, true);
                        }
                        lineIdx += 60;
                        for (int i = 0; i < helpPageB.length; i++) {
                            if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + mainFont.getHeight())
                                    && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + mainFont.getHeight())) {
                                mainFont.drawStringClipped(g, helpPageB[i], 10, listScroll + lineIdx, true);
                            }
                            lineIdx += 24;
                        }
                        lineIdx += 30;
                        if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + largeFont.getHeight())
                                && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + largeFont.getHeight())) {
                            largeFont.drawStringClipped(g, strings[90], 360 - largeFont.stringWidth(strings[90]) >> 1, listScroll + lineIdx, true);
                        }
                        lineIdx += 60;
                        for (int i = 0; i < helpPageC.length; i++) {
                            if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + mainFont.getHeight())
                                    && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + mainFont.getHeight())) {
                                mainFont.drawStringClipped(g, helpPageC[i], 10, listScroll + lineIdx, true);
                            }
                            lineIdx += 24;
                        }
                        // With 30 text lines in all, lineIdx is 960 and the minimum is 276 - 960 +
                        // 24 = -660. Unlike the about page, this minimum is not clamped to 0.
                        scrollMinHelp0 = 276 - lineIdx + 24;
                        break;
                    }
                    case 2: {
                        // Same layout as parameter 1, but with the second set of help texts, and
                        // it sets scrollMinHelp1.
                        int lineIdx = 0;
                        if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + largeFont.getHeight())
                                && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + largeFont.getHeight())) {
                            largeFont.drawStringClipped(g, strings[44], 360 - largeFont.stringWidth(strings[44]) >> 1, listScroll, true);
                        }
                        lineIdx += 60;
                        for (int i = 0; i < helpPageD.length; i++) {
                            if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + mainFont.getHeight())
                                    && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + mainFont.getHeight())) {
                                mainFont.drawStringClipped(g, helpPageD[i], 10, listScroll + lineIdx, true);
                            }
                            lineIdx += 24;
                        }
                        lineIdx += 30;
                        if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + largeFont.getHeight())
                                && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + largeFont.getHeight())) {
                            largeFont.drawStringClipped(g, strings[89], 360 - largeFont.stringWidth(strings[89]) >> 1, listScroll + lineIdx, true);
                        }
                        lineIdx += 60;
                        for (int i = 0; i < helpPageE.length; i++) {
                            if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + mainFont.getHeight())
                                    && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + mainFont.getHeight())) {
                                mainFont.drawStringClipped(g, helpPageE[i], 10, listScroll + lineIdx, true);
                            }
                            lineIdx += 24;
                        }
                        lineIdx += 30;
                        if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + largeFont.getHeight())
                                && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + largeFont.getHeight())) {
                            largeFont.drawStringClipped(g, strings[90], 360 - largeFont.stringWidth(strings[90]) >> 1, listScroll + lineIdx, true);
                        }
                        lineIdx += 60;
                        for (int i = 0; i < helpPageF.length; i++) {
                            if (!(60 > listScroll + lineIdx && 60 < listScroll + lineIdx + mainFont.getHeight())
                                    && !(336 > listScroll + lineIdx && 336 < listScroll + lineIdx + mainFont.getHeight())) {
                                mainFont.drawStringClipped(g, helpPageF[i], 10, listScroll + lineIdx, true);
                            }
                            lineIdx += 24;
                        }
                        scrollMinHelp1 = 276 - lineIdx + 24;
                        break;
                    }
                    default:
                        break;
                }
                g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                return;
            }
            case 13: {
                int textX;
                // A parameter of 0 or more right-aligns that string so it ends at x 330. A
                // negative one is flipped and centered, so (13, -93) centers strings[93].
                if (param >= 0) {
                    textX = 330 - smallFont.stringWidth(strings[param]);
                } else {
                    param = -param;
                    textX = 360 - smallFont.stringWidth(strings[param]) >> 1;
                }
                smallFont.drawString(g, strings[param], textX, 14);
                return;
            }
            case 15:
                switch (param) {
                    // Product page. Parameter 12 shows the product at selectedProduct with its
                    // entries; 13 and 14 show the info text pages.
                    case 12: {
                        // Leaves room for two 42-pixel entries plus 10 pixels above the bottom
                        // bar.
                        int menuY = 390 - bottomBar.getHeight() - 84 - 10;
                        // The special-cased product code gets its own layout: at most one bar, in
                        // the second row, and the logLines text.
                        if (productCodes[selectedProduct].equals("LOG")) {
                            boolean showMenu = true;
                            // Its single bar shows in mode 2 only with a non-empty category URI,
                            // never in mode 4, and in every other mode always.
                            if (adMode == 2) {
                                if (categoryUris[selectedProduct] == null || categoryUris[selectedProduct].length() == 0) {
                                    showMenu = false;
                                }
                            } else if (adMode == 4) {
                                showMenu = false;
                            }
                            if (showMenu) {
                                int itemY = menuY + 42;
                                // Width 0 selects drawCarousel's fixed three-frame bar.
                                drawCarousel(g, 1, itemY + 2, 0);
                                mainFont.drawString(g, strings[99 + productTypes[selectedProduct]], (360 - smallFont.stringWidth(strings[99 + productTypes[selectedProduct]]) >> 1) - 1, itemY - 1);
                            }
                            // The product image is centered at y 60. A product whose image failed
                            // to load just draws none, and the text below moves up to match.
                            if (productImages[selectedProduct] != null) {
                                g.drawImage(productImages[selectedProduct], 360 - productImages[selectedProduct].getWidth() >> 1, 60, 20);
                            }
                            int savedSpacing2 = smallFontAlt.letterSpacing;
                            smallFontAlt.letterSpacing = -1;
                            // The text starts 100 pixels below the image's height, or at y 100
                            // without an image.
                            int infoY = (productImages[selectedProduct] == null ? 0 : productImages[selectedProduct].getHeight()) + 100;
                            if (adMode == 4) {
                                // In mode 4, strings[109] is rewrapped with smallFontAlt at width
                                // 350 on every paint, and the result replaces popupLines.
                                popupLines = ResourceLoader.wrapText(strings[109], 350, 100, smallFontAlt)[0];
                                for (int i = 0; i < popupLines.length; i++) {
                                    smallFontAlt.drawString(g, popupLines[i], 360 - smallFontAlt.stringWidth(popupLines[i]) >> 1, infoY);
                                    infoY += smallFontAlt.getHeight();
                                }
                            } else {
                                for (int i = 0; i < logLines.length; i++) {
                                    smallFontAlt.drawString(g, logLines[i], 360 - smallFontAlt.stringWidth(logLines[i]) >> 1, infoY);
                                    infoY += smallFontAlt.getHeight();
                                }
                            }
                            smallFontAlt.letterSpacing = savedSpacing2;
                        } else {
                            // With adMode other than 1, the page's menu is drawn. The entry
                            // labelled strings[12] shows the product type's label strings[99 +
                            // type] in its place, both for measuring and for drawing.
                            if (adMode != 1) {
                                int maxMenuW = 0;
                                for (int i = 0; i < menuCount; i++) {
                                    int labelW = 0;
                                    String label = menuLabels[i].equals(strings[12]) ? strings[99 + productTypes[selectedProduct]] : menuLabels[i];
                                    labelW = mainFont.stringWidth(label);
                                    if (labelW > maxMenuW) {
                                        maxMenuW = labelW;
                                    }
                                }
                                maxMenuW += 20;
                                for (int i = 0; i < menuCount; i++) {
                                    int itemY = menuY + i * 42;
                                    String label = menuLabels[i].equals(strings[12]) ? strings[99 + productTypes[selectedProduct]] : menuLabels[i];
                                    if (i == selectedIndex) {
                                        drawCarousel(g, 1, itemY + 2, maxMenuW);
                                        mainFont.drawString(g, label, (360 - smallFont.stringWidth(label) >> 1) - 1, itemY - 1);
                                    } else {
                                        drawCarousel(g, 0, itemY + 2, maxMenuW);
                                        smallFont.drawString(g, label, 360 - smallFont.stringWidth(label) >> 1, itemY + 1);
                                    }
                                }
                            } else {
                                // In mode 1, only a single bar with the product type's label is
                                // drawn, at menuY.
                                String buyLabel = strings[99 + productTypes[selectedProduct]];
                                int buyLabelW = smallFont.stringWidth(buyLabel);
                                drawCarousel(g, 1, menuY + 2, buyLabelW + 20);
                                mainFont.drawString(g, buyLabel, (360 - buyLabelW >> 1) - 1, menuY - 1);
                            }
                            if (productImages[selectedProduct] != null) {
                                g.drawImage(productImages[selectedProduct], 360 - productImages[selectedProduct].getWidth() >> 1, 60, 20);
                            }
                            // popupLines is rewrapped on each paint from the product type's text
                            // strings[103 + type], starting 70 pixels below the image height.
                            popupLines = ResourceLoader.wrapText(strings[103 + productTypes[selectedProduct]], 350, 100, smallFontAlt)[0];
                            int infoY = (productImages[selectedProduct] == null ? 0 : productImages[selectedProduct].getHeight()) + 70;
                            for (int i = 0; i < popupLines.length; i++) {
                                smallFontAlt.drawString(g, popupLines[i], 360 - smallFontAlt.stringWidth(popupLines[i]) >> 1, infoY - 5);
                                infoY += smallFontAlt.getHeight();
                            }
                        }
                        // Left and right arrows only appear when there is more than one product to
                        // cycle through.
                        if (productCount > 1) {
                            arrowStrip1.setFrame(0, 0);
                            arrowStrip1.draw(g, 5, 116);
                            arrowStrip1.setFrame(1, 0);
                            arrowStrip1.draw(g, 355 - arrowStrip1.frameWidth(), 116);
                        }
                        break;
                    }
                    case 13:
                    case 14: {
                        String[] infoText;
                        // Parameter 13 with adMode other than 1 draws the page's menu and
                        // settingsLines. Parameter 14, or mode 1, shows only promoLines.
                        if (adMode != 1 && param == 13) {
                            // The menu's bottom entry sits 15 pixels above the bottom bar, and the
                            // menu grows upward from there.
                            int menuY = 390 - bottomBar.getHeight() - menuCount * 42 - 15;
                            for (int i = 0; i < menuCount; i++) {
                                int itemY = menuY + i * 42;
                                if (i == selectedIndex && menuCount != 1) {
                                    drawCarousel(g, 1, itemY + 2, 0);
                                    mainFont.drawString(g, menuLabels[i], (360 - smallFont.stringWidth(menuLabels[i]) >> 1) - 1, itemY - 1);
                                } else {
                                    drawCarousel(g, 0, itemY + 2, 0);
                                    smallFont.drawString(g, menuLabels[i], 360 - smallFont.stringWidth(menuLabels[i]) >> 1, itemY + 1);
                                }
                            }
                            infoText = settingsLines;
                        } else {
                            infoText = promoLines;
                        }
                        // Spacing -1 matches the spacing these lines were wrapped with in
                        // loadLanguage.
                        int savedSpacing = mainFont.letterSpacing;
                        mainFont.letterSpacing = -1;
                        int infoY = 80;
                        for (int i = 0; i < infoText.length; i++) {
                            mainFont.drawString(g, infoText[i], 360 - mainFont.stringWidth(infoText[i]) >> 1, infoY);
                            infoY += mainFont.getHeight();
                        }
                        mainFont.letterSpacing = savedSpacing;
                        break;
                    }
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Runs one slotsB handler per tick. Type 1 drives menus, 2 steps the splash sequence, 24 ticks
     * the game, and 100 lets up and down switch score tables. Each call also counts frameCount,
     * which run() uses to pace garbage collection.
     */
    final void handleAction(int type, int param) {
        System.out.println("IN performCalc");
        this.frameCount++;
        switch (type) {
            case 1: {
                // Menu music starts only when the back path begins at the main menu, a menu slot
                // is drawn, nothing is playing, sound is on and no resume has just happened.
                if (this.stateStack[0] == 1
                        && containsKind(this.slotsA, 3)
                        && !this.soundPlayer.isPlaying()
                        && this.soundOn
                        && !this.resumeFlag) {
                    playSound(0);
                }
                // The entry field's cursor blinks on every menu tick, whether or not the field is
                // on screen.
                this.nameEntry.blink();
                long now;
                // Held up/down keys repeat every 250 ms.
                if ((this.keyDown[1] || this.keyDown[0]) && (now = System.currentTimeMillis()) - this.lastKeyRepeatTime >= 250L) {
                    this.lastKeyRepeatTime = now;
                    if (this.keyDown[1]) {
                        changeScreen(19, 1);
                    }
                    if (this.keyDown[0]) {
                        changeScreen(19, 0);
                    }
                }
                // Drains every queued key in this tick, so several presses between ticks all take
                // effect in order.
                while (this.keyReadIndex != this.keyWriteIndex) {
                    int key = this.keyQueue[this.keyReadIndex];
                    this.keyReadIndex = this.keyReadIndex + 1 & 3;
                    // Every key is passed to nameEntry before the menu mapping below.
                    this.nameEntry.onKey(key);
                    switch (key) {
                        // -6 (like -1000) fires the header target and -7 the footer target;
                        // keyPressed has already swapped the two soft-key codes.
                        case -1000:
                        case -6:
                            if (this.primaryAction != -1) {
                                changeScreen(this.primaryAction >> 16, (short) (this.primaryAction & 0xFFFF));
                            }
                            continue;
                        case -7:
                            if (this.secondaryAction != -1) {
                                changeScreen(this.secondaryAction >> 16, (short) (this.secondaryAction & 0xFFFF));
                            }
                            continue;
                        case -5:
                        case KEY_NUM5:
                            // Select fires the highlighted entry's packed target, unless input is
                            // locked or nothing is selected.
                            if (!this.inputLocked && this.selectedIndex != -1) {
                                changeScreen(this.menuActions[this.selectedIndex] >> 16, (short) (this.menuActions[this.selectedIndex] & 0xFFFF));
                            }
                            continue;
                        case -4:
                        case KEY_NUM6:
                            // Left and right only go through changeScreen type 19, which only acts
                            // on the product pages.
                            changeScreen(19, 3);
                            continue;
                        case -3:
                        case KEY_NUM4:
                            changeScreen(19, 2);
                            continue;
                        case -2:
                        case KEY_NUM8:
                            // Down moves the highlight with wrap-around: from entry 3 of four back
                            // to 0. The type 19 scroll step runs even when input is locked, which
                            // is how the text pages scroll.
                            if (!this.inputLocked) {
                                if (this.selectedIndex < this.menuCount - 1) {
                                    this.selectedIndex++;
                                } else {
                                    this.selectedIndex = 0;
                                }
                            }
                            changeScreen(19, 1);
                            continue;
                        case -1:
                        case KEY_NUM2:
                            if (!this.inputLocked) {
                                if (this.selectedIndex > 0) {
                                    this.selectedIndex--;
                                } else {
                                    this.selectedIndex = this.menuCount - 1;
                                }
                            }
                            changeScreen(19, 0);
                            continue;
                        default:
                            continue;
                    }
                }
                break;
            }
            case 2:
                // Until splashUntil passes, the handler only waits, so each splash stays up for
                // its full time.
                if (System.currentTimeMillis() < this.splashUntil) {
                    // The first tick of the first splash loads the assets once; menuBackground
                    // being non-null marks them as loaded.
                    if (param == 1 && this.menuBackground == null) {
                        loadAssets();
                        return;
                    }
                    break;
                }
                switch (param) {
                    case 1:
                        if (this.menuBackground == null) {
                            loadAssets();
                        }
                        // Second splash: the image slot in slotsA stays and only its image
                        // changes, while the handler entry becomes (2, 2) with a fresh 3300 ms
                        // wait.
                        this.splashImage = ResourceLoader.loadImage("bb_title-w");
                        this.splashUntil = System.currentTimeMillis() + 3300L;
                        clearSlots(this.slotsB);
                        this.redrawPending = true;
                        addSlot(this.slotsB, 2, 2);
                        break;
                    case 2:
                        // After the second splash, all drawing slots are cleared before the first
                        // menu is built.
                        this.splashImage = null;
                        clearSlots(this.slotsA);
                        this.splashUntil = System.currentTimeMillis() + 2300L;
                        clearSlots(this.slotsB);
                        this.redrawPending = true;
                        // With no saved language, the device locale decides. A match from
                        // selectLocale gives result + 1 and the main menu. A negative result is -1
                        // - index in menu mode, or -1 for no match.
                        if (this.languageIndex == 0) {
                            int result;
                            if ((result = selectLocale(new String[]{"en", "fr-fr", "it", "de", "es-es"})) >= 0) {
                                this.languageIndex = result + 1;
                                loadLanguage(this.languageIndex);
                                changeScreen(1, 1);
                                break;
                            }
                            // -1 - result + 1 turns -3 into 3 and -1 into 1, so index 0 and no
                            // match both land on language 1. The language menu then opens with
                            // that entry highlighted.
                            this.languageIndex = -1 - result + 1;
                            loadLanguage(this.languageIndex);
                            changeScreen(1, 53);
                            break;
                        }
                        changeScreen(1, 1);
                        break;
                    default:
                        break;
                }
                return;
            case 24:
                System.out.println(" CT_GAME + 24");
                // The game only advances when no resume is pending and the canvas is neither
                // paused nor hidden; queued keys reach processKey before update runs.
                if (!this.needsResume && !this.paused) {
                    if (this.hidden) {
                        return;
                    }
                    while (this.keyReadIndex != this.keyWriteIndex) {
                        System.out.println(" while (readKeys!=writeKeys) {");
                        int key = this.keyQueue[this.keyReadIndex];
                        this.keyReadIndex = this.keyReadIndex + 1 & 3;
                        this.game.processKey(key);
                    }
                    this.game.update();
                    return;
                }
                break;
            case 100:
                // Score table input: the soft keys work as in menus, and up or down switch between
                // the two tables.
                while (this.keyReadIndex != this.keyWriteIndex) {
                    int key = this.keyQueue[this.keyReadIndex];
                    this.keyReadIndex = this.keyReadIndex + 1 & 3;
                    switch (key) {
                        case -1000:
                        case -6:
                            if (this.primaryAction != -1) {
                                changeScreen(this.primaryAction >> 16, (short) (this.primaryAction & 0xFFFF));
                            }
                            continue;
                        case -7:
                            if (this.secondaryAction != -1) {
                                changeScreen(this.secondaryAction >> 16, (short) (this.secondaryAction & 0xFFFF));
                            }
                            continue;
                        case -2:
                        case -1:
                        case KEY_NUM2:
                        case KEY_NUM8: {
                            // Toggle: with (11, 0) showing, replaceSlot returns 0, so the table
                            // becomes (11, 1) and the title becomes strings[18]. With (11, 1)
                            // showing, it returns 1, so the table goes back to 0 and the title
                            // becomes strings[17].
                            int old = replaceSlot(this.slotsA, 11, 0);
                            if (old == 0) {
                                replaceSlot(this.slotsA, 11, 1);
                                replaceSlot(this.slotsA, 13, 18);
                                continue;
                            }
                            replaceSlot(this.slotsA, 11, 0);
                            replaceSlot(this.slotsA, 13, 17);
                            continue;
                        }
                        default:
                            continue;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 1 rebuilds both slot lists for the screen-1 page named by action. The other types act
     * on the current page, such as going back, saving, toggling or starting play, and most of them
     * end by opening a page through type 1.
     */
    final void changeScreen(int screen, int action) {
        switch (screen) {
            case 1:
                // Every page starts from an empty key queue, a background slot and a menu handler
                // (1, action), so keys pressed on the old page don't reach the new one.
                clearKeys();
                clearSlots(this.slotsA);
                addSlot(this.slotsA, 1, 0);
                clearSlots(this.slotsB);
                this.redrawPending = true;
                this.inputLocked = false;
                this.menuCount = 0;
                this.selectedIndex = -1;
                addSlot(this.slotsB, 1, action);
                // Clearing resumeFlag here lets the menu music start again on the first page after
                // a resume.
                this.resumeFlag = false;
                switch (action) {
                    // Main menu, the root of the back path: depth 0 holds 1. The header key opens
                    // quit page 10, and the footer key fires the highlighted entry.
                    case 1:
                        addMenuItem(strings[9], 1, 7);
                        addMenuItem(strings[10], 1, 11);
                        addMenuItem(strings[11], 1, 19);
                        addMenuItem(strings[84], 1, 48);
                        // The product entry only appears when adMode is not 0.
                        if (this.adMode != 0) {
                            addMenuItem(strings[12], 1, 5);
                        }
                        addMenuItem(strings[13], 1, 23);
                        this.selectedIndex = 0;
                        setPromptAndAction(strings[14], packSlot(1, 10), strings[7], packSlot(2, 0));
                        this.stateDepth = 0;
                        this.stateStack[this.stateDepth] = 1;
                        addSlot(this.slotsA, 3, 2);
                        addSlot(this.slotsA, 13, 15);
                        // Track 0 only restarts when it is not already the track playing.
                        if (!this.soundPlayer.isPlaying() || this.soundPlayer.currentTrack != 0) {
                            playSound(0);
                        }
                        this.selectedProduct = 0;
                        break;
                    // Product page for selectedProduct. Its entries depend on adMode and on which
                    // URIs that product has.
                    case 5:
                        this.menuCount = 0;
                        if (this.adMode != 4) {
                            // The buy entry needs adMode other than 1 and a non-empty buy URI. The
                            // category entry needs a non-empty category URI in mode 2 and is
                            // always added in modes 1 and 3.
                            if (this.adMode != 1 && this.buyUris[this.selectedProduct] != null && this.buyUris[this.selectedProduct].length() > 0) {
                                addMenuItem(strings[94], 1, 51);
                            }
                            if (this.adMode == 2) {
                                if (this.categoryUris[this.selectedProduct] != null && this.categoryUris[this.selectedProduct].length() > 0) {
                                    addMenuItem(strings[12], 1, 52);
                                }
                            } else {
                                addMenuItem(strings[12], 1, 52);
                            }
                        }
                        this.selectedIndex = 0;
                        if (this.menuCount > 0) {
                            setPromptAndAction(strings[3], packSlot(25, 0), strings[7], packSlot(2, 0));
                        } else {
                            setPromptAndAction(strings[3], packSlot(25, 0), null, -1);
                        }
                        // With no entries the page is input-locked and has no footer; only the
                        // header key, which goes back, still works.
                        this.inputLocked = (this.menuCount == 0);
                        addSlot(this.slotsA, 15, 12);
                        addSlot(this.slotsA, 13, -93);
                        // Pushed only once, so cycling products or coming back from pages 51 and
                        // 52 doesn't grow the stack.
                        if (this.stateStack[this.stateDepth] != 5) {
                            this.stateStack[++this.stateDepth] = 5;
                        }
                        break;
                    // Both entries are type 10 with parameter 0; type 10 reads the mode from
                    // selectedIndex instead.
                    case 7:
                        addMenuItem(strings[17], 10, 0);
                        addMenuItem(strings[18], 10, 0);
                        this.selectedIndex = 0;
                        setPromptAndAction(strings[3], packSlot(3, 0), strings[9], packSlot(10, 0));
                        // The mode and help menus always sit directly above the root, so depth is
                        // set to 1 rather than pushed.
                        this.stateDepth = 1;
                        this.stateStack[this.stateDepth] = 7;
                        addSlot(this.slotsA, 3, 1);
                        addSlot(this.slotsA, 13, 22);
                        break;
                    // Quit popup: the header goes back, and the footer, type 4, ends the
                    // application.
                    case 10:
                        setPromptAndAction(strings[2], packSlot(3, 0), strings[1], packSlot(4, 0));
                        this.stateDepth++;
                        this.stateStack[this.stateDepth] = 10;
                        this.popupLines = ResourceLoader.wrapText(strings[0], 340, 100, this.mainFont)[0];
                        addSlot(this.slotsA, 10, 0);
                        this.inputLocked = true;
                        break;
                    // Settings page. The toggle labels are built from the current flags, type 14
                    // rewrites the highlighted label when a flag flips, and the header saves
                    // through type 8 before going back.
                    case 11:
                        addMenuItem(strings[20], 1, 18);
                        addMenuItem(new StringBuffer().append(strings[26]).append(this.soundOn ? strings[4] : strings[5]).toString(), 14, 39);
                        addMenuItem(new StringBuffer().append(strings[25]).append(this.tutorialOn ? strings[4] : strings[5]).toString(), 14, 41);
                        this.selectedIndex = 0;
                        setPromptAndAction(strings[3], packSlot(8, 0), strings[7], packSlot(2, 0));
                        if (this.stateStack[this.stateDepth] != 11) {
                            this.stateStack[++this.stateDepth] = 11;
                        }
                        addSlot(this.slotsA, 3, 3);
                        addSlot(this.slotsA, 13, 10);
                        break;
                    // Reset popup: the footer, type 9, wipes the scores, counters and both saves.
                    case 18:
                        setPromptAndAction(strings[2], packSlot(3, 0), strings[1], packSlot(9, 0));
                        this.stateStack[++this.stateDepth] = 18;
                        this.popupLines = ResourceLoader.wrapText(strings[31], 340, 100, this.mainFont)[0];
                        addSlot(this.slotsA, 10, 0);
                        this.inputLocked = true;
                        break;
                    // Mode choice for the help pages. Entries open pages 36 and 37 directly, and
                    // the footer does the same through type 11.
                    case 19:
                        addMenuItem(strings[17], 1, 36);
                        addMenuItem(strings[18], 1, 37);
                        this.selectedIndex = 0;
                        setPromptAndAction(strings[3], packSlot(3, 0), strings[7], packSlot(11, 0));
                        this.stateDepth = 1;
                        this.stateStack[this.stateDepth] = 19;
                        addSlot(this.slotsA, 3, 0);
                        addSlot(this.slotsA, 13, 21);
                        break;
                    // About page: a scrolling text page starting at listScroll 70, with only the
                    // back key active.
                    case 23:
                        setPromptAndAction(strings[3], packSlot(3, 0), null, -1);
                        this.stateStack[++this.stateDepth] = 23;
                        addSlot(this.slotsA, 12, 0);
                        addSlot(this.slotsA, 13, 13);
                        this.listScroll = 70;
                        this.inputLocked = true;
                        this.canScrollUp = false;
                        this.canScrollDown = true;
                        break;
                    // Results page. A score strictly above the mode's fifth place leads on to name
                    // entry 47; any other score leads to table 45 or 46. With a fifth place of
                    // 5000, a score of 5000 goes straight to the table.
                    case 25: {
                        int confirmAction;
                        if (game.getMode() == 0) {
                            if (scoreValues[4] < game.score) {
                                confirmAction = packSlot(1, 47);
                            } else {
                                confirmAction = packSlot(1, 45);
                            }
                        } else if (scoreValues2[4] < game.score) {
                            confirmAction = packSlot(1, 47);
                        } else {
                            confirmAction = packSlot(1, 46);
                        }
                        setPromptAndAction(null, -1, strings[63], confirmAction);
                        // Results become the new root of the back path, so going back from here
                        // can't return into the finished game.
                        this.stateDepth = 0;
                        this.stateStack[this.stateDepth] = 25;
                        addSlot(this.slotsA, 8, 0);
                        // Sound 10 plays when any record flag is set, otherwise sound 6. The
                        // finished mode's save is cleared, and the settings, which hold the best
                        // values, are saved.
                        playSound(game.recordFlags != 0 ? 10 : 6);
                        clearSave(game.getMode());
                        saveSettings();
                        this.inputLocked = true;
                        break;
                    }
                    // Pause menu, the root during play. Its first entry and its header key resume
                    // the game through type 12; its last entry asks before leaving.
                    case 26:
                        addMenuItem(strings[23], 12, 0);
                        addMenuItem(strings[11], 1, 19);
                        addMenuItem(strings[10], 1, 11);
                        addMenuItem(strings[24], 1, 35);
                        this.selectedIndex = 0;
                        setPromptAndAction(strings[3], packSlot(12, 0), strings[7], packSlot(2, 0));
                        this.stateDepth = 0;
                        this.stateStack[this.stateDepth] = 26;
                        addSlot(this.slotsA, 3, 0);
                        addSlot(this.slotsA, 13, 61);
                        break;
                    // Leave popup: the footer, type 15, finalizes and auto-saves the game, then
                    // opens the main menu.
                    case 35:
                        setPromptAndAction(strings[2], packSlot(3, 0), strings[1], packSlot(15, 0));
                        this.stateStack[++this.stateDepth] = 35;
                        this.popupLines = ResourceLoader.wrapText(strings[32], 340, 100, this.mainFont)[0];
                        addSlot(this.slotsA, 10, 0);
                        this.inputLocked = true;
                        break;
                    // Help pages 36 and 37 draw screen 12 with parameters 1 and 2, which
                    // changeScreen type 19 scrolls against scrollMinHelp0 and scrollMinHelp1.
                    case 36:
                        setPromptAndAction(strings[3], packSlot(3, 0), null, -1);
                        this.stateDepth++;
                        this.stateStack[this.stateDepth] = 36;
                        addSlot(this.slotsA, 12, 1);
                        addSlot(this.slotsA, 13, 17);
                        this.listScroll = 70;
                        this.inputLocked = true;
                        this.canScrollUp = false;
                        this.canScrollDown = true;
                        break;
                    case 37:
                        setPromptAndAction(strings[3], packSlot(3, 0), null, -1);
                        this.stateDepth++;
                        this.stateStack[this.stateDepth] = 37;
                        addSlot(this.slotsA, 12, 2);
                        addSlot(this.slotsA, 13, 18);
                        this.listScroll = 70;
                        this.inputLocked = true;
                        this.canScrollUp = false;
                        this.canScrollDown = true;
                        break;
                    // Continue-or-new page for chosenMode. Entry 1 resumes the saved game (type
                    // 16); entry 2 asks first (page 50) before the save is overwritten.
                    case 44:
                        addMenuItem(strings[87], 16, 0);
                        addMenuItem(strings[88], 1, 50);
                        this.selectedIndex = 0;
                        setPromptAndAction(strings[3], packSlot(3, 0), strings[7], packSlot(2, 0));
                        if (this.stateStack[this.stateDepth] != 44) {
                            this.stateStack[++this.stateDepth] = 44;
                        }
                        addSlot(this.slotsA, 3, 0);
                        // The title string follows chosenMode: 17 for mode 0, 18 otherwise.
                        addSlot(this.slotsA, 13, this.chosenMode == 0 ? 17 : 18);
                        break;
                    // Score table for mode 0; page 46 below does the same for mode 1.
                    case 45:
                        // Opened from the main menu, the table is pushed and the menu handler is
                        // swapped for handler 100, so up and down switch tables.
                        if (this.stateStack[this.stateDepth] == 1) {
                            setPromptAndAction(strings[3], packSlot(3, 0), null, -1);
                            this.stateDepth++;
                            this.scoresAfterGame = false;
                            removeSlot(this.slotsB, 1);
                            addSlot(this.slotsB, 100, 0);
                        } else {
                            // After a game the table becomes the root instead, with only a footer
                            // that leads to the main menu.
                            setPromptAndAction(null, -1, strings[63], packSlot(1, 1));
                            this.stateDepth = 0;
                            this.scoresAfterGame = true;
                        }
                        this.stateStack[this.stateDepth] = 45;
                        addSlot(this.slotsA, 11, 0);
                        addSlot(this.slotsA, 13, 17);
                        this.nameEntry.setActive(false);
                        this.nameEntry.clear();
                        this.inputLocked = true;
                        break;
                    case 46:
                        if (this.stateStack[this.stateDepth] == 1) {
                            setPromptAndAction(strings[3], packSlot(3, 0), null, -1);
                            this.stateDepth++;
                            this.scoresAfterGame = false;
                            removeSlot(this.slotsB, 1);
                            addSlot(this.slotsB, 100, 0);
                        } else {
                            setPromptAndAction(null, -1, strings[63], packSlot(1, 1));
                            this.stateDepth = 0;
                            this.scoresAfterGame = true;
                        }
                        this.stateStack[this.stateDepth] = 46;
                        addSlot(this.slotsA, 11, 1);
                        addSlot(this.slotsA, 13, 18);
                        this.nameEntry.setActive(false);
                        this.nameEntry.clear();
                        this.inputLocked = true;
                        break;
                    // Name entry. The header deletes a character (type 26), and the footer submits
                    // through type 18, carrying the table to open: 45 for mode 0, 46 otherwise.
                    case 47: {
                        int confirmAction = this.game.getMode() == 0 ? 45 : 46;
                        setPromptAndAction(strings[120], packSlot(26, 47), strings[63], packSlot(18, confirmAction));
                        this.stateDepth = 0;
                        this.stateStack[this.stateDepth] = 47;
                        addSlot(this.slotsA, 9, 0);
                        this.nameEntry.setActive(true);
                        this.nameEntry.font = this.mainFont;
                        this.nameEntry.clear();
                        this.inputLocked = true;
                        break;
                    }
                    // Main menu's scores entry: opens the mode 0 table, which handler 100 can
                    // switch to mode 1.
                    case 48:
                        changeScreen(1, 45);
                        break;
                    // Empty-name popup; its footer goes back to name entry 47.
                    case 49:
                        setPromptAndAction(null, -1, strings[63], packSlot(1, 47));
                        this.stateDepth = 0;
                        this.stateStack[this.stateDepth] = 49;
                        this.popupLines = ResourceLoader.wrapText(strings[33], 340, 100, this.mainFont)[0];
                        addSlot(this.slotsA, 10, 0);
                        this.inputLocked = true;
                        break;
                    // Confirm popup for a new game over an existing save; the footer, type 17,
                    // clears the save and starts.
                    case 50:
                        setPromptAndAction(strings[3], packSlot(3, 0), strings[9], packSlot(17, 0));
                        this.stateStack[++this.stateDepth] = 50;
                        this.popupLines = ResourceLoader.wrapText(strings[34], 340, 100, this.mainFont)[0];
                        addSlot(this.slotsA, 10, 0);
                        addSlot(this.slotsA, 13, this.chosenMode == 0 ? 17 : 18);
                        this.inputLocked = true;
                        break;
                    // Buy confirm page. Its first entry, type 22, hands the buy URI to the
                    // platform.
                    case 51:
                        addMenuItem(strings[1], 22, 0);
                        addMenuItem(strings[2], 3, 0);
                        setPromptAndAction(strings[3], packSlot(3, 0), strings[7], packSlot(2, 0));
                        this.selectedIndex = 0;
                        addSlot(this.slotsA, 15, 13);
                        addSlot(this.slotsA, 13, -93);
                        this.stateDepth++;
                        this.stateStack[this.stateDepth] = 51;
                        break;
                    // Category page. With a URI outside mode 1 it offers type 21; otherwise it
                    // only shows text, with input locked.
                    case 52:
                        if (this.adMode != 1 && this.categoryUris[this.selectedProduct] != null && this.categoryUris[this.selectedProduct].length() > 0) {
                            addMenuItem(strings[1], 21, 0);
                            addMenuItem(strings[2], 3, 0);
                            setPromptAndAction(strings[3], packSlot(3, 0), strings[7], packSlot(2, 0));
                            this.selectedIndex = 0;
                            addSlot(this.slotsA, 15, 13);
                        } else {
                            setPromptAndAction(strings[3], packSlot(3, 0), null, -1);
                            this.selectedIndex = -1;
                            this.inputLocked = true;
                            addSlot(this.slotsA, 15, 14);
                        }
                        addSlot(this.slotsA, 13, -93);
                        this.stateStack[++this.stateDepth] = 52;
                        break;
                    // Language menu. Each entry is type 23 with a language number from 1 to 5.
                    case 53:
                        addMenuItem(strings[114], 23, 1);
                        addMenuItem(strings[115], 23, 2);
                        addMenuItem(strings[116], 23, 3);
                        addMenuItem(strings[117], 23, 4);
                        addMenuItem(strings[118], 23, 5);
                        // The current language is highlighted, and anything outside 1 to 5
                        // highlights entry 0.
                        this.selectedIndex = this.languageIndex - 1;
                        if (this.selectedIndex < 0 || this.selectedIndex >= 5) {
                            this.selectedIndex = 0;
                        }
                        if (this.stateStack[this.stateDepth] != 53) {
                            this.stateStack[++this.stateDepth] = 53;
                        }
                        // At depth 1 or less, which is the first-run path from the splash, there
                        // is no header back key.
                        if (this.stateDepth > 1) {
                            setPromptAndAction(strings[3], packSlot(3, 0), strings[7], packSlot(2, 0));
                        } else {
                            setPromptAndAction(null, -1, strings[7], packSlot(2, 0));
                        }
                        addSlot(this.slotsA, 3, 0);
                        addSlot(this.slotsA, 13, 113);
                        break;
                    default:
                        break;
                }
                // Added last, so it fills the last used entry and the soft-key labels paint over
                // the rest of the page.
                addSlot(this.slotsA, 7, 3);
                return;
            case 2:
                // Fires the highlighted entry's target. It is the footer target on most menus, so
                // the footer key and select do the same thing.
                changeScreen(this.menuActions[this.selectedIndex] >> 16, (short) (this.menuActions[this.selectedIndex] & 0xFFFF));
                return;
            // Back: main menu at depth 0, then settings pushes 11 at depth 1. Back drops the depth
            // to 0 and reopens action 1, the main menu.
            case 3:
            case 25:
                this.inputLocked = true;
                this.selectedIndex = -1;
                this.stateDepth--;
                changeScreen(1, this.stateStack[this.stateDepth]);
                return;
            // Quit: sound is released and run's loop ends on its next check.
            case 4:
                this.soundPlayer.release();
                this.quitRequested = true;
                return;
            // Opens the screen-1 page given by action with input locked and the selection cleared.
            case 5:
                this.inputLocked = true;
                this.selectedIndex = -1;
                changeScreen(1, action);
                return;
            // Settings back key: both the settings record and the score record are saved before
            // popping.
            case 8:
                this.inputLocked = true;
                this.selectedIndex = -1;
                saveSettings();
                saveScores();
                this.stateDepth--;
                changeScreen(1, this.stateStack[this.stateDepth]);
                return;
            // Full reset: counters and score tables go back to their defaults, both saved games
            // are cleared and everything is written before popping.
            case 9:
                this.inputLocked = true;
                this.selectedIndex = -1;
                resetCounters();
                initScoreTables();
                clearSave((byte) 0);
                clearSave((byte) 1);
                saveSettings();
                saveScores();
                this.stateDepth--;
                changeScreen(1, this.stateStack[this.stateDepth]);
                return;
            case 10:
                this.inputLocked = true;
                // selectedIndex is the game mode chosen. If that mode has a save, the continue/new
                // menu (44) opens; otherwise a new game starts at once. chosenMode keeps the
                // mode for that menu.
                if (!this.hasSave1 && !this.hasSave0) {
                    resetGame((byte) this.selectedIndex, false);
                    return;
                }
                this.chosenMode = (byte) this.selectedIndex;
                if (this.selectedIndex == 0) {
                    if (this.hasSave0) {
                        changeScreen(1, 44);
                    } else {
                        resetGame((byte) this.selectedIndex, false);
                    }
                }
                if (this.selectedIndex == 1) {
                    if (this.hasSave1) {
                        changeScreen(1, 44);
                        return;
                    }
                    resetGame((byte) this.selectedIndex, false);
                    return;
                }
                break;
            // Footer of the help mode menu: opens help page 36 or 37 according to the highlighted
            // entry.
            case 11:
                this.inputLocked = true;
                changeScreen(1, this.selectedIndex == 0 ? 36 : 37);
                return;
            // Resume from the pause menu.
            case 12:
                this.inputLocked = true;
                this.selectedIndex = -1;
                returnToGame();
                return;
            case 13:
                return;
            // Toggles rewrite menuLabels[selectedIndex], so the toggled entry must be the
            // highlighted one.
            case 14:
                switch (action) {
                    case 39:
                        if (this.soundOn) {
                            this.menuLabels[this.selectedIndex] = new StringBuffer().append(strings[26]).append(strings[5]).toString();
                            this.soundOn = false;
                            this.soundPlayer.stop();
                            break;
                        }
                        this.menuLabels[this.selectedIndex] = new StringBuffer().append(strings[26]).append(strings[4]).toString();
                        this.soundOn = true;
                        playSound(1);
                        break;
                    case 40:
                        if (this.musicOn) {
                            this.menuLabels[this.selectedIndex] = new StringBuffer().append(strings[27]).append(strings[5]).toString();
                            this.musicOn = false;
                            break;
                        }
                        this.menuLabels[this.selectedIndex] = new StringBuffer().append(strings[27]).append(strings[4]).toString();
                        this.musicOn = true;
                        break;
                    case 41:
                        if (this.tutorialOn) {
                            this.menuLabels[this.selectedIndex] = new StringBuffer().append(strings[25]).append(strings[5]).toString();
                            this.tutorialOn = false;
                            break;
                        }
                        this.menuLabels[this.selectedIndex] = new StringBuffer().append(strings[25]).append(strings[4]).toString();
                        this.tutorialOn = true;
                        // Turning tutorials back on marks them due again for both modes.
                        BlockGame.tutorialDue0 = true;
                        BlockGame.tutorialDue1 = true;
                        break;
                    default:
                        break;
                }
                return;
            // Leaving a game from the pause menu: the score is finalized and the game auto-saved
            // before the main menu opens.
            case 15:
                this.inputLocked = true;
                this.game.finalizeScore();
                saveGame(true);
                changeScreen(1, 1);
                return;
            // Continue: restarts play in chosenMode and loads its saved record over the fresh
            // start state.
            case 16:
                this.inputLocked = true;
                this.selectedIndex = -1;
                resetGame(this.chosenMode, true);
                return;
            // New game over a save: the mode's record is cleared before play starts.
            case 17:
                this.inputLocked = true;
                clearSave(this.chosenMode);
                resetGame(this.chosenMode, false);
                return;
            // Submitting a name: a non-empty name is inserted into the table and the table page in
            // action opens; an empty name opens popup 49.
            case 18: {
                String text;
                if ((text = this.nameEntry.getText()).length() > 0) {
                    recordScore(text);
                    changeScreen(1, action);
                    return;
                }
                changeScreen(1, 49);
                return;
            }
            // Left, right, up and down. What happens depends on the current page: product pages
            // cycle products, and text pages scroll.
            case 19:
                // Left and right wrap through the products; from 0, left goes to productCount - 1.
                // The entries are then rebuilt with the same rules as page 5.
                if (this.stateStack[this.stateDepth] == 5) {
                    if (action == 2) {
                        this.selectedProduct--;
                        if (this.selectedProduct < 0) {
                            this.selectedProduct = this.productCount - 1;
                        }
                    }
                    if (action == 3) {
                        this.selectedProduct++;
                        if (this.selectedProduct >= this.productCount) {
                            this.selectedProduct = 0;
                        }
                    }
                    this.menuCount = 0;
                    if (this.adMode != 4) {
                        if (this.adMode != 1 && this.buyUris[this.selectedProduct] != null && this.buyUris[this.selectedProduct].length() > 0) {
                            addMenuItem(strings[94], 1, 51);
                        }
                        if (this.adMode == 2) {
                            if (this.categoryUris[this.selectedProduct] != null && this.categoryUris[this.selectedProduct].length() > 0) {
                                addMenuItem(strings[12], 1, 52);
                            }
                        } else {
                            addMenuItem(strings[12], 1, 52);
                        }
                        // On the special-cased code's page the highlight goes to entry 1, or to
                        // entry 0 in mode 1; a page with a single entry always highlights entry 0.
                        if (this.productCodes[this.selectedProduct].equals("LOG")) {
                            if (this.adMode != 1) {
                                this.selectedIndex = 1;
                            } else {
                                this.selectedIndex = 0;
                            }
                        }
                        if (this.menuCount == 1) {
                            this.selectedIndex = 0;
                        }
                    } else {
                        this.selectedIndex = 0;
                    }
                    // With no entries the footer label and target are removed and input is locked,
                    // just as page 5 sets them.
                    setFooterText(this.menuCount > 0 ? strings[7] : null);
                    this.secondaryAction = this.menuCount > 0 ? packSlot(2, 0) : -1;
                    this.inputLocked = (this.menuCount == 0);
                }
                // Up adds 12 up to a cap of 70, and down subtracts 12 down to the page minimum;
                // the arrow flags follow the clamped value. From 70, one down step gives 58 with
                // both arrows shown, unless 58 is already the minimum.
                if (this.stateStack[this.stateDepth] == 36) {
                    if (action == 0) {
                        this.listScroll += 12;
                        if (this.listScroll > 70) {
                            this.listScroll = 70;
                        }
                    }
                    if (action == 1) {
                        this.listScroll -= 12;
                        if (this.listScroll < this.scrollMinHelp0) {
                            this.listScroll = this.scrollMinHelp0;
                        }
                    }
                    if (this.listScroll >= 70) {
                        this.canScrollUp = false;
                    } else {
                        this.canScrollUp = true;
                    }
                    if (this.listScroll <= this.scrollMinHelp0) {
                        this.canScrollDown = false;
                    } else {
                        this.canScrollDown = true;
                    }
                }
                if (this.stateStack[this.stateDepth] == 37) {
                    if (action == 0) {
                        this.listScroll += 12;
                        if (this.listScroll > 70) {
                            this.listScroll = 70;
                        }
                    }
                    if (action == 1) {
                        this.listScroll -= 12;
                        if (this.listScroll < this.scrollMinHelp1) {
                            this.listScroll = this.scrollMinHelp1;
                        }
                    }
                    if (this.listScroll >= 70) {
                        this.canScrollUp = false;
                    } else {
                        this.canScrollUp = true;
                    }
                    if (this.listScroll <= this.scrollMinHelp1) {
                        this.canScrollDown = false;
                    } else {
                        this.canScrollDown = true;
                    }
                }
                // The about page scrolls the same way against scrollMinAbout.
                if (this.stateStack[this.stateDepth] == 23) {
                    if (action == 0) {
                        this.listScroll += 12;
                        if (this.listScroll > 70) {
                            this.listScroll = 70;
                        }
                    }
                    if (action == 1) {
                        this.listScroll -= 12;
                        if (this.listScroll < this.scrollMinAbout) {
                            this.listScroll = this.scrollMinAbout;
                        }
                    }
                    if (this.listScroll >= 70) {
                        this.canScrollUp = false;
                    } else {
                        this.canScrollUp = true;
                    }
                    if (this.listScroll <= this.scrollMinAbout) {
                        this.canScrollDown = false;
                        return;
                    }
                    this.canScrollDown = true;
                    return;
                }
                break;
            // Opens the score table for the highlighted mode: 45 for entry 0, 46 otherwise.
            case 20:
                this.inputLocked = true;
                changeScreen(1, this.selectedIndex == 0 ? 45 : 46);
                return;
            // Types 21 and 22 stop the sound and pass the product's category or buy URI to the
            // platform. A failed request is ignored, and the application quits either way.
            case 21:
                this.soundPlayer.stop();
                try {
                    MIDletBasic.midlet.platformRequest(this.categoryUris[this.selectedProduct]);
                } catch (Exception e) {
                }
                this.quitRequested = true;
                return;
            case 22:
                this.soundPlayer.stop();
                try {
                    MIDletBasic.midlet.platformRequest(this.buyUris[this.selectedProduct]);
                } catch (Exception e) {
                }
                this.quitRequested = true;
                return;
            // Sets and loads the language and saves it. On the first-run path (depth 1 or less)
            // the main menu opens; deeper in the back path, type 8 saves both records and goes
            // back.
            case 23:
                this.languageIndex = action;
                loadLanguage(action);
                saveSettings();
                if (this.stateDepth <= 1) {
                    changeScreen(1, 1);
                    return;
                }
                changeScreen(8, 0);
                return;
            case 24:
                return;
            // Header key of name entry: deletes one character and leaves the page as it is.
            case 26:
                this.nameEntry.backspace();
                break;
            default:
                break;
        }
    }

    /**
     * Loads fonts first, then opens or creates the record store, then loads the language, sound,
     * images and product setup. The order matters: loadLanguage wraps text with mainFont and
     * smallFontAlt, and it needs languageIndex from the settings record.
     */
    final void loadAssets() {
        this.smallFont.load("font8x8_w", 0, null, null);
        // Each array pair is passed to load together and has matching lengths; their values are
        // given as they stand.
        this.mainFont.load("font8x8_w", 0, new int[]{5242960, 15837946, 14054259, 16430003, 9306369, 14942979, 14427172},
                new int[]{0, 16777215, 14054259, 16430003, 9306369, 14942979, 14427172});
        this.smallFont.setCharMap(" [\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df");
        this.mainFont.setCharMap(" [\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df");
        this.smallFontAlt.load("font7x7_w", 0, null, null);
        this.largeFont.load("font9x16-w", 0, new int[]{5242960, 15837946}, new int[]{0, 16777215});
        this.smallFontAlt.setCharMap(" Z\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df");
        this.largeFont.setCharMap(" Z\u00a1\u00a1tt\u00a9\u00a9\u00ae\u00ae\u00bf\u00df");
        try {
            // Creating the store on first open gives a new store whose records are numbered from
            // 1, so the four placeholders become records 1 to 4.
            RecordStore rs = RecordStore.openRecordStore("bb_save_game5", true);
            int count = rs.getNumRecords();
            if (count < 4) {
                // Record 1: settings, 2 and 3: saved games, 4: high scores.
                rs.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                rs.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                rs.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                rs.addRecord(new byte[]{0, 0, 0, 0}, 0, 4);
                // The store is closed before saving. Saving only works now that the four records
                // exist, because writeRecord only writes into a store holding exactly four
                // records.
                rs.closeRecordStore();
                saveSettings();
                initScoreTables();
                saveScores();
            } else {
                // A saved game is present when its record is longer than the 4-byte placeholder.
                // Record 2 belongs to mode 0 (hasSave0) and record 3 to mode 1 (hasSave1).
                if (rs.getRecordSize(2) > 4) {
                    this.hasSave0 = true;
                }
                if (rs.getRecordSize(3) > 4) {
                    this.hasSave1 = true;
                }
                rs.closeRecordStore();
                loadSettings();
                loadScores();
            }
        } catch (Exception e) {
        }
        // Runs after loadSettings, so a saved language is used. Any record-store error above is
        // swallowed, and the field defaults stay.
        loadLanguage(this.languageIndex);
        // Sound is set up before the first menu can ask for track 0.
        this.soundPlayer.init();
        this.menuBackground = ResourceLoader.loadImage("menubg");
        this.bottomBar = ResourceLoader.loadImage("botbar");
        this.topBar = ResourceLoader.loadImage("menutopbar");
        this.tutorialBackground = ResourceLoader.loadImage("hud_bg_tut");
        this.loadBar = ResourceLoader.loadImage("load_bar");
        this.detailBackground = ResourceLoader.loadImage("bd");
        this.loadingBackground = ResourceLoader.loadImage("hud_bg_load");
        this.itemStrip.load("itembg", 3, 2);
        this.arrowStrip.load("arrows", 1, 2);
        this.arrowStrip1.load("arrows_1", 2, 1);
        this.ebBackground = ResourceLoader.loadImage("eb_bg");
        // Product setup runs last; until then adMode is 0 and the product entry stays off the main
        // menu.
        initAdConfig();
    }

    /**
     * Adds after the last entry in use. The arrays hold eight entries, and each page resets
     * menuCount through changeScreen type 1 before adding.
     */
    final void addMenuItem(String label, int type, int param) {
        this.menuLabels[this.menuCount] = label;
        this.menuActions[this.menuCount] = type << 16 | (param & 0xFFFF);
        this.menuCount++;
    }

    /**
     * Called when a game ends (results page 25) and when play should pause (pause page 26); both
     * go through the full screen-1 rebuild.
     */
    public final void showResults() {
        changeScreen(1, 25);
    }

    public final void showPauseMenu() {
        changeScreen(1, 26);
    }

    /**
     * Drops every menu slot and puts back the game view (6, 0) and the tick handler (24, 0); the
     * game object keeps its state and is told to resume.
     */
    private void returnToGame() {
        setPromptAndAction(null, -1, null, -1);
        clearKeys();
        clearSlots(this.slotsA);
        clearSlots(this.slotsB);
        this.redrawPending = true;
        this.menuCount = 0;
        this.selectedIndex = 0;
        this.game.resume();
        addSlot(this.slotsA, 6, 0);
        addSlot(this.slotsB, 24, 0);
    }

    /**
     * chosenMode is cleared so later menus don't act on a save slot chosen earlier. The saved
     * state is loaded after game.start, so it overwrites the fresh start state.
     */
    public final void resetGame(byte mode, boolean loadSaved) {
        this.chosenMode = -1;
        setPromptAndAction(null, -1, null, -1);
        clearKeys();
        clearSlots(this.slotsA);
        clearSlots(this.slotsB);
        this.redrawPending = true;
        this.menuCount = 0;
        this.selectedIndex = 0;
        this.game.start(mode, loadSaved);
        if (loadSaved) {
            loadGame(mode);
        }
        addSlot(this.slotsA, 6, 0);
        addSlot(this.slotsB, 24, 0);
        // Menu music stops when play begins.
        this.soundPlayer.stop();
    }

    public BlockCanvas() {
        // false keeps key events on, so keyPressed and keyReleased still fire.
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Record 1 layout: three booleans, the language byte, seven best-value ints, two tutorial page
     * bytes and two hint booleans. loadSettings reads the same order.
     */
    public final void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(this.soundOn);
            dos.writeBoolean(this.musicOn);
            dos.writeBoolean(this.tutorialOn);
            dos.writeByte(this.languageIndex);
            dos.writeInt(this.bestScore0);
            dos.writeInt(this.bestLevel0);
            dos.writeInt(this.bestClear0);
            dos.writeInt(this.mostClears0);
            dos.writeInt(this.bestScore1);
            dos.writeInt(this.bestLevel1);
            dos.writeInt(this.bestClear1);
            dos.writeByte(BlockGame.tutorialPage0);
            dos.writeByte(BlockGame.tutorialPage1);
            dos.writeBoolean(BlockGame.wildHintShown);
            dos.writeBoolean(BlockGame.hintShown);
            byte[] dataBytes = baos.toByteArray();
            writeRecord("bb_save_game5", dataBytes, 1);
        } catch (Exception e) {
        }
    }

    /**
     * Mode 0 goes to record 2 and mode 1 to record 3. The game writes its own data into the
     * stream, and the matching hasSave flag is raised.
     */
    public final void saveGame(boolean isAutoSave) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte activeIdx = this.game.getMode();
        this.game.save(dos, activeIdx, isAutoSave);
        if (activeIdx == 0) {
            this.hasSave0 = true;
        } else if (activeIdx == 1) {
            this.hasSave1 = true;
        }
        byte[] dataBytes = baos.toByteArray();
        writeRecord("bb_save_game5", dataBytes, activeIdx + 2);
    }

    /**
     * Writing the 4-byte placeholder makes the record count as empty, because loadAssets treats
     * only records longer than 4 bytes as saves.
     */
    public final void clearSave(byte recordIdx) {
        if (recordIdx == 0) {
            this.hasSave0 = false;
        } else if (recordIdx == 1) {
            this.hasSave1 = false;
        }
        writeRecord("bb_save_game5", new byte[]{0, 0, 0, 0}, recordIdx + 2);
    }

    /**
     * Clears the per-mode best values; the caller saves them.
     */
    public final void resetCounters() {
        this.bestScore0 = 0;
        this.bestLevel0 = 0;
        this.bestClear0 = 0;
        this.mostClears0 = 0;
        this.bestScore1 = 0;
        this.bestLevel1 = 0;
        this.bestClear1 = 0;
    }

    /**
     * Reads fields in exactly the order saveSettings writes them. A short record stops at the
     * first missing field and leaves every later field as it was.
     */
    public final void loadSettings() {
        byte[] dataBytes = readRecord("bb_save_game5", 1);
        ByteArrayInputStream bais = new ByteArrayInputStream(dataBytes);
        DataInputStream dis = new DataInputStream(bais);
        try {
            this.soundOn = dis.readBoolean();
            this.musicOn = dis.readBoolean();
            this.tutorialOn = dis.readBoolean();
            this.languageIndex = dis.readByte();
            this.bestScore0 = dis.readInt();
            this.bestLevel0 = dis.readInt();
            this.bestClear0 = dis.readInt();
            this.mostClears0 = dis.readInt();
            this.bestScore1 = dis.readInt();
            this.bestLevel1 = dis.readInt();
            this.bestClear1 = dis.readInt();
            BlockGame.tutorialPage0 = dis.readByte();
            BlockGame.tutorialPage1 = dis.readByte();
            BlockGame.wildHintShown = dis.readBoolean();
            BlockGame.hintShown = dis.readBoolean();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the record for the given mode and lets the game restore itself from it; it runs after
     * game.start in resetGame.
     */
    public final void loadGame(byte recordIdx) {
        byte[] dataBytes = readRecord("bb_save_game5", recordIdx + 2);
        ByteArrayInputStream bais = new ByteArrayInputStream(dataBytes);
        DataInputStream dis = new DataInputStream(bais);
        this.game.load(dis, recordIdx);
    }

    /**
     * Opens the store without creating it, so a missing store or record gives null. The store is
     * closed whenever it was opened.
     */
    public static final byte[] readRecord(String storeName, int recordIdx) {
        byte[] dataBytes = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            dataBytes = rs.getRecord(recordIdx);
        } catch (Exception e) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        return dataBytes;
    }

    /**
     * Only writes into a store holding exactly four records, so a missing or differently sized
     * store is left as it is; all failures are ignored.
     */
    public static final void writeRecord(String storeName, byte[] recordData, int recordIdx) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            if (rs.getNumRecords() == 4) {
                try {
                    rs.setRecord(recordIdx, recordData, 0, recordData.length);
                } catch (InvalidRecordIDException e) {
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * When the canvas goes away the sound thread ends; during play, the running game is finalized
     * and auto-saved to its mode's record.
     */
    public final void shutDown() {
        this.soundPlayer.release();
        this.soundPlayer.running = false;
        // The tick handler (24, 0) in slotsB is the sign that a game is in play.
        if (hasSlot(this.slotsB, 24, 0)) {
            this.game.finalizeScore();
            saveGame(true);
        }
    }

    /**
     * Runs under the canvas lock. While running is true, it waits 200 ms and makes this canvas
     * current again. Otherwise it marks the canvas hidden, asks run() for the resume path and
     * releases sound.
     */
    public final void hideNotify() {
        synchronized (this) {
            if (this.running) {
                ResourceLoader.sleep(200);
                Display.getDisplay(MIDletBasic.midlet).setCurrent(this);
            } else {
                this.hidden = true;
                this.needsResume = true;
                this.soundPlayer.release();
            }
        }
    }

    /**
     * Each call flips running. Going from true to false also clears hidden; going from false to
     * true waits 200 ms and then sets the current displayable to null.
     */
    public final void showNotify() {
        synchronized (this) {
            if (this.running) {
                this.running = false;
                this.hidden = false;
            } else {
                this.running = true;
                ResourceLoader.sleep(200);
                Display.getDisplay(MIDletBasic.midlet).setCurrent(null);
            }
        }
    }

    /**
     * Game thread: it runs until quitRequested is set and then exits the application.
     */
    public final void run() {
        while (!isShown() || this.paused || this.hidden) {
            ResourceLoader.sleep(16);
        }
        // First splash: the splash handler (2, 1), plus a full-screen fill slot under the splash
        // image slot, shown for 3300 ms.
        this.splashUntil = System.currentTimeMillis() + 3300L;
        clearSlots(this.slotsB);
        this.redrawPending = true;
        addSlot(this.slotsB, 2, 1);
        this.splashImage = ResourceLoader.loadImage("jamdat");
        clearSlots(this.slotsA);
        addSlot(this.slotsA, 5, 16777215);
        addSlot(this.slotsA, 4, 0);
        long lastUpdate = System.currentTimeMillis();
        // Each pass sleeps 40 ms, then draws one frame or takes the resume path, then runs the
        // handlers.
        while (!this.quitRequested) {
            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }
            // A screen wider than 360 means landscape: show the rotate prompt instead.
            if (getWidth() > 360) {
                if (!rotatePrompt) {
                    rotatePrompt = true;
                    paint(getGraphics());
                    flushGraphics();
                    // While a game is on screen, the pause menu opens, so play does not
                    // go on unseen. A menu slot (screen 3) in slotsA cancels this.
                    if (game.state == 6 || game.state == 3) {
                        for (int i = 0; i < this.slotsA.length; i++) {
                            if ((this.slotsA[i] >> 16) == 6) {
                                this.pendingAction = 1;
                            }
                            if ((this.slotsA[i] >> 16) == 3) {
                                this.pendingAction = -1;
                                break;
                            }
                        }
                        if (this.pendingAction >= 0) {
                            for (int i = 0; i < this.slotsB.length; i++) {
                                if ((this.slotsB[i] >> 16) == 24) {
                                    this.pendingAction = 1;
                                }
                                if ((this.slotsA[i] >> 16) == 3) {
                                    this.pendingAction = -1;
                                    break;
                                }
                            }
                        }
                        if (this.pendingAction == 1) {
                            showPauseMenu();
                        }
                    }
                    // Sound is released when the rotate prompt first shows, not on every pass
                    // while it stays up.
                    this.soundPlayer.release();
                }
            } else {
                rotatePrompt = false;
            }
            // While the prompt is up, no frame is drawn and no handler runs.
            if (rotatePrompt) {
                continue;
            }
            long now = System.currentTimeMillis();
            // A gap of more than 3000 ms between passes while the tick handler is present sends
            // the next step into the resume path.
            if (hasSlot(this.slotsB, 24, 0) && now - lastUpdate > 3000L) {
                this.needsResume = true;
            }
            lastUpdate = now;
            // Resume path: it clears keys, waits out pause or hide, ends any splash wait by
            // setting splashUntil to now, and opens the pause menu if a game was in play. No frame
            // is drawn on this pass.
            if (this.needsResume) {
                this.needsResume = false;
                this.soundPlayer.stop();
                clearKeys();
                do {
                    ResourceLoader.sleep(16);
                } while (this.paused || this.hidden);
                this.splashUntil = System.currentTimeMillis();
                this.resumeFlag = true;
                if (hasSlot(this.slotsB, 24, 0)) {
                    showPauseMenu();
                }
            } else {
                // Garbage is collected when the handler count is a multiple of 100.
                if (this.frameCount % 100 == 0) {
                    System.gc();
                }
                // drawingFrame is set before repaint and cleared when paint ends, also when it
                // fails. The loop spins until then, so slot lists are not changed in the middle
                // of a frame.
                this.drawingFrame = true;
                repaint();
                while (this.drawingFrame) {
                    ResourceLoader.sleep(1);
                }
                serviceRepaints();
            }
            try {
                // The handlers run under the game lock, which pointerPressed also takes when
                // placing a wild, so a wild placement and a tick never overlap. Any Throwable from
                // a handler is dropped, and the loop goes on.
                synchronized (this.game) {
                    updateSlotsB();
                }
            } catch (Throwable t) {
            }
        }
        // Reached only after quitRequested is set.
        MIDletBasic.exit();
    }

    /**
     * Paints the pad image and then either the rotate message or every slotsA entry.
     */
    public final void paint(Graphics g) {
        if (padImage == null) {
            try {
                padImage = Image.createImage("/vdpad.png");
            } catch (Exception e) {
                System.out.println("INSIDE CATCH");
            }
        }
        // The pad image is drawn at y 392, just below the 390-pixel play area.
        if (padImage != null) {
            g.drawImage(padImage, 0, 392, 0);
        }
        // The rotate message uses the system font rather than the bitmap fonts, and its text
        // depends on languageIndex; any value other than 2 to 5 shows the English text.
        if (rotatePrompt) {
            String str1;
            String str2;
            if (this.languageIndex == 2) {
                str1 = "Veuillez tourner l'\u00e9cran";
                str2 = "pour visualiser cette application";
            } else if (this.languageIndex == 3) {
                str1 = "Ruotare lo schermo per";
                str2 = "visualizzare l'applicazione";
            } else if (this.languageIndex == 4) {
                str1 = "Zum Spielen bitte den Bildschirm drehen";
                str2 = "";
            } else if (this.languageIndex == 5) {
                str1 = "Por favor gira la pantalla";
                str2 = "para ver esta aplicaci\u00f3n";
            } else {
                str1 = "Please rotate the screen";
                str2 = "to view this application";
            }
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(font);
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            g.drawString(str1, getWidth() - font.stringWidth(str1) >> 1, (getHeight() >> 1) - font.getHeight(), 0);
            g.drawString(str2, getWidth() - font.stringWidth(str2) >> 1, (getHeight() >> 1) + font.getHeight(), 0);
            return;
        }
        g.setClip(0, 0, 384, 640);
        // Also set here, so a paint the system starts on its own counts as a frame in progress
        // until the finally block clears it.
        drawingFrame = true;
        try {
            paintSlotsA(g);
        } finally {
            drawingFrame = false;
        }
    }

    /**
     * Maps touches on the pad below the play area to key codes; 760 - 365, for example, is y 395.
     * The left soft-key area sends -6, which keyPressed swaps to -7, the footer target; the right
     * area sends -7, which becomes the header target.
     */
    public final void pointerPressed(int x, int y) {
        System.out.println("INSIDE pointerPressed   ===> " + x + " y " + y);
        if (x >= 4
                && y >= 760 - 365
                && y <= 798 - 365 && x <= 91) {
            keyPressed(-6);
        }
        if (x >= 269
                && y >= 734 - 365
                && y < 799 - 365
                && x <= 356) {
            keyPressed(-7);
        }
        //wild pressed
        if (x >= 3
                && y >= 934 - 365
                && y < 1002 - 365
                && x <= 90) {
            // The wild area acts on the game directly instead of queueing a key. In mode 1, with
            // wilds left and room to place one, it spends a wild, marks the wild panel to be drawn
            // again and plays sound 3.
            pointerHeld = 1;
            synchronized (this.game) {
                if (BlockGame.wildsLeft > 0 && BlockGame.mode == 1) {
                    System.out.println("# pressed in action wilds");
                    if (BlockGame.playField.canPlaceWild()) {
                        System.out.println("# pressed in action placeWild");
                        BlockGame.wildsLeft--;
                        BlockGame.wildPanelDrawn = false;
                        playSound(3);
                    }
                }
            }
        }
        //center button
        if (x >= 136
                && y >= 850 - 365
                && y <= 907 - 365
                && x <= 222) {
            // The center area sends the select code, which fires the highlighted entry in menus.
            keyPressed(-5);
            pointerHeld = 0;
        }
        //up
        if (x >= 144
                && y >= 786 - 365
                && y <= 828 - 365
                && x <= 221) {
            pointerHeld = 0;
            keyPressed(-1);
        }
        //down
        if (x >= 141
                && y >= 934 - 365
                && y <= 972 - 365
                && x <= 216) {
            pointerHeld = 0;
            keyPressed(-2);
        }
        //left
        if (x >= 60
                && y >= 849 - 365
                && y <= 910 - 365
                && x <= 116) {
            pointerHeld = 0;
            keyPressed(-3);
        }
        //right
        if (x >= 244
                && y >= 852 - 365
                && y <= 912 - 365
                && x <= 298) {
            pointerHeld = 0;
            keyPressed(-4);
        }
    }

    /**
     * Mirrors pointerPressed's areas with keyReleased. Only releasing up or down changes state,
     * which ends auto-repeat; the soft keys are released without swapping their codes.
     */
    public final void pointerReleased(int x, int y) {
        System.out.println("INSIDE pointerReleased   ===> " + x + " y " + y);
        if (x >= 4
                && y >= 760 - 365
                && y <= 798 - 365 && x <= 91) {
            keyReleased(-6);
        }
        if (x >= 269
                && y >= 734 - 365
                && y < 799 - 365
                && x <= 356) {
            keyReleased(-7);
        }
        //wild pressed
        if (x >= 3
                && y >= 934 - 365
                && y < 1002 - 365
                && x <= 90) {
            System.out.println("# pressed  ===> ");
            // Releasing over the wild area sets pointerHeld to 1 again.
            pointerHeld = 1;
        }
        //center button
        if (x >= 136
                && y >= 850 - 365
                && y <= 907 - 365
                && x <= 222) {
            keyReleased(-5);
            pointerHeld = 0;
        }
        //up
        if (x >= 144
                && y >= 786 - 365
                && y <= 828 - 365
                && x <= 221) {
            keyReleased(-1);
            pointerHeld = 0;
        }
        //down
        if (x >= 141
                && y >= 934 - 365
                && y <= 972 - 365
                && x <= 216) {
            keyReleased(-2);
            pointerHeld = 0;
        }
        //left
        if (x >= 60
                && y >= 849 - 365
                && y <= 910 - 365
                && x <= 116) {
            keyReleased(-3);
            pointerHeld = 0;
        }
        //right
        if (x >= 244
                && y >= 852 - 365
                && y <= 912 - 365
                && x <= 298) {
            keyReleased(-4);
            pointerHeld = 0;
        }
    }

    /**
     * Every key code, from keys or from pad touches, enters the queue here.
     */
    public final void keyPressed(int param) {
        System.out.println("INSIDE keyPressed   ===>key " + param);
        // The two soft keys are swapped.
        if (param == -6) {
            param = -7;
        } else if (param == -7) {
            param = -6;
        }
        // Written whether or not the handlers have read the earlier codes yet; the write index
        // moves on by one, modulo 4.
        this.keyQueue[this.keyWriteIndex] = param;
        this.keyWriteIndex = this.keyWriteIndex + 1 & 3;
        // Held up and down are recorded for the menu's 250 ms auto-repeat, and pressing either one
        // clears pointerHeld.
        switch (param) {
            case -2:
            case KEY_NUM8:
                pointerHeld = 0;
                this.keyDown[1] = true;
                break;
            case -1:
            case KEY_NUM2:
                pointerHeld = 0;
                this.keyDown[0] = true;
                return;
            default:
                break;
        }
    }

    /**
     * Only up and down releases matter, because only they drive auto-repeat.
     */
    public final void keyReleased(int param) {
        switch (param) {
            case -2:
            case KEY_NUM8:
                pointerHeld = 0;
                this.keyDown[1] = false;
                break;
            case -1:
            case KEY_NUM2:
                pointerHeld = 0;
                this.keyDown[0] = false;
                return;
            default:
                break;
        }
    }

    /**
     * Dropping queued codes and held flags keeps a press made on one page from acting on the next.
     */
    final void clearKeys() {
        this.keyReadIndex = 0;
        this.keyWriteIndex = 0;
        this.keyDown[3] = this.keyDown[2] = this.keyDown[1] = this.keyDown[0] = false;
    }

    /**
     * Does nothing while sound is off, so callers don't need to check soundOn themselves.
     */
    final void playSound(int index) {
        if (this.soundOn) {
            this.soundPlayer.play(index);
        }
    }

    /**
     * Reads the MG_Impl and MG_PRODUCTS application properties. An unknown value, a missing
     * product list or a list with no valid code turns the product pages off (adMode 0).
     */
    private void initAdConfig() {
        String prop = ResourceLoader.getAppProperty("MG_Impl");
        // The comparison with "off" is case-sensitive, while the three mode names below are
        // compared in lower case; any other value ends in mode 0 as well.
        if (prop == null || prop.equals("off")) {
            this.adMode = 0;
            return;
        }
        if (prop.toLowerCase().equals("static")) {
            this.adMode = 1;
        } else if (prop.toLowerCase().equals("wap")) {
            this.adMode = 2;
        } else if (prop.toLowerCase().equals("wapstatic")) {
            this.adMode = 3;
        } else {
            this.adMode = 0;
            return;
        }
        // The product list is a comma-separated string of three-letter codes.
        String productProp = ResourceLoader.getAppProperty("MG_PRODUCTS");
        if (productProp == null) {
            this.adMode = 0;
            return;
        }
        this.productCodes = parseProducts(productProp);
        if (this.productCodes == null || this.productCodes.length <= 0) {
            this.adMode = 0;
        } else {
            // For each code, the buy and category URIs come from properties whose names end in
            // that code, and the image from a resource named by the code in lower case.
            this.productCount = this.productCodes.length;
            this.productImages = new Image[this.productCodes.length];
            this.buyUris = new String[this.productCodes.length];
            this.categoryUris = new String[this.productCodes.length];
            for (int i = 0; i < this.productCodes.length; i++) {
                this.buyUris[i] = ResourceLoader.getAppProperty("MG_BUYURI_" + this.productCodes[i]);
                this.categoryUris[i] = ResourceLoader.getAppProperty("MG_CATURI_" + this.productCodes[i]);
                try {
                    // A missing product image leaves null in its place; the product pages then draw
                    // no image.
                    this.productImages[i] = ResourceLoader.loadImage(this.productCodes[i].toLowerCase());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Splits the list on commas and keeps a token only when it is three characters long and starts
     * at a multiple of 4 in validProducts. indexOf gives -1 for any other token, and -1 % 4 is -1.
     * The third code sits at index 8, so its type is 8 / 4 = 2.
     */
    private String[] parseProducts(String productString) {
        if (productString == null || productString.equals("")) {
            return null;
        }
        String validProducts = "TET,SIM,HPO,LOG";
        String remaining = productString;
        Vector<String> validList = null;
        Vector<String> result = new Vector<>();
        do {
            if (remaining.indexOf(',') != -1) {
                String prod = remaining.substring(0, remaining.indexOf(','));
                // A three-character token that spans a comma inside validProducts starts at an
                // index not divisible by 4, so it is dropped.
                if (prod.length() == 3 && validProducts.indexOf(prod) % 4 == 0) {
                    result.addElement(prod);
                }
                remaining = remaining.substring(remaining.indexOf(',') + 1);
            } else {
                if (remaining.length() == 3 && validProducts.indexOf(remaining) % 4 == 0) {
                    result.addElement(remaining);
                }
                remaining = null;
            }
        } while (remaining != null);

        // As a side effect, productTypes is filled to match the returned array index for index.
        this.productTypes = new int[result.size()];
        String[] arr = new String[result.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (String) result.elementAt(i);
            this.productTypes[i] = validProducts.indexOf(arr[i]) / 4;
        }
        return arr;
    }

    /**
     * Picks an index into available according to the Force-Locale property. It returns -1 for no
     * match, and in menu mode it returns -1 - index for a match.
     */
    public final int selectLocale(String[] available) {
        String forced = ResourceLoader.getAppProperty("Force-Locale");
        int result = -1;
        int jadIndex = 0;
        int i = 0;

        int mode;
        // Force-Locale: missing or under two characters means device locale only; "menu" means
        // device locale, coded for the menu; "auto-xx" tries the device first, then xx; any other
        // value tries that value first, then the device.
        if (forced == null) {
            mode = 2;
        } else {
            forced = forced.toLowerCase().trim();
            if (forced.length() < 2) {
                mode = 2;
            } else if (forced.equals("menu")) {
                mode = 1;
            } else if (forced.startsWith("auto-")) {
                mode = 3;
                forced = forced.substring(5);
            } else {
                mode = 4;
            }
        }

        // Shorten a locale to its language code when no other entry shares that code.
        for (i = 0; i < available.length; i++) {
            // available is changed in place, so the caller's array holds the shortened codes
            // afterwards. The list en, fr-fr, it, de, es-es becomes en, fr, it, de, es.
            if (available[i].length() > 2) {
                String prefix = available[i].substring(0, 2);
                boolean unique = true;
                for (int j = 0; j < available.length; j++) {
                    if (i != j && available[j].startsWith(prefix)) {
                        unique = false;
                        break;
                    }
                }
                if (unique) {
                    available[i] = prefix;
                }
            }
        }

        // In menu mode, a match at index 2 comes back as -3, while no match stays -1, the same
        // value as a match at index 0.
        if (mode == 2 || mode == 3 || mode == 1) {
            result = findLocaleMatch(available);
            if (mode == 1 && result > -1) {
                result = -1 - result;
            }
        }

        // A forced code matches the first entry it starts with, so fr-be matches fr. In auto mode
        // this only runs when the device locale found nothing.
        if (mode == 4 || mode == 3 && result == -1) {
            for (i = 0; i < available.length; i++) {
                if (forced.startsWith(available[i])) {
                    result = i;
                    break;
                }
            }
        }

        // In forced mode, the device locale is the fallback when the forced code matched nothing.
        if (mode == 4 && result == -1) {
            result = findLocaleMatch(available);
        }

        return result;
    }

    /**
     * Reads microedition.locale in lower case and returns the first entry the locale starts with,
     * so en-us picks en. A missing property or a locale under two characters gives -1.
     */
    private int findLocaleMatch(String[] available) {
        int result = -1;
        String deviceLocale = System.getProperty("microedition.locale");
        if (deviceLocale != null) {
            deviceLocale = deviceLocale.toLowerCase().trim();
            int prefixLen;
            if ((prefixLen = deviceLocale.length()) < 2) {
                return -1;
            }
            for (int i = 0; i < available.length; i++) {
                // Reaching an entry that is longer than the device locale and starts with it ends
                // the search with -1; a device es with an entry es-mx is one such case.
                if (available[i].length() > prefixLen && available[i].startsWith(deviceLocale)) {
                    result = -1;
                    break;
                }
                if (deviceLocale.startsWith(available[i])) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }
}
