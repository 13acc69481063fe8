/*
 * Runs a 9 by 9 number-placement puzzle game on a MIDP GameCanvas. One game thread loops tick,
 * repaint and sleep: tick turns the latest key press into one-tick flags in handleInput, then
 * advances either the board (updatePlaying) or whichever menu screen screenState selects
 * (updateMenu). paint reads the same static fields, so all state is shared between the update and
 * draw halves, and between the key callbacks and the game thread. initGame must run before
 * startThread, because it allocates the arrays, reads saved progress and settings through
 * syncRecordStore, loads text, fonts and images, and picks the first screen. Each puzzle is built
 * from two resources, one giving the solution digits and one giving the mask of given cells, and
 * all text is drawn from bitmap font strips by drawText and drawTextLine.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

class BoardCanvas extends GameCanvas implements Runnable {
    /**
     * Fixed 240 by 320 layout. centerX is half the width, and every position in paint is built
     * from these values rather than from the real canvas size.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int centerX = 120;
    static int menuTop = 148;
    /**
     * Top-left corner of the grid. With 20 by 20 cells the board spans x 30 to 210 and y 70 to
     * 250, and each stone or cursor position is boardX/boardY plus the column or row times the
     * cell size.
     */
    static int boardX = 30;
    static int boardY = 70;
    /**
     * Length in ticks of the first pre-game pose. Later poses use half or double this value (see
     * updatePlaying).
     */
    static int introFrames = 20;
    static int cellWidth = 20;
    static int cellHeight = 20;
    Thread gameThread;
    private MrSuDoku midlet;
    static boolean[] numberUnlocked;
    /**
     * All five 9 by 9 grids are indexed [col][row]. fixedMask holds 1 for given cells and solution
     * holds the full answer digits. board holds the player's grid, with 0 for empty and 1 to 9
     * otherwise. conflictMask holds 1 for cells drawn as clashing, and savedBoard is the board
     * copy exchanged with the record store.
     */
    static byte[][] fixedMask;
    static byte[][] solution;
    static byte[][] conflictMask;
    static byte[][] board;
    static byte[][] savedBoard;
    static byte lastSelected;
    /**
     * Time of the last whole second counted by updateTimer. It is reset whenever a puzzle starts
     * or resumes, so time spent outside the board is not counted.
     */
    static long lastTickMillis;
    static int[] levelCounts;
    /**
     * completedLevels[mode - 1][level] covers modes 1 and 2 and levels 1 to 300. bestTimes[level]
     * holds four digits in the order seconds ones, seconds tens, minutes ones, minutes tens, which
     * is the same order as timerDigits.
     */
    static boolean[][] completedLevels;
    static byte[][] bestTimes;
    static byte[] timerDigits;
    /**
     * Elapsed time as four decimal digits, advanced by updateTimer; for example 12:34 is
     * minutesTens 1, minutesOnes 2, secondsTens 3, secondsOnes 4.
     */
    static byte secondsOnes;
    static byte secondsTens;
    static byte minutesOnes;
    static byte minutesTens;
    /**
     * While the given stones are revealed, animCol and animRow walk the cells and animStep counts
     * the reveal down from 83 to 0; see updatePlaying and paint.
     */
    static int animCol;
    static int animRow;
    static int animStep;
    static int savedMode;
    /**
     * Mode of the running puzzle: 1 is untimed and 2 is timed. The value minus one also selects
     * the row of completedLevels.
     */
    static int difficulty;
    static int spareCounter;
    /**
     * Mode chosen on screen 15 (1 or 2) and used by the level lists to pick titles and records;
     * screen 11 forces it to 2.
     */
    static int selectedMode;
    /**
     * Clash display level, cycled 0, 1, 2 on the settings screen. At 0 nothing is marked. At 1
     * only given stones sharing a 3 by 3 box with the cursor digit are marked. At 2 every stone
     * clashing by row, column or box is marked.
     */
    static int hintMode;
    /**
     * Pose index into manImages, from 1 to 4, used by both the pre-game and the solved animation;
     * manImages[0] is never loaded.
     */
    static int introFrame;
    /**
     * First visible entry of a level list, counted from listStart. paint moves it by at most one
     * per redraw.
     */
    static int scrollOffset;
    static int pauseTicks;
    static int cursorIndex;
    static int menuCursor;
    static int subState;
    static int pageState;
    static int phase;
    /**
     * First level number of the current list: 1, 101 or 201 on screen 14, and 1 on screen 11.
     */
    static int listStart;
    static int fillRequest;
    static int backRequest;
    /**
     * Cursor cell in the grid, from 0 to 8. cursorX and cursorY hold the matching pixel origin and
     * must move in step with these.
     */
    static int cursorCol;
    static int cursorRow;
    static int labelX;
    static int label1X;
    static int label1Y;
    static int label2X;
    static int label2Y;
    static int label3X;
    static int label3Y;
    /**
     * Stage of the main menu: pages 1 and 2 show intro text, and page 3 shows the selectable
     * entries. Any key press moves one stage forward.
     */
    static int menuPage;
    static int holdTicks;
    /**
     * Set by the right soft key or by selection on screen 12. In the update code only the help
     * screen reads it, to return to the main menu.
     */
    static int exitRequested;
    static int menuAnimTick;
    static int wrongCount;
    static int stepCount;
    static int selectionTick;
    /**
     * A value of -1 selects the DE text resources and any other value the EN ones. The stored
     * default 0 means no language has been chosen yet, which sends initGame to screen 13.
     */
    static int languageIndex;
    static int highlightRow;
    static int spareOffset;
    static int subPageIndex;
    static int spareLimit;
    static int spareTimer;
    static int actionPending;
    static int spareIndex;
    /**
     * Puzzle index of the stored game, or -1 when there is none; the record store defaults decode
     * to -1.
     */
    static int savedLevelIndex;
    static int spareStep;
    static int spareDelay;
    static int textY;
    /**
     * Highlighted entry on any menu or list. Each screen clamps or wraps it to its own range, and
     * on the level lists it is the level number itself.
     */
    static int menuIndex;
    static int spareSelection;
    static int spareColumn;
    static int spareRow;
    /**
     * Milliseconds the game thread sleeps after each frame.
     */
    static int frameDelay;
    /**
     * Ticks since the last setScreen call; the main menu uses frameCount % 6 to blink its arrows.
     */
    static int frameCount;
    static int tickCounter;
    /**
     * Ticks left in the solved animation, which starts at 50 when the board is found complete.
     */
    static int solvedDelay;
    static int spareLeft;
    static int cursorX;
    static int cursorY;
    static int spareRight;
    static int spareBottom;
    static int spareCount;
    static int spareTotal;
    static int spareMode;
    static int sparePhase;
    static int spareValue;
    static int spareLevel;
    static int spareTop;
    static int spareScore;
    static int helpPageNumber;
    static int spareSpeed;
    static int spareSize;
    static int introTick;
    static int introStage;
    static int menuTickCount;
    static int spareWidth;
    static int spareHeight;
    static boolean spareFlag;
    static boolean gameWon;
    /**
     * Set from the mode when a puzzle starts or resumes; only then does updatePlaying advance the
     * clock and paint show it.
     */
    static boolean timerEnabled;
    static boolean spareToggle;
    /**
     * Ends the loop in run. It is set by stopGame or by the save-and-quit entry.
     */
    static boolean stopRequested;
    static boolean inputLocked;
    static boolean solved;
    static boolean narrowBoard;
    static boolean showBackground;
    static boolean spareMarker;
    /**
     * True while the main menu was opened from a running puzzle. In that case the menu adds the
     * continue entry (menuIndex 1), the title and the back arrow.
     */
    static boolean inGameMode;
    /**
     * repaintNeeded drives menu drawing and redrawNeeded drives a full board redraw. paint draws
     * those parts only when their flag is set, so an update that changes visible state must raise
     * the matching flag.
     */
    static boolean repaintNeeded;
    static boolean musicOn;
    static boolean spareSwitch;
    /**
     * Set true at the start of every update tick; the right soft key branches require it.
     */
    static boolean tickReady;
    static boolean redrawNeeded;
    static boolean useGemStones;
    /**
     * True for the one tick in which a key was seen; the main menu uses it to advance menuPage.
     */
    static boolean inputPending;
    Image backButton;
    Image backgroundImage;
    Image spareImage;
    Image tsmanLogo;
    Image cursorImage1;
    Image cursorImage2;
    Image deleteIcon;
    Image lanternIcon;
    Image gemDeleteIcon;
    Image handIcon;
    Image oewImage;
    Image oebImage;
    Image omwImage;
    Image ombImage;
    Image ohwImage;
    Image ohbImage;
    Image gcwImage;
    Image gcbImage;
    Image gtwImage;
    Image gtbImage;
    Image splashLogo;
    Image menuArrow;
    Image extraImage;
    Image reserveImage;
    Image greatImage;
    Image manShadow;
    Image boardImage;
    Image dotImage;
    /**
     * Stone arrays are indexed by digit, and the board draws digits 1 to 9. Without gem mode,
     * given stones use the plain set, player stones the yellow set, and the red set is overlaid on
     * marked cells. With gem mode, the gem set, gem and gem wrong sets fill the same three roles.
     */
    Image[] stoneImages;
    Image[] stoneYellowImages;
    Image[] stoneRedImages;
    Image[] stoneGemSetImages;
    Image[] stoneGemImages;
    Image[] stoneGemWrongImages;
    Image[] manImages;
    static int messageIndex;
    static int dismissCounter;
    /**
     * Written by the key callbacks on the platform event thread and consumed by handleInput on the
     * game thread. A press counts once, because handleInput clears it; keyReleased also clears it.
     */
    static int pressedKey = 0;
    static int pressedAction = 0;
    String statusText;
    static short spareShort;
    static int screenState;
    static int startLevel;
    static int pageDirection;
    static int menuAction;
    static int cursorStart;
    static int introCountdown;
    /**
     * One-tick direction flags rebuilt by each handleInput call; a value of 1 means the direction
     * was pressed in this tick.
     */
    short keyUp = 0;
    short keyDown = 0;
    short keyRight = 0;
    short keyLeft = 0;
    static int[] spareInts;
    static int[] digitCounts = new int[6];
    static int resultX;
    static int resultY;
    /**
     * Localized lines loaded by loadLanguage and addressed by fixed indexes in paint. helpTexts
     * hold the help pages, nine lines per page.
     */
    static String[] messages;
    static String[] helpTexts;
    SoundPlayer soundPlayer = new SoundPlayer();
    static Image font1Image;
    static Image font2Image;
    /**
     * Height of one text row, and of the clip window used for each glyph.
     */
    static int lineHeight = 10;
    /**
     * [glyph][0] is the glyph's x offset inside the font strip and [glyph][1] is its width.
     * loadFonts fills it and charIndex supplies the glyph number.
     */
    static int[][] glyphMetrics;
    /**
     * The align values of drawText and drawTextLine; centre is 3, not 2.
     */
    static final int ALIGN_LEFT = 0;
    static final int ALIGN_RIGHT = 1;
    static final int ALIGN_CENTER = 3;

    /**
     * Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased, and the
     * canvas takes the full screen. No game state is loaded here; that happens in initGame.
     */
    public BoardCanvas(MrSuDoku midlet) {
        super(false);
        this.midlet = midlet;
        this.setFullScreenMode(true);
    }

    /**
     * Only forwards to hideNotify; the game thread keeps running.
     */
    public void pause() {
        this.hideNotify();
    }

    /**
     * Fills solution from the resource /set plus puzzleIndex % 29, and fixedMask from /set plus a
     * number that depends on the index's hundred. Indexes 0 to 99 use index % 10, 100 to 199 use
     * index % 10 + 10, and 200 and up use index % 10 + 20. For example, index 137 reads its digits
     * from /set21 and its givens from /set17. On a read error the method returns early and leaves
     * the grids partly filled.
     */
    private void loadPuzzle(int puzzleIndex) {
        int groupIndex = puzzleIndex % 29;
        int puzzleNumber = puzzleIndex % 28;
        if (puzzleIndex <= 99) {
            puzzleNumber = puzzleIndex % 10;
        }

        if (puzzleIndex > 99 && puzzleIndex <= 199) {
            puzzleNumber = puzzleIndex % 10 + 10;
        }

        if (puzzleIndex > 199) {
            puzzleNumber = puzzleIndex % 10 + 20;
        }

        // each cell is stored as two bytes: the digit, then the "given" flag
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/set" + groupIndex));
        try {
            for (int col = 0; col < 9; ++col) {
                for (int row = 0; row < 9; ++row) {
                    // From this resource only the digit of each pair is kept; its flag byte is
                    // read and dropped.
                    solution[col][row] = (byte) input.read();
                    input.read();
                }
            }
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        // The second resource is read for its flags only and its digit bytes are discarded, so the
        // answers and the givens come from different files.
        DataInputStream maskInput = new DataInputStream(this.getClass().getResourceAsStream("/set" + puzzleNumber));

        try {
            for (int col = 0; col < 9; ++col) {
                for (int row = 0; row < 9; ++row) {
                    maskInput.read();
                    fixedMask[col][row] = (byte) maskInput.read();
                }
            }
            maskInput.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        System.gc();
    }

    /**
     * Appends .png to the path and returns null when the resource cannot be read.
     */
    private Image loadImage(String path) {
        Image img = null;

        try {
            img = Image.createImage(path + ".png");
        } catch (IOException ex) {
        }

        return img;
    }

    /**
     * Only set 0 is defined, and it loads every image the game draws. Each stone array is filled
     * from stone0 to stone9, with a suffix for each style.
     */
    private void loadImages(int set) {
        System.gc();
        if (set == 0) {
            this.splashLogo = this.loadImage("/gamgo");
            this.dotImage = this.loadImage("/punkt");
            this.backgroundImage = this.loadImage("/background");
            this.menuArrow = this.loadImage("/menuarrow");
            this.deleteIcon = this.loadImage("/del");
            this.lanternIcon = this.loadImage("/latern");
            this.cursorImage1 = this.loadImage("/cursor_1");
            this.cursorImage2 = this.loadImage("/cursor_2");
            this.handIcon = this.loadImage("/hand");
            this.boardImage = this.loadImage("/board");
            this.tsmanLogo = this.loadImage("/tsman");
            this.backButton = this.loadImage("/back");
            this.greatImage = this.loadImage("/great");
            this.oewImage = this.loadImage("/oew");
            this.oebImage = this.loadImage("/oeb");
            this.omwImage = this.loadImage("/omw");
            this.ombImage = this.loadImage("/omb");
            this.ohwImage = this.loadImage("/ohw");
            this.ohbImage = this.loadImage("/ohb");
            this.gcwImage = this.loadImage("/gcw");
            this.gcbImage = this.loadImage("/gcb");
            this.gtwImage = this.loadImage("/gtw");
            this.gtbImage = this.loadImage("/gtb");
            this.stoneImages = new Image[10];

            for (int index = 0; index < 10; ++index) {
                this.stoneImages[index] = this.loadImage("/stone" + index);
            }

            this.stoneYellowImages = new Image[10];

            for (int index = 0; index < 10; ++index) {
                this.stoneYellowImages[index] = this.loadImage("/stone" + index + "_yellow");
            }

            this.stoneRedImages = new Image[10];

            for (int index = 0; index < 10; ++index) {
                this.stoneRedImages[index] = this.loadImage("/stone" + index + "_red");
            }

            this.stoneGemSetImages = new Image[10];

            for (int index = 0; index < 10; ++index) {
                this.stoneGemSetImages[index] = this.loadImage("/stone" + index + "_gem_set");
            }

            this.stoneGemImages = new Image[10];

            for (int index = 0; index < 10; ++index) {
                this.stoneGemImages[index] = this.loadImage("/stone" + index + "_gem");
            }

            this.stoneGemWrongImages = new Image[10];

            for (int index = 0; index < 10; ++index) {
                this.stoneGemWrongImages[index] = this.loadImage("/stone" + index + "_gem_wrong");
            }

            this.manImages = new Image[5];

            // manImages[1] to [4] come from man2 to man5 and slot 0 stays null, so introFrame must
            // be between 1 and 4 whenever a pose is drawn.
            for (int index = 1; index < 5; ++index) {
                this.manImages[index] = this.loadImage("/man" + (index + 1));
            }

            this.manShadow = this.loadImage("/man_shadow");
        }

        System.gc();
    }

    /**
     * Loads the two font strips and the glyph table. Any failure is swallowed, and whatever was
     * set before it stays.
     */
    public void loadFonts() {
        try {
            font1Image = Image.createImage("/font1.png");
            font2Image = Image.createImage("/font2.png");
        } catch (Exception ex) {
        }

        try {
            InputStream input = this.getClass().getResourceAsStream("/font.dat");
            // The first token is skipped and the second gives the glyph count.
            this.readToken(input);
            int glyphCount = Integer.parseInt(this.readToken(input));
            glyphMetrics = new int[glyphCount][2];

            for (int glyph = 0; glyph < glyphCount; ++glyph) {
                String line = this.readToken(input);
                int length = line.length();
                int fieldCount = 0;
                int metricIndex = 0;
                int comma;

                // first field is the glyph name, then x offset and width
                for (int start = 0; start < length; start = comma + 1) {
                    // A field is taken only when a comma follows it, so each line must end with a
                    // comma. Without one, indexOf returns -1, substring throws, and the remaining
                    // glyphs keep zero metrics. Only the first two numbers after the name fit in
                    // the two metric slots.
                    comma = line.indexOf(",", start);
                    String field = line.substring(start, comma);
                    if (fieldCount > 0) {
                        glyphMetrics[glyph][metricIndex++] = Integer.parseInt(field);
                    }

                    ++fieldCount;
                }
            }

            input.close();
        } catch (Exception ex) {
        }

    }

    /**
     * Centred text is first measured using the same advance as drawing (glyph width minus one, or
     * 5 for an unmapped character), then moved left by half the width and drawn from there. For
     * example, three glyphs of width 7 measure 18, so x moves left by 9. The clip is saved at the
     * start and restored at the end because drawTextLine leaves it set to the last glyph's window.
     */
    public void drawText(Graphics g, String text, int x, int y, int align, int style) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        if (align == ALIGN_CENTER) {
            int width = 0;

            for (int index = 0; index < text.length(); ++index) {
                int glyph = this.charIndex(text.charAt(index));
                int glyphWidth;
                if (glyph != -1) {
                    glyphWidth = glyphMetrics[glyph][1];
                } else {
                    glyphWidth = 5;
                }

                width += glyphWidth - 1;
            }

            x -= width / 2;
            align = ALIGN_LEFT;
            this.drawTextLine(g, text, align, x, y, style);
        }

        if (align == ALIGN_LEFT) {
            this.drawTextLine(g, text, align, x, y, style);
        }

        if (align == ALIGN_RIGHT) {
            this.drawTextLine(g, text, align, x, y, style);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Each glyph is drawn by clipping to a glyphWidth by lineHeight window at the pen and drawing
     * the whole font strip (font2Image for style 2, else font1Image) shifted left by the glyph's x
     * offset, so only that glyph shows.
     */
    void drawTextLine(Graphics g, String text, int align, int x, int y, int style) {
        switch (align) {
            case ALIGN_LEFT:
                for (int index = 0; index < text.length(); ++index) {
                    // Each glyph advances the pen by its width minus one, so neighbouring glyphs
                    // overlap by one pixel. Unmapped characters advance the pen 3 pixels.
                    int glyph = this.charIndex(text.charAt(index));
                    if (glyph == -1) {
                        x += 3;
                    } else {
                        int glyphX = glyphMetrics[glyph][0];
                        int glyphWidth = glyphMetrics[glyph][1];
                        g.setClip(x, y, glyphWidth, lineHeight);
                        g.drawImage(style == 2 ? font2Image : font1Image, x - glyphX, y, Graphics.LEFT | Graphics.TOP);
                        x += glyphWidth - 1;
                    }
                }
                break;
            case ALIGN_RIGHT: {
                // right-aligned text is drawn from the last character backwards
                for (int index = text.length() - 1; index > -1; --index) {
                    int glyph = this.charIndex(text.charAt(index));
                    if (glyph == -1) {
                        x -= 4;
                    } else {
                        int glyphX = glyphMetrics[glyph][0];
                        int glyphWidth = glyphMetrics[glyph][1];
                        // The pen moves left before each glyph is drawn, so x ends up at the left
                        // edge of the text. Unmapped characters move it 4 pixels.
                        x -= glyphWidth - 1;
                        g.setClip(x, y, glyphWidth, lineHeight);
                        g.drawImage(style == 2 ? font2Image : font1Image, x - glyphX, y, Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Maps '0' to '9' to glyphs 0 to 9, and 'A' to 'Z' to 10 to 35 (for example 'C' is 67 - 55 =
     * 12). A few punctuation marks and lowercase 'c' get fixed slots between 36 and 45. Anything
     * else, including space and other lowercase letters, gives -1, which the drawing code treats
     * as a gap.
     */
    public int charIndex(int ch) {
        int glyph = -1;
        switch (ch) {
            case '!':
                glyph = 38;
                break;
            case '(':
                glyph = ch;
                break;
            case ')':
                glyph = ch;
                break;
            case ',':
                glyph = 36;
                break;
            case '.':
                glyph = 37;
                break;
            case ':':
                glyph = 39;
                break;
            case '<':
                glyph = 42;
                break;
            case '>':
                glyph = 43;
                break;
            case '@':
                glyph = 45;
                break;
            case 'c':
                glyph = 44;
                break;
            default:
                break;
        }

        if (ch > 47 && ch < 58) {
            glyph = ch - 48;
        } else if (ch > 64 && ch < 91) {
            glyph = ch - 55;
        }

        return glyph;
    }

    /**
     * Stores free text and sets messageIndex to 16.
     */
    private void setStatusText(String text) {
        messageIndex = 16;
        this.statusText = text;
    }

    /**
     * Collects characters up to the next ';', then discards two more bytes, which are expected to
     * be the line break. Each byte becomes one char, so only single-byte characters come through
     * unchanged. If an exception occurs, an empty string is returned instead of the partial token.
     */
    private String readToken(InputStream input) {
        String token = "";
        String buffer = "";

        try {
            char current;
            do {
                current = (char) input.read();
                if (current != ';') {
                    buffer = buffer + current;
                }
            } while (current != ';');

            token = buffer;
            // skip the line break after the separator
            input.read();
            input.read();
        } catch (Exception ex) {
        }

        return token;
    }

    /**
     * Reads exactly 70 ';'-terminated entries into messages, in the same format as readToken. A
     * value of -1 picks the DE file, and any other value, including 0, picks the EN file.
     */
    private void loadLanguage(int language) {
        String path;
        if (language == -1) {
            path = "/langDE.txt";
        } else {
            path = "/langEN.txt";
        }


        try {
            InputStream input = this.midlet.getClass().getResourceAsStream(path);

            for (int index = 0; index < 70; ++index) {
                String buffer = "";
                char current;
                do {
                    current = (char) input.read();
                    if (current != ';') {
                        buffer = buffer + current;
                    }
                } while (current != ';');

                messages[index] = buffer;
                input.read();
                input.read();
            }
            input.close();
        } catch (Exception ex) {
        }

    }

    /**
     * Drops the help lines when the help screen is left. setScreen(4) reloads them, so help text
     * is held only while that screen is in use.
     */
    private void clearHelp() {
        for (int index = 0; index < 120; ++index) {
            helpTexts[index] = null;
        }

    }

    /**
     * Reads 120 entries, which covers the 13 pages of 9 lines (117 lines) that the help screen can
     * show.
     */
    private void loadHelp(int language) {
        String path;
        if (language == -1) {
            path = "/hilfeDE.txt";
        } else {
            path = "/hilfeEN.txt";
        }


        try {
            InputStream input = this.midlet.getClass().getResourceAsStream(path);

            for (int index = 0; index < 120; ++index) {
                String buffer = "";
                char current;
                do {
                    current = (char) input.read();
                    if (current != ';') {
                        buffer = buffer + current;
                    }
                } while (current != ';');

                helpTexts[index] = buffer;
                input.read();
                input.read();
            }
            input.close();
        } catch (Exception ex) {
        }

    }

    /**
     * Order matters here. The level arrays must exist before syncRecordStore fills them, and
     * languageIndex comes from the records before loadLanguage uses it. numberUnlocked must also
     * be allocated before setScreen writes to it. Levels are 1-based, so arrays of 301 leave slot
     * 0 unused.
     */
    public void initGame() {
        inputPending = false;
        levelCounts = new int[2];
        levelCounts[0] = 2;
        levelCounts[1] = 2;
        timerDigits = new byte[4];
        completedLevels = new boolean[2][301];
        bestTimes = new byte[301][4];

        for (int mode = 0; mode < 2; ++mode) {
            for (int level = 0; level < 301; ++level) {
                completedLevels[mode][level] = false;
            }
        }

        for (int level = 0; level < 301; ++level) {
            for (int digit = 0; digit < 4; ++digit) {
                bestTimes[level][digit] = 0;
            }
        }

        introFrame = 0;
        subState = 0;
        menuCursor = 0;
        selectedMode = 0;
        cursorIndex = 0;
        menuPage = 1;
        dismissCounter = 0;
        messageIndex = 0;
        exitRequested = 0;
        messages = new String[80];
        helpTexts = new String[140];
        numberUnlocked = new boolean[10];

        for (int index = 0; index < 10; ++index) {
            numberUnlocked[index] = false;
        }

        inGameMode = false;
        repaintNeeded = false;
        fixedMask = new byte[9][9];
        solution = new byte[9][9];
        board = new byte[9][9];
        savedBoard = new byte[9][9];
        conflictMask = new byte[9][9];
        frameDelay = 30;
        frameCount = 0;
        tickCounter = 0;
        stopRequested = false;
        actionPending = 0;
        musicOn = true;
        useGemStones = false;
        pageState = 0;
        savedLevelIndex = 0;
        savedMode = 0;
        this.syncRecordStore(1);
        this.loadLanguage(languageIndex);
        spareLeft = 24;
        spareTop = 17;
        this.loadFonts();
        this.loadImages(0);
        // A stored language of 0 marks the first start, so the language choice (screen 13) comes
        // first. Otherwise the game goes straight to the screen 30 choice, which sets music and
        // narrowBoard.
        if (languageIndex == 0) {
            this.setScreen(13);
        } else {
            this.setScreen(30);
        }

    }

    /**
     * Mode 1 reads the record store, any other mode writes it.
     * Layout: 0-299 and 300-599 completed flags per game mode, 600-1799 best times,
     * 1850-1862 settings and saved game state, 1900-1980 the saved board.
     */
    private void syncRecordStore(int mode) {
        RecordStore store = null;

        try {
            try {
                // Opening without the create flag fails when the store does not exist. The
                // fallback then creates it with one 2100-byte record of defaults, so record 1
                // exists for both the read and write paths below.
                store = RecordStore.openRecordStore("meins", false);
            } catch (Exception notFound) {
                store = RecordStore.openRecordStore("meins", true);
                byte[] defaults = new byte[2100];

                for (int index = 0; index < 2100; ++index) {
                    defaults[index] = 0;
                }

                // Defaults: music, narrowBoard and background are on, gem stones are off, the
                // language is 0 (not chosen yet) and the hint level is 2. Bytes 1854 and 1855 are
                // 0 and -1, which decode to 0 * 128 + (-1) = -1, meaning no saved game.
                defaults[1850] = 1;
                defaults[1851] = 1;
                defaults[1852] = 1;
                defaults[1853] = 0;
                defaults[1854] = 0;
                defaults[1855] = -1;
                defaults[1861] = 0;
                defaults[1862] = 2;
                store.addRecord(defaults, 0, defaults.length);
            }

            if (mode == 1) {
                byte[] data = store.getRecord(1);

                for (int index = 0; index < 300; ++index) {
                    if (data[index] == 0) {
                        completedLevels[0][index + 1] = false;
                    } else {
                        completedLevels[0][index + 1] = true;
                    }
                }

                for (int index = 0; index < 300; ++index) {
                    if (data[index + 300] == 0) {
                        completedLevels[1][index + 1] = false;
                    } else {
                        completedLevels[1][index + 1] = true;
                    }
                }

                for (int index = 0; index < 300; ++index) {
                    bestTimes[index + 1][0] = data[index + 600];
                }

                for (int index = 0; index < 300; ++index) {
                    bestTimes[index + 1][1] = data[index + 900];
                }

                for (int index = 0; index < 300; ++index) {
                    bestTimes[index + 1][2] = data[index + 1200];
                }

                for (int index = 0; index < 300; ++index) {
                    bestTimes[index + 1][3] = data[index + 1500];
                }

                if (data[1850] == 0) {
                    musicOn = false;
                } else {
                    musicOn = true;
                }

                if (data[1851] == 0) {
                    narrowBoard = false;
                } else {
                    narrowBoard = true;
                }

                if (data[1852] == 0) {
                    showBackground = false;
                } else {
                    showBackground = true;
                }

                if (data[1853] == 0) {
                    useGemStones = false;
                } else {
                    useGemStones = true;
                }

                // The index is split into a high part (times 128) and a low part so that each fits
                // in a signed byte. For example, 250 is stored as 1 and 122 and read back as 1 *
                // 128 + 122 = 250.
                savedLevelIndex = data[1854] * 128 + data[1855];
                savedMode = data[1856];
                timerDigits[0] = data[1857];
                timerDigits[1] = data[1858];
                timerDigits[2] = data[1859];
                timerDigits[3] = data[1860];
                languageIndex = data[1861];
                hintMode = data[1862];
                int offset = 1900;

                for (int col = 0; col < 9; ++col) {
                    for (int row = 0; row < 9; ++row) {
                        savedBoard[col][row] = data[offset];
                        ++offset;
                    }
                }
            } else {
                // The write path rebuilds the whole record from memory and replaces record 1, so
                // every field must be current before any call with a mode other than 1.
                byte[] data = new byte[2100];

                for (int index = 0; index < 300; ++index) {
                    if (completedLevels[0][index + 1]) {
                        data[index] = 1;
                    } else {
                        data[index] = 0;
                    }
                }

                for (int index = 0; index < 300; ++index) {
                    if (completedLevels[1][index + 1]) {
                        data[index + 300] = 1;
                    } else {
                        data[index + 300] = 0;
                    }
                }

                for (int index = 0; index < 300; ++index) {
                    data[index + 600] = bestTimes[index + 1][0];
                }

                for (int index = 0; index < 300; ++index) {
                    data[index + 900] = bestTimes[index + 1][1];
                }

                for (int index = 0; index < 300; ++index) {
                    data[index + 1200] = bestTimes[index + 1][2];
                }

                for (int index = 0; index < 300; ++index) {
                    data[index + 1500] = bestTimes[index + 1][3];
                }

                if (!musicOn) {
                    data[1850] = 0;
                } else {
                    data[1850] = 1;
                }

                if (!narrowBoard) {
                    data[1851] = 0;
                } else {
                    data[1851] = 1;
                }

                if (!showBackground) {
                    data[1852] = 0;
                } else {
                    data[1852] = 1;
                }

                if (!useGemStones) {
                    data[1853] = 0;
                } else {
                    data[1853] = 1;
                }

                data[1854] = (byte) (savedLevelIndex / 128);
                data[1855] = (byte) (savedLevelIndex % 128);
                data[1856] = (byte) savedMode;
                data[1857] = timerDigits[0];
                data[1858] = timerDigits[1];
                data[1859] = timerDigits[2];
                data[1860] = timerDigits[3];
                data[1861] = (byte) languageIndex;
                data[1862] = (byte) hintMode;
                int offset = 1900;

                for (int col = 0; col < 9; ++col) {
                    for (int row = 0; row < 9; ++row) {
                        data[offset] = savedBoard[col][row];
                        ++offset;
                    }
                }

                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
        } finally {
            try {
                // store is still null here only if both open calls failed; the resulting exception
                // is swallowed by this inner catch.
                store.closeRecordStore();
                store = null;
                System.gc();
            } catch (Exception ex) {
            }

        }

    }

    /**
     * Starts the loop in run on a new thread; initGame must already have run.
     */
    public void startThread() {
        (this.gameThread = new Thread(this)).start();
    }

    /**
     * Each frame updates the state, requests a repaint and waits for it with serviceRepaints, so
     * one tick's paint finishes before the next tick starts; then the thread sleeps for frameDelay
     * ms. Once stopRequested is set, the loop ends and the MIDlet is destroyed.
     */
    public void run() {
        while (!stopRequested) {
            this.tick();
            this.repaint();
            this.serviceRepaints();

            try {
                Thread.sleep(frameDelay);
            } catch (Exception ex) {
            }
        }

        if (stopRequested) {
            this.midlet.destroyApp(false);
        }

    }

    /**
     * Only sets the flag. The game thread finishes its current frame and then destroys the MIDlet.
     */
    public void stopGame() {
        stopRequested = true;
    }

    /**
     * Leaves the board for the main menu without the continue entry.
     */
    private void showMainMenu() {
        inGameMode = false;
        this.setScreen(2);
    }

    /**
     * Turns a fire or 5 key into the action for the current screen. On the main menu's entry page
     * it also sets menuAction to the highlighted entry. On the board, a solved puzzle returns to
     * the main menu; otherwise actionPending is set, and updatePlaying uses it to step the cursor
     * cell's digit.
     */
    private void handleSelection() {
        if (screenState == 12) {
            exitRequested = 1;
        }

        if (screenState == 2) {
            if (menuPage == 1) {
                actionPending = 1;
            }

            if (menuPage == 2) {
                actionPending = 1;
            }

            if (menuPage == 3) {
                menuAction = menuIndex;
            }
        }

        if (screenState == 1) {
            if (solved) {
                this.showMainMenu();
                repaintNeeded = true;
            } else {
                actionPending = 1;
            }
        } else {
            actionPending = 1;
        }

    }

    /**
     * Runs first in every tick. It clears the previous tick's one-shot flags, then converts the
     * latest key into new ones. A matching branch clears pressedKey, so later branches in the same
     * call see no key and a press acts only once.
     */
    public void handleInput() {
        actionPending = 0;
        this.keyLeft = 0;
        this.keyRight = 0;
        this.keyUp = 0;
        this.keyDown = 0;
        backRequest = 0;
        fillRequest = 0;
        inputPending = false;
        // Any key forces a redraw on menu screens; the board tracks its own redraws through
        // redrawNeeded.
        if (pressedKey != 0 || pressedAction != 0) {
            holdTicks = 0;
            inputPending = true;
            if (screenState != 1) {
                repaintNeeded = true;
            }
        }

        if (pressedKey == KEY_NUM4 || pressedAction == LEFT) {
            this.keyLeft = 1;
            pressedKey = 0;
            pressedAction = 0;
        }

        if (pressedKey == KEY_NUM6 || pressedAction == RIGHT) {
            this.keyRight = 1;
            pressedKey = 0;
            pressedAction = 0;
        }

        if (pressedKey == KEY_NUM8 || pressedAction == DOWN) {
            this.keyDown = 1;
            pressedKey = 0;
            pressedAction = 0;
        }

        if (pressedKey == KEY_NUM2 || pressedAction == UP) {
            this.keyUp = 1;
            pressedKey = 0;
            pressedAction = 0;
        }

        // left soft key
        if (pressedKey == -6) {
            // On the board this empties the cursor cell; on other screens it means back. On the
            // language and sound screens it also confirms the highlighted entry.
            backRequest = 1;
            if (screenState == 13 || screenState == 30) {
                actionPending = 1;
            }

            pressedKey = 0;
        }

        if (pressedKey == KEY_NUM5 || pressedAction == FIRE) {
            this.handleSelection();
            pressedKey = 0;
            pressedAction = 0;
        }

        // right soft key
        if (pressedKey == -7) {
            // From the main menu opened during a game, this resumes the puzzle through menuAction
            // 1.
            if (inGameMode && screenState == 2) {
                menuAction = 1;
                pressedKey = 0;
            }

            // From an unsolved board this opens the main menu in game mode and leaves the board
            // intact.
            if (!inputLocked && !solved && screenState == 1 && tickReady) {
                inGameMode = true;
                this.setScreen(2);
                repaintNeeded = true;
                pressedKey = 0;
            }

            // tickReady is set by every update, so after the first tick this branch runs on any
            // screen; in the update code only the help screen acts on exitRequested.
            if (tickReady) {
                exitRequested = 1;
                pressedKey = 0;
            }

            if (screenState == 1 && solved) {
                this.showMainMenu();
                repaintNeeded = true;
                pressedKey = 0;
            }
        }

    }

    /**
     * Runs on the platform event thread and only records the key; handleInput interprets it on the
     * next tick. A second press before that tick replaces the first.
     */
    public void keyPressed(int keyCode) {
        pressedKey = keyCode;
        pressedAction = this.getGameAction(keyCode);
    }

    /**
     * Releasing a key drops any press that handleInput has not yet consumed.
     */
    public void keyReleased(int keyCode) {
        pressedKey = 0;
        pressedAction = 0;
    }

    /**
     * Resets the per-screen state that all screens share, applies the entry defaults of the target
     * screen, and sets screenState last. The level lists start with menuIndex 1, which their
     * update then clamps up to listStart.
     */
    private void setScreen(int screen) {
        messageIndex = 0;
        exitRequested = 0;
        actionPending = 0;
        backRequest = 0;
        repaintNeeded = true;
        menuIndex = 1;
        spareSelection = 0;
        pageDirection = 2;
        frameCount = 0;
        menuAction = 0;
        resultX = 0;
        resultY = 0;
        helpPageNumber = 1;
        cursorStart = 1;
        numberUnlocked[1] = true;
        if (screen == 2) {
            menuTickCount = 0;
            menuIndex = 2;
            if (inGameMode) {
                menuIndex = 1;
            }
        }

        if (screen == 10) {
            introTick = 0;
            introStage = 0;
        }

        if (screen == 4) {
            // Entering help loads the help text for the current language; leaving help calls
            // clearHelp.
            menuIndex = 3;
            this.loadHelp(languageIndex);
        }

        if (screen == 13) {
            menuIndex = 1;
        }

        if (screen == 8) {
            menuIndex = 1;
        }

        if (screen == 14) {
            scrollOffset = 0;
        }

        if (screen == 11) {
            scrollOffset = 0;
            selectedMode = 2;
            listStart = 1;
        }

        screenState = screen;
    }

    /**
     * Has three uses. With newGame 1 it loads puzzle level from scratch and resets the timer and
     * cursor. With level -98 it reloads the saved puzzle and board. Any other call, such as -99
     * with newGame 0, only clears the clash marks and returns to the board with the game
     * unchanged. Every path resets the solved state and switches to screen 1.
     */
    private void startPuzzle(int level, int gameMode, int newGame) {
        solvedDelay = 0;
        animStep = 0;
        gameWon = false;
        solved = false;

        for (int col = 0; col < 9; ++col) {
            for (int row = 0; row < 9; ++row) {
                conflictMask[col][row] = 0;
            }
        }

        if (newGame == 1) {
            // Starts the pre-game animation at pose 1 for introFrames ticks.
            introCountdown = introFrames;
            introFrame = 1;
            startLevel = level;
            difficulty = gameMode;
            if (gameMode == 1) {
                timerEnabled = false;
            }

            if (gameMode == 2) {
                timerEnabled = true;
            }

            cursorX = boardX;
            cursorY = boardY;
            cursorCol = 0;
            cursorRow = 0;
            lastSelected = -1;
            secondsOnes = 0;
            secondsTens = 0;
            minutesOnes = 0;
            minutesTens = 0;
            this.loadPuzzle(startLevel);

            for (int col = 0; col < 9; ++col) {
                for (int row = 0; row < 9; ++row) {
                    // Givens are copied from the solution, and every other cell starts empty.
                    if (fixedMask[col][row] == 1) {
                        board[col][row] = solution[col][row];
                    } else {
                        board[col][row] = 0;
                    }
                }
            }
        }

        // -98 resumes the saved game
        if (level == -98) {
            startLevel = savedLevelIndex;
            // The stored game keeps its own mode, so the gameMode argument has no effect here.
            difficulty = savedMode;
            cursorX = boardX;
            cursorY = boardY;
            if (difficulty == 1) {
                timerEnabled = false;
            }

            if (difficulty == 2) {
                timerEnabled = true;
            }

            cursorCol = 0;
            cursorRow = 0;
            lastSelected = -1;
            // The clock continues from the stored digits.
            secondsOnes = timerDigits[0];
            secondsTens = timerDigits[1];
            minutesOnes = timerDigits[2];
            minutesTens = timerDigits[3];
            this.loadPuzzle(startLevel);

            for (int col = 0; col < 9; ++col) {
                for (int row = 0; row < 9; ++row) {
                    if (fixedMask[col][row] == 1) {
                        board[col][row] = solution[col][row];
                    }
                }
            }

            // savedBoard is a full copy of the board taken when saving, givens included, and it
            // replaces the whole grid here.
            for (int col = 0; col < 9; ++col) {
                for (int row = 0; row < 9; ++row) {
                    board[col][row] = savedBoard[col][row];
                }
            }
        }

        // Resetting the reference time here keeps time spent in menus out of the count.
        if (timerEnabled) {
            lastTickMillis = System.currentTimeMillis();
        }

        screenState = 1;
        redrawNeeded = true;
    }

    /**
     * Advances the current menu screen using the one-tick flags from handleInput. Each screen
     * block moves menuIndex with left/right or up/down, clamps it, and turns actionPending or
     * backRequest into a screen change or a setting. menuAction is cleared at the end, so each
     * action runs for a single tick.
     */
    private void updateMenu() {
        tickReady = true;
        if (dismissCounter > 0) {
            --dismissCounter;
            repaintNeeded = true;
        }

        if (menuIndex < 1) {
            menuIndex = 1;
        }

        if (screenState == 2) {
            // Redraws twice in each 6-tick cycle, so the arrows that paint shows while frameCount
            // % 6 < 3 blink.
            if (frameCount % 6 == 0) {
                repaintNeeded = true;
            }

            if (frameCount % 6 == 3) {
                repaintNeeded = true;
            }

            ++menuTickCount;
            // Page 2 is checked before page 1, so a single key press advances only one page.
            if (menuPage == 2 && inputPending) {
                menuPage = 3;
            }

            if (menuPage == 1 && inputPending) {
                menuPage = 2;
            }

            if (menuPage == 3) {
                if (this.keyLeft == 1) {
                    --menuIndex;
                }

                if (this.keyRight == 1) {
                    ++menuIndex;
                }

                // Entries 1 to 5 wrap around. Outside a game entry 1 is skipped, so the range
                // becomes 2 to 5.
                if (menuIndex > 5) {
                    if (inGameMode) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 2;
                    }
                }

                if (!inGameMode && menuIndex < 2) {
                    menuIndex = 5;
                }

                if (menuIndex < 1) {
                    menuIndex = 5;
                }

                // Passing -99 leaves the board unchanged and returns to play.
                if (menuAction == 1) {
                    numberUnlocked[1] = true;
                    if (inGameMode) {
                        this.startPuzzle(-99, difficulty, 0);
                    }
                }

                if (menuAction == 2) {
                    numberUnlocked[1] = true;
                    this.setScreen(15);
                }

                if (menuAction == 3) {
                    numberUnlocked[1] = true;
                    // A saved game exists when savedLevelIndex is not negative; otherwise a
                    // message is shown for 10 ticks.
                    if (savedLevelIndex > -1) {
                        this.startPuzzle(-98, savedMode, 0);
                    } else {
                        dismissCounter = 10;
                        repaintNeeded = true;
                    }
                }

                if (menuAction == 4) {
                    numberUnlocked[1] = true;
                    this.setScreen(5);
                }

                // Save and quit. During a game, the current puzzle, mode, time and board become
                // the saved game. In both cases all progress and settings are written to the store
                // before the loop is stopped.
                if (menuAction == 5) {
                    if (inGameMode) {
                        savedLevelIndex = startLevel;
                        savedMode = difficulty;
                        timerDigits[0] = secondsOnes;
                        timerDigits[1] = secondsTens;
                        timerDigits[2] = minutesOnes;
                        timerDigits[3] = minutesTens;

                        for (int col = 0; col < 9; ++col) {
                            for (int row = 0; row < 9; ++row) {
                                savedBoard[col][row] = board[col][row];
                            }
                        }
                    }

                    this.syncRecordStore(2);
                    stopRequested = true;
                }
            }
        }

        // Left and right turn pages 1 to 13. Back returns to settings and the right soft key
        // returns to the main menu, and both free the help text first.
        if (screenState == 4) {
            menuAction = 0;
            if (this.keyLeft == 1) {
                pageDirection = 1;
                menuAction = 1;
                this.keyLeft = 0;
            }

            if (this.keyRight == 1) {
                pageDirection = 2;
                menuAction = 2;
                this.keyRight = 0;
            }

            if (menuAction == 1 && helpPageNumber > 1) {
                --helpPageNumber;
            }

            if (exitRequested == 1) {
                this.clearHelp();
                this.setScreen(2);
            }

            if (menuAction == 2 && helpPageNumber < 13) {
                ++helpPageNumber;
            }

            if (backRequest == 1) {
                this.clearHelp();
                this.setScreen(5);
            }
        }

        // Entries 1 to 7 are clamped, not wrapped. Leaving with back writes the settings to the
        // record store.
        if (screenState == 5) {
            if (backRequest == 1) {
                this.syncRecordStore(2);
                this.setScreen(2);
            }

            if (this.keyUp == 1) {
                --menuIndex;
            }

            if (this.keyDown == 1) {
                ++menuIndex;
            }

            if (menuIndex > 7) {
                menuIndex = 7;
            }

            if (menuIndex < 1) {
                menuIndex = 1;
            }

            if (actionPending == 1) {
                menuAction = menuIndex;
            }

            if (menuAction == 1) {
                // Music is switched through soundPlayer: a null resource when it is turned off,
                // and the tune at level 127 when it is turned on.
                musicOn = !musicOn;
                menuAction = 0;
                if (!musicOn) {
                    this.soundPlayer.play(null, 0);
                } else {
                    this.soundPlayer.play("/mrsudoku2.mid", 127);
                }
            }

            if (menuAction == 2) {
                // Negation swaps -1 and 1 and reloads the texts at once; a value of 0 would stay
                // 0.
                languageIndex = -languageIndex;
                this.loadLanguage(languageIndex);
                menuAction = 0;
            }

            if (menuAction == 3) {
                useGemStones = !useGemStones;
                menuAction = 0;
            }

            if (menuAction == 4) {
                // The hint level cycles 0, 1, 2 and back to 0.
                ++hintMode;
                if (hintMode == 3) {
                    hintMode = 0;
                }

                menuAction = 0;
            }

            if (menuAction == 5) {
                numberUnlocked[1] = true;
                this.setScreen(11);
            }

            if (menuAction == 6) {
                numberUnlocked[1] = true;
                this.setScreen(4);
            }

            if (menuAction == 7) {
                numberUnlocked[1] = true;
                this.setScreen(9);
            }
        }

        // Three difficulty lanterns, clamped 1 to 3. Choosing one opens the level list at
        // listStart 100 * menuIndex - 99, which gives 1, 101 or 201.
        if (screenState == 8) {
            menuAction = 0;
            if (this.keyLeft == 1) {
                --menuIndex;
            }

            if (this.keyRight == 1) {
                ++menuIndex;
            }

            if (menuIndex < 1) {
                menuIndex = 1;
            }

            if (menuIndex > 3) {
                menuIndex = 3;
            }

            if (actionPending == 1) {
                listStart = 100 * menuIndex - 99;
                this.setScreen(14);
            }

            if (backRequest == 1) {
                this.setScreen(15);
            }
        }

        // Choice between mode 1 (untimed) and mode 2 (timed), stored in selectedMode for the level
        // lists.
        if (screenState == 15) {
            menuAction = 0;
            if (this.keyLeft == 1) {
                --menuIndex;
            }

            if (this.keyRight == 1) {
                ++menuIndex;
            }

            if (menuIndex < 1) {
                menuIndex = 1;
            }

            if (menuIndex > 2) {
                menuIndex = 2;
            }

            if (actionPending == 1) {
                selectedMode = menuIndex;
                this.setScreen(8);
            }

            if (backRequest == 1) {
                this.setScreen(2);
            }
        }

        // menuIndex is the level number, limited to the 100 levels of the block. Selecting starts
        // puzzle index menuIndex - 1 as a new game, so level 101 loads index 100.
        if (screenState == 14) {
            if (this.keyUp == 1) {
                --menuIndex;
            }

            if (this.keyDown == 1) {
                ++menuIndex;
            }

            if (menuIndex < listStart) {
                menuIndex = listStart;
            }

            if (menuIndex > listStart + 99) {
                menuIndex = listStart + 99;
            }

            if (actionPending == 1) {
                this.startPuzzle(menuIndex - 1, selectedMode, 1);
            }

            if (backRequest == 1) {
                this.setScreen(8);
            }
        }

        // Screen 9 only waits for back, which returns to settings.
        if (screenState == 9) {
            menuIndex = 1;
            if (backRequest == 1) {
                this.setScreen(5);
            }
        }

        if (screenState == 10) {
            menuIndex = 0;
        }

        // Record list of levels 1 to 300 for the timed mode. It starts nothing, and back returns
        // to settings.
        if (screenState == 11) {
            if (this.keyUp == 1) {
                --menuIndex;
            }

            if (this.keyDown == 1) {
                ++menuIndex;
            }

            if (menuIndex < listStart) {
                menuIndex = listStart;
            }

            if (menuIndex > 300) {
                menuIndex = 300;
            }

            if (backRequest == 1) {
                this.setScreen(5);
            }
        }

        // First-start language choice: entry 1 sets -1 and entry 2 sets 1. The texts are loaded
        // and the choice is stored at once, then the sound choice follows.
        if (screenState == 13) {
            if (this.keyUp == 1) {
                --menuIndex;
            }

            if (this.keyDown == 1) {
                ++menuIndex;
            }

            if (menuIndex < 1) {
                menuIndex = 1;
            }

            if (menuIndex > 2) {
                menuIndex = 2;
            }

            if (actionPending == 1) {
                menuAction = menuIndex;
            }

            if (menuAction == 1) {
                languageIndex = -1;
                this.loadLanguage(languageIndex);
                this.syncRecordStore(2);
                repaintNeeded = true;
                this.setScreen(30);
            }

            if (menuAction == 2) {
                languageIndex = 1;
                this.loadLanguage(languageIndex);
                this.syncRecordStore(2);
                repaintNeeded = true;
                this.setScreen(30);
            }
        }

        // Entry 1 turns music and narrowBoard on, entry 2 turns both off, and the splash screen 10
        // follows. These flags are not written to the store here.
        if (screenState == 30) {
            if (this.keyUp == 1) {
                --menuIndex;
            }

            if (this.keyDown == 1) {
                ++menuIndex;
            }

            if (menuIndex < 1) {
                menuIndex = 1;
            }

            if (menuIndex > 2) {
                menuIndex = 2;
            }

            if (actionPending == 1) {
                menuAction = menuIndex;
            }

            if (menuAction == 1) {
                musicOn = true;
                narrowBoard = true;
                repaintNeeded = true;
                this.setScreen(10);
            }

            if (menuAction == 2) {
                musicOn = false;
                narrowBoard = false;
                repaintNeeded = true;
                this.setScreen(10);
            }
        }

        menuAction = 0;
    }

    /**
     * Adds one second once more than 1000 ms have passed since the last counted second, carrying
     * digit by digit. lastTickMillis is set to the current time, so any part beyond 1000 ms is
     * dropped. For example, 09:59 becomes 10:00: secondsOnes wraps, secondsTens reaches 6 and
     * wraps, minutesOnes reaches 10 and wraps, and minutesTens becomes 1. After 59:59 the clock
     * wraps to 00:00.
     */
    private void updateTimer() {
        long now = System.currentTimeMillis();
        if (now - lastTickMillis > 1000L) {
            redrawNeeded = true;
            lastTickMillis = now;
            ++secondsOnes;
            if (secondsOnes > 9) {
                secondsOnes = 0;
                ++secondsTens;
            }

            if (secondsTens > 5) {
                secondsTens = 0;
                ++minutesOnes;
            }

            if (minutesOnes > 9) {
                minutesOnes = 0;
                ++minutesTens;
            }

            if (minutesTens > 5) {
                minutesTens = 0;
            }

        }
    }

    /**
     * Returns 0 when the board is complete and valid, otherwise a code for the
     * last kind of problem found; marks cells clashing with the given cell.
     */
    private int checkConflicts(int col, int row) {
        int result = 0;

        for (int y = 0; y < 9; ++y) {
            for (int x = 0; x < 9; ++x) {
                conflictMask[x][y] = 0;
            }
        }

        // Any empty cell makes the result non-zero. Empty cells also equal one another in the
        // checks below, so an incomplete board never returns 0.
        for (int y = 0; y < 9; ++y) {
            for (int x = 0; x < 9; ++x) {
                if (board[x][y] == 0) {
                    result = 1;
                }
            }
        }

        // Row check: each cell is compared with every other column in the same row. Only cells
        // sharing the value at (col,row) are marked, never (col,row) itself.
        for (int y = 0; y < 9; ++y) {
            for (int x = 0; x < 9; ++x) {
                for (int other = 0; other < 9; ++other) {
                    if (x != other && board[x][y] == board[other][y]) {
                        result = 2;
                        if (col == x && row == y) {
                            conflictMask[other][y] = 1;
                        }
                    }
                }
            }
        }

        // Column check, the same as the row check but along the second index.
        for (int x = 0; x < 9; ++x) {
            for (int y = 0; y < 9; ++y) {
                for (int other = 0; other < 9; ++other) {
                    if (y != other && board[x][y] == board[x][other]) {
                        result = 3;
                        if (col == x && row == y) {
                            conflictMask[x][other] = 1;
                        }
                    }
                }
            }
        }

        // At hint level 1 the row and column marks are discarded here, so only box clashes
        // survive.
        if (hintMode == 1) {
            for (int y = 0; y < 9; ++y) {
                for (int x = 0; x < 9; ++x) {
                    conflictMask[x][y] = 0;
                }
            }
        }

        // Box check over each 3 by 3 block: x1,y1 and x2,y2 are positions inside the block at
        // boxX,boxY. It runs last, so a duplicate within any box sets the result to 4 whatever was
        // found before.
        for (int boxX = 0; boxX < 3; ++boxX) {
            for (int boxY = 0; boxY < 3; ++boxY) {
                for (int x1 = 0; x1 < 3; ++x1) {
                    for (int y1 = 0; y1 < 3; ++y1) {
                        for (int x2 = 0; x2 < 3; ++x2) {
                            for (int y2 = 0; y2 < 3; ++y2) {
                                if ((y1 != y2 || x1 != x2)
                                        && board[x1 + 3 * boxX][y1 + 3 * boxY] == board[x2 + 3 * boxX][y2 + 3 * boxY]) {
                                    result = 4;
                                    if (col == x1 + 3 * boxX && row == y1 + 3 * boxY) {
                                        conflictMask[x2 + 3 * boxX][y2 + 3 * boxY] = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Hint level 0 discards every mark.
        if (hintMode == 0) {
            for (int y = 0; y < 9; ++y) {
                for (int x = 0; x < 9; ++x) {
                    conflictMask[x][y] = 0;
                }
            }
        }

        if (fixedMask[cursorCol][cursorRow] == 0) {
            conflictMask[cursorCol][cursorRow] = 0;
        }

        return result;
    }

    /**
     * One tick on the board: run the pre-game poses, reveal the givens cell by cell, then handle
     * cursor moves and edits, advance the timer and detect a solved board. result starts at 1, so
     * the solved branch fires only on a tick where checkConflicts ran and returned 0.
     */
    private void updatePlaying() {
        tickReady = true;
        redrawNeeded = false;
        int result = 1;
        if (introCountdown > 0) {
            --introCountdown;
            // Pose timing: pose 1 lasts introFrames (20) ticks from startPuzzle, poses 2 and 3
            // last 10 ticks each, and pose 4 lasts 40. Each switch happens when the countdown
            // reaches 1. After pose 4 the reveal starts at animStep 83.
            if (introCountdown == 1) {
                if (introFrame < 4) {
                    ++introFrame;
                    redrawNeeded = true;
                    if (introFrame == 1) {
                        introCountdown = introFrames / 2;
                    }

                    if (introFrame == 2) {
                        introCountdown = introFrames / 2;
                    }

                    if (introFrame == 3) {
                        introCountdown = introFrames / 2;
                    }

                    if (introFrame == 4) {
                        introCountdown = introFrames * 2;
                    }
                } else {
                    introCountdown = 0;
                    introFrame = 0;
                    animStep = 83;
                    animCol = 0;
                    animRow = 0;
                    redrawNeeded = true;
                }
            }
        }

        if (introCountdown == 0) {
            // On the first tick 83 drops to 82, the step at which paint draws the empty board
            // image. On the next tick it goes from 82 to 81 and then straight on to 80.
            if (animStep > 81) {
                --animStep;
            }

            // the given stones appear one cell per tick
            if (animStep > 0 && animStep <= 81) {
                --animStep;
                // animRow advances fastest and wraps at 9 into animCol. paint draws the cell whose
                // first grid index equals animRow and whose second equals animCol, so the steps
                // cover each of the 81 cells once.
                ++animRow;
                if (animRow == 9) {
                    animRow = 0;
                    ++animCol;
                }

                if (animStep == 0) {
                    redrawNeeded = true;
                }
            }

            // Input is taken only after the reveal has finished and while the puzzle is unsolved.
            if (animStep == 0 && !inputLocked && !solved) {
                if (this.keyRight == 1 && cursorCol < 8) {
                    cursorX += cellWidth;
                    ++cursorCol;
                    redrawNeeded = true;
                }

                if (this.keyLeft == 1 && cursorCol > 0) {
                    cursorX -= cellWidth;
                    --cursorCol;
                    redrawNeeded = true;
                }

                if (this.keyDown == 1 && cursorRow < 8) {
                    cursorY += cellHeight;
                    ++cursorRow;
                    redrawNeeded = true;
                }

                if (this.keyUp == 1 && cursorRow > 0) {
                    cursorY -= cellHeight;
                    --cursorRow;
                    redrawNeeded = true;
                }

                // After a move, the clash marks are recomputed for the new cursor cell; on a given
                // cell all marks are cleared instead.
                if (redrawNeeded) {
                    if (fixedMask[cursorCol][cursorRow] != 0) {
                        for (int col = 0; col < 9; ++col) {
                            for (int row = 0; row < 9; ++row) {
                                conflictMask[col][row] = 0;
                            }
                        }
                    } else {
                        this.checkConflicts(cursorCol, cursorRow);
                    }
                }

                // Copies the whole solution onto the board and checks it, which ends the puzzle as
                // solved.
                if (fillRequest == 1) {
                    for (int col = 0; col < 9; ++col) {
                        for (int row = 0; row < 9; ++row) {
                            board[col][row] = solution[col][row];
                        }
                    }

                    result = this.checkConflicts(0, 0);
                    redrawNeeded = true;
                }

                // Back empties the cursor cell unless it is a given.
                if (backRequest == 1) {
                    if (fixedMask[cursorCol][cursorRow] == 0) {
                        board[cursorCol][cursorRow] = 0;
                    }

                    redrawNeeded = true;
                }

                // Selecting cycles an editable cell through 0, 1, ..., 9 and back to 1, then
                // checks the board. A given cell is left unchanged but is still checked.
                if (actionPending == 1) {
                    if (fixedMask[cursorCol][cursorRow] == 0) {
                        ++board[cursorCol][cursorRow];
                        if (board[cursorCol][cursorRow] > 9) {
                            board[cursorCol][cursorRow] = 1;
                        }
                    }

                    result = this.checkConflicts(cursorCol, cursorRow);
                    redrawNeeded = true;
                }

                if (timerEnabled) {
                    this.updateTimer();
                }

                // Solved: in timed mode, a new best time is stored when the level was never
                // completed before or when the elapsed seconds beat the stored best. The level is
                // then marked complete and the 50-tick solved animation starts.
                if (result == 0) {
                    solved = true;
                    if (difficulty == 2) {
                        int newRecord = 0;
                        int levelSlot = startLevel + 1;
                        // Both times are converted to seconds; for example 01:35 is 5 + 3 * 10 + 1
                        // * 60 + 0 * 600 = 95.
                        int elapsed = secondsOnes + secondsTens * 10 + minutesOnes * 60 + minutesTens * 60 * 10;
                        int best = bestTimes[levelSlot][0] + bestTimes[levelSlot][1] * 10 + bestTimes[levelSlot][2] * 60 + bestTimes[levelSlot][3] * 60 * 10;
                        if (completedLevels[difficulty - 1][levelSlot] && elapsed < best) {
                            newRecord = 1;
                        }

                        if (!completedLevels[difficulty - 1][levelSlot]) {
                            newRecord = 1;
                        }

                        if (newRecord == 1) {
                            bestTimes[levelSlot][0] = secondsOnes;
                            bestTimes[levelSlot][1] = secondsTens;
                            bestTimes[levelSlot][2] = minutesOnes;
                            bestTimes[levelSlot][3] = minutesTens;
                        }
                    }

                    // completedLevels uses level numbers 1 to 300, one above the puzzle index.
                    completedLevels[difficulty - 1][startLevel + 1] = true;
                    solvedDelay = 50;
                }
            }
        }

        // Solved animation over 50 ticks: pose 1 appears when the countdown reaches 30, pose 2 at
        // 20, and pose 1 again at 10 and 0. At 0 paint also shows the solved message.
        if (solvedDelay > 0) {
            --solvedDelay;
            if (solvedDelay == 30) {
                introFrame = 1;
                redrawNeeded = true;
            }

            if (solvedDelay == 20) {
                introFrame = 2;
                redrawNeeded = true;
            }

            if (solvedDelay == 10) {
                introFrame = 1;
                redrawNeeded = true;
            }

            if (solvedDelay == 0) {
                introFrame = 1;
                redrawNeeded = true;
            }
        }

    }

    /**
     * handleInput must run before the update so that the flags it sets are seen in the same tick.
     */
    private void tick() {
        this.handleInput();
        ++frameCount;
        if (screenState == 1) {
            this.updatePlaying();
        } else {
            this.updateMenu();
        }

    }

    /**
     * On the board the bottom-right corner shows the menu arrow; on other screens it shows the
     * back image.
     */
    private void drawBackButton(Graphics g) {
        if (screenState == 1) {
            g.drawImage(this.menuArrow, screenWidth - 53, screenHeight - 13, 0);
        } else {
            g.drawImage(this.backButton, screenWidth - 20, screenHeight - 18, 0);
        }

    }

    private void drawHomeButton(Graphics g) {
        g.drawImage(this.backButton, 10, screenHeight - 18, 0);
    }

    private void drawDeleteButton(Graphics g) {
        g.drawImage(this.deleteIcon, 14, screenHeight - 13, 0);
    }

    /**
     * Draws from the shared state in layers: the splash, the stone reveal, a full board redraw
     * when redrawNeeded is set, the cursor on every board frame, and menu screens when
     * repaintNeeded is set. Parts whose flag is clear are not drawn in this frame.
     */
    public void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (screenState == 10) {
            if (introStage == 0) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.splashLogo, centerX - this.splashLogo.getWidth() / 2, (screenHeight - this.splashLogo.getHeight()) / 2, 0);
                // The splash stays for 40 painted frames. The switch to the main menu and the
                // start of the music happen here in paint, not in updateMenu.
                if (introTick < 40) {
                    ++introTick;
                } else {
                    if (musicOn) {
                        this.soundPlayer.play("/mrsudoku2.mid", 127);
                    }

                    this.setScreen(2);
                }
            }
        }

        if (screenState == 1 && animStep > 0) {
            // Step 82 is the first reveal frame and lays down the board image once. Each later
            // frame draws only the stone of the current reveal cell, and only if that cell is a
            // given.
            if (animStep == 82) {
                g.drawImage(this.boardImage, 0, 0, 0);
            }

            for (int x = 0; x < 9; ++x) {
                for (int y = 0; y < 9; ++y) {
                    if (animCol == y && animRow == x && solution[x][y] > 0 && fixedMask[x][y] == 1) {
                        if (!useGemStones) {
                            g.drawImage(this.stoneImages[solution[x][y]], cellWidth * x + boardX, cellHeight * y + boardY, 0);
                        } else {
                            g.drawImage(this.stoneGemSetImages[solution[x][y]], cellWidth * x + boardX, cellHeight * y + boardY, 0);
                        }
                    }
                }
            }
        }

        if (screenState == 1 && redrawNeeded && animStep == 0) {
            g.fillRect(0, 0, screenWidth, screenHeight);
            // While the pre-game countdown runs, the background and the current pose replace the
            // board; pose 4 is drawn 18 pixels right of centre.
            if (introCountdown > 0) {
                g.drawImage(this.backgroundImage, 0, 0, 0);
                int manOffset = 0;
                if (introFrame == 4) {
                    manOffset = 18;
                }

                g.drawImage(this.manShadow, centerX - this.manShadow.getWidth() / 2, 270, 0);
                g.drawImage(this.manImages[introFrame], centerX - this.manImages[introFrame].getWidth() / 2 + manOffset, 275 - this.manImages[introFrame].getHeight(), 0);
            }

            if (introCountdown == 0) {
                if (showBackground) {
                    g.drawImage(this.boardImage, 0, 0, 0);
                }

                this.drawBackButton(g);
                this.drawDeleteButton(g);

                for (int x = 0; x < 9; ++x) {
                    for (int y = 0; y < 9; ++y) {
                        // Given stones come from solution and player stones from board, each in
                        // its own style. The red or wrong overlay is drawn on given stones from
                        // hint level 1 upward, and on player stones only at level 2.
                        if (solution[x][y] > 0 && fixedMask[x][y] == 1) {
                            if (!useGemStones) {
                                g.drawImage(this.stoneImages[solution[x][y]], cellWidth * x + boardX,
                                        cellHeight * y + boardY, 0);
                                if (hintMode > 0 && conflictMask[x][y] == 1) {
                                    g.drawImage(this.stoneRedImages[solution[x][y]], cellWidth * x + boardX,
                                            cellHeight * y + boardY, 0);
                                }
                            } else {
                                g.drawImage(this.stoneGemSetImages[solution[x][y]],
                                        cellWidth * x + boardX, cellHeight * y + boardY, 0);
                                if (hintMode > 0 && conflictMask[x][y] == 1) {
                                    g.drawImage(this.stoneGemWrongImages[solution[x][y]],
                                            cellWidth * x + boardX, cellHeight * y + boardY, 0);
                                }
                            }
                        }

                        if (board[x][y] > 0 && fixedMask[x][y] == 0) {
                            if (!useGemStones) {
                                g.drawImage(this.stoneYellowImages[board[x][y]], cellWidth * x + boardX,
                                        cellHeight * y + boardY, 0);
                                if (hintMode > 1 && conflictMask[x][y] == 1) {
                                    g.drawImage(this.stoneRedImages[board[x][y]], cellWidth * x + boardX,
                                            cellHeight * y + boardY, 0);
                                }
                            } else {
                                g.drawImage(this.stoneGemImages[board[x][y]], cellWidth * x + boardX,
                                        cellHeight * y + boardY, 0);
                                if (hintMode > 1 && conflictMask[x][y] == 1) {
                                    g.drawImage(this.stoneGemWrongImages[board[x][y]], cellWidth * x + boardX,
                                            cellHeight * y + boardY, 0);
                                }
                            }
                        }
                    }
                }

                if (timerEnabled) {
                    // The clock reads minutes then seconds, tens digit first.
                    this.drawText(g, "" + minutesTens + minutesOnes + ":" + secondsTens + secondsOnes,
                            centerX, screenHeight - 20, ALIGN_CENTER, 1);
                }

                // Four dots mark the inner corners of the 3 by 3 boxes; the first is at x = 30 +
                // 60 - 4 = 86.
                g.drawImage(this.dotImage, boardX + cellWidth * 3 - 4,
                        boardY + cellHeight * 3 - 2, 0);
                g.drawImage(this.dotImage, boardX + cellWidth * 6 - 4,
                        boardY + cellHeight * 3 - 2, 0);
                g.drawImage(this.dotImage, boardX + cellWidth * 3 - 4,
                        boardY + cellHeight * 6 - 2, 0);
                g.drawImage(this.dotImage, boardX + cellWidth * 6 - 4,
                        boardY + cellHeight * 6 - 2, 0);
                // Once the solved countdown reaches 30, the background and the pose cover the
                // board.
                if (solved && solvedDelay <= 30) {
                    g.drawImage(this.backgroundImage, 0, 0, 0);
                    g.drawImage(this.manShadow, centerX - this.manShadow.getWidth() / 2, 270, 0);
                    g.drawImage(this.manImages[introFrame], centerX - this.manImages[introFrame].getWidth() / 2,
                            275 - this.manImages[introFrame].getHeight(), 0);
                    if (solvedDelay == 0) {
                        this.drawText(g, messages[63], centerX, 135, ALIGN_CENTER, 2);
                    }
                }
            }
        }

        // The cursor is drawn on every board frame, even without a full redraw. cursorImage2 marks
        // a given cell and cursorImage1 an editable one.
        if (screenState == 1 && introCountdown == 0 && !solved) {
            if (fixedMask[cursorCol][cursorRow] == 1) {
                g.drawImage(this.cursorImage2, cursorX - 1, cursorY - 1, 0);
            } else {
                g.drawImage(this.cursorImage1, cursorX - 1, cursorY - 1, 0);
            }
        }

        // Menu screens are drawn only when repaintNeeded is set, and the flag is cleared at the
        // end of this block.
        if (repaintNeeded) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (screenState != 1 && screenState != 10) {
                g.drawImage(this.backgroundImage, 0, 0, 0);
                if (screenState == 2 && inGameMode) {
                    this.drawBackButton(g);
                }

                if (screenState != 2) {
                    this.drawHomeButton(g);
                }

                if (screenState == 2 && inGameMode) {
                    this.drawText(g, messages[1], centerX, 1, ALIGN_CENTER, 2);
                }
            }

            if (screenState == 2) {
                g.drawImage(this.tsmanLogo, 44, 142, 0);
                if (menuPage == 1) {
                    this.drawText(g, messages[3], centerX, screenHeight - 12, ALIGN_CENTER, 2);
                }

                if (menuPage == 2) {
                    textY = 250;
                    this.drawText(g, messages[4], centerX, 16 + textY, ALIGN_CENTER, 1);
                    this.drawText(g, messages[5], centerX, 26 + textY, ALIGN_CENTER, 1);
                    this.drawText(g, messages[6], centerX, 36 + textY, ALIGN_CENTER, 1);
                    this.drawText(g, messages[3], centerX, screenHeight - 12, ALIGN_CENTER, 2);
                }

                if (menuPage == 3) {
                    textY = 48;
                    // The arrows show for three ticks out of every six; updateMenu raises
                    // repaintNeeded at ticks 0 and 3 of each cycle so the change appears.
                    if (frameCount % 6 < 3) {
                        this.drawText(g, "<<", 5, screenHeight - textY, ALIGN_LEFT, 1);
                        this.drawText(g, ">>", screenWidth - 5, screenHeight - textY, ALIGN_RIGHT, 1);
                    }

                    // Outside a game, entries 2 to 5 show messages 11 to 14. In a game, entry 1
                    // shows message 10 and entry 5 shows message 15 instead of 14.
                    if (!inGameMode) {
                        if (menuIndex == 2) {
                            this.drawText(g, messages[11], centerX, screenHeight - textY, ALIGN_CENTER, 2);
                        }

                        if (menuIndex == 3) {
                            this.drawText(g, messages[12], centerX, screenHeight - textY, ALIGN_CENTER, 2);
                        }

                        if (menuIndex == 4) {
                            this.drawText(g, messages[13], centerX, screenHeight - textY, ALIGN_CENTER, 2);
                        }

                        if (menuIndex == 5) {
                            this.drawText(g, messages[14], centerX, screenHeight - textY, ALIGN_CENTER, 2);
                        }
                    } else {
                        if (menuIndex == 1) {
                            this.drawText(g, messages[10], centerX, screenHeight - textY, ALIGN_CENTER, 2);
                        }

                        if (menuIndex == 2) {
                            this.drawText(g, messages[11], centerX, screenHeight - textY, ALIGN_CENTER, 2);
                        }

                        if (menuIndex == 3) {
                            this.drawText(g, messages[12], centerX, screenHeight - textY, ALIGN_CENTER, 2);
                        }

                        if (menuIndex == 4) {
                            this.drawText(g, messages[13], centerX, screenHeight - textY, ALIGN_CENTER, 2);
                        }

                        if (menuIndex == 5) {
                            this.drawText(g, messages[15], centerX, screenHeight - textY, ALIGN_CENTER, 2);
                        }
                    }

                    // Shown for the 10 ticks after choosing to resume when no game is saved.
                    if (dismissCounter > 0) {
                        this.drawText(g, messages[16], centerX, screenHeight - textY + 11, ALIGN_CENTER, 2);
                    }
                }
            } else if (screenState == 8) {
                this.drawText(g, messages[20], centerX, 130, ALIGN_CENTER, 1);
                this.drawText(g, messages[21], centerX, 142, ALIGN_CENTER, 1);
                // Three lanterns 50 pixels apart, centred on centerX. The selected one gets the
                // lit image, the hand and its caption at y 260.
                labelX = 16;
                label1X = centerX - 50 - labelX;
                label1Y = 170;
                label2X = centerX - labelX;
                label2Y = 170;
                label3X = centerX + 50 - labelX;
                label3Y = 170;
                g.drawImage(this.lanternIcon, label1X, label1Y, 0);
                g.drawImage(this.lanternIcon, label2X, label2Y, 0);
                g.drawImage(this.lanternIcon, label3X, label3Y, 0);
                if (menuIndex == 1) {
                    g.drawImage(this.oewImage, label1X + 6, label1Y + 8, 0);
                    g.drawImage(this.handIcon, label1X + 10, label1Y + 29, 0);
                    this.drawText(g, messages[22], centerX, 260, ALIGN_CENTER, 1);
                } else {
                    g.drawImage(this.oebImage, label1X + 6, label1Y + 8, 0);
                }

                if (menuIndex == 2) {
                    g.drawImage(this.omwImage, label2X + 6, label2Y + 8, 0);
                    g.drawImage(this.handIcon, label2X + 10, label2Y + 29, 0);
                    this.drawText(g, messages[23], centerX, 260, ALIGN_CENTER, 1);
                } else {
                    g.drawImage(this.ombImage, label2X + 6, label2Y + 8, 0);
                }

                if (menuIndex == 3) {
                    g.drawImage(this.ohwImage, label3X + 6, label3Y + 8, 0);
                    g.drawImage(this.handIcon, label3X + 10, label3Y + 29, 0);
                    this.drawText(g, messages[24], centerX, 260, ALIGN_CENTER, 1);
                } else {
                    g.drawImage(this.ohbImage, label3X + 6, label3Y + 8, 0);
                }
            }

            if (screenState == 14 || screenState == 11) {
                String title = messages[25];
                if (selectedMode == 2) {
                    title = messages[26];
                }

                if (screenState == 14) {
                    this.drawText(g, title, centerX, 9, ALIGN_CENTER, 2);
                }

                if (screenState == 14) {
                    this.drawText(g, messages[27], centerX, 130, ALIGN_CENTER, 1);
                    this.drawText(g, messages[28], centerX, 142, ALIGN_CENTER, 1);
                }

                if (screenState == 11) {
                    this.drawText(g, messages[29], centerX, 130, ALIGN_CENTER, 1);
                    this.drawText(g, messages[30], centerX, 142, ALIGN_CENTER, 1);
                }

                int shown = 0;
                int visibleRows = 13;
                // Scrolling keeps menuIndex inside the 13 visible rows and moves the window one
                // row per redraw. For example, with listStart 101 and offset 0 the rows show 101
                // to 113; menuIndex 114 raises the offset to 1, so rows 102 to 114 show.
                if (menuIndex > listStart + scrollOffset + visibleRows - 1) {
                    ++scrollOffset;
                }

                if (menuIndex < listStart + scrollOffset + 0) {
                    --scrollOffset;
                }

                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                int listTop = 148;

                // Rows are 10 pixels apart starting at y 158, and the selected row gets a
                // highlight bar and style 2 text.
                for (int level = listStart + scrollOffset; level < listStart + visibleRows + scrollOffset; ++level) {
                    ++shown;
                    int style;
                    if (menuIndex == level) {
                        style = 2;
                    } else {
                        style = 1;
                    }

                    if (style == 2) {
                        g.setColor(128, 128, 255);
                        g.fillRect(6, 10 * shown + listTop - 1, screenWidth - 12, 11);
                    }

                    this.drawText(g, messages[31] + level, 8, 10 * shown + listTop, ALIGN_LEFT, style);
                    // A completed level in timed mode shows its best time as mm:ss, built from
                    // bestTimes digits 3, 2, 1, 0; other states show a fixed text.
                    if (completedLevels[selectedMode - 1][level]) {
                        if (selectedMode == 2) {
                            this.drawText(g, messages[32] + " " + bestTimes[level][3] + bestTimes[level][2] + ":" + bestTimes[level][1] + bestTimes[level][0], screenWidth - 8, 10 * shown + listTop, ALIGN_RIGHT, style);
                        } else {
                            this.drawText(g, messages[33], screenWidth - 8, 10 * shown + listTop, ALIGN_RIGHT, style);
                        }
                    } else {
                        this.drawText(g, messages[34], screenWidth - 8, 10 * shown + listTop, ALIGN_RIGHT, style);
                    }
                }
            } else if (screenState == 15) {
                this.drawText(g, messages[35], centerX, 130, ALIGN_CENTER, 1);
                this.drawText(g, messages[36], centerX, 142, ALIGN_CENTER, 1);
                labelX = 16;
                // Two lanterns placed 35 pixels either side of centerX, highlighted the same way
                // as on the difficulty screen.
                label1X = centerX - 35 - labelX;
                label1Y = 170;
                label2X = centerX + 35 - labelX;
                label2Y = 170;
                g.drawImage(this.lanternIcon, label1X, label1Y, 0);
                g.drawImage(this.lanternIcon, label2X, label2Y, 0);
                if (menuIndex == 1) {
                    g.drawImage(this.gcwImage, label1X + 6, label1Y + 8, 0);
                    g.drawImage(this.handIcon, label1X + 10, label1Y + 29, 0);
                    this.drawText(g, messages[25], centerX, 260, ALIGN_CENTER, 1);
                } else {
                    g.drawImage(this.gcbImage, label1X + 6, label1Y + 8, 0);
                }

                if (menuIndex == 2) {
                    g.drawImage(this.gtwImage, label2X + 7, label2Y + 8, 0);
                    g.drawImage(this.handIcon, label2X + 10, label2Y + 29, 0);
                    this.drawText(g, messages[26], centerX, 260, ALIGN_CENTER, 1);
                } else {
                    g.drawImage(this.gtbImage, label2X + 7, label2Y + 8, 0);
                }
            } else if (screenState == 4) {
                this.drawText(g, messages[40], centerX, 130, ALIGN_CENTER, 2);
                textY = 140;

                for (int line = 0; line < 9; ++line) {
                    int lineX = 35;
                    int align = ALIGN_LEFT;
                    if (line + (helpPageNumber - 1) * 9 == 113) {
                        lineX = centerX;
                        align = ALIGN_CENTER;
                    }

                    if (languageIndex == -1 && line + (helpPageNumber - 1) * 9 == 9) {
                        lineX = centerX;
                        align = ALIGN_CENTER;
                    }

                    if (languageIndex == -1 && line + (helpPageNumber - 1) * 9 == 10) {
                        lineX = centerX;
                        align = ALIGN_CENTER;
                    }

                    this.drawText(g, helpTexts[line + (helpPageNumber - 1) * 9], lineX, 20 + 10 * line + textY, align, 1);
                }

                if (helpPageNumber > 1) {
                    this.drawText(g, "<<", 40, screenHeight - 30, ALIGN_LEFT, 1);
                }

                this.drawText(g, messages[41] + " " + helpPageNumber, centerX, screenHeight - 30, ALIGN_CENTER, 1);
                if (helpPageNumber < 13) {
                    this.drawText(g, ">>", screenWidth - 40, screenHeight - 30, ALIGN_RIGHT, 1);
                }
            } else if (screenState == 5) {
                textY = 62;
                int columnX = 40;
                this.drawText(g, messages[42], centerX, 130, ALIGN_CENTER, 1);
                g.setColor(128, 128, 255);
                // The highlight bar sits at y = 10 * menuIndex + 141, one pixel above the text row
                // 90 + textY + 10 * (menuIndex - 1) of the selected entry.
                g.fillRect(35, 10 * menuIndex + textY - 1 + 80, screenWidth - 70, 11);
                int style;
                if (menuIndex == 1) {
                    style = 2;
                } else {
                    style = 1;
                }

                this.drawText(g, messages[44], columnX, 90 + textY, ALIGN_LEFT, style);
                if (menuIndex == 2) {
                    style = 2;
                } else {
                    style = 1;
                }

                this.drawText(g, messages[46], columnX, 100 + textY, ALIGN_LEFT, style);
                if (menuIndex == 3) {
                    style = 2;
                } else {
                    style = 1;
                }

                this.drawText(g, messages[47], columnX, 110 + textY, ALIGN_LEFT, style);
                if (menuIndex == 4) {
                    style = 2;
                } else {
                    style = 1;
                }

                this.drawText(g, messages[48], columnX, 120 + textY, ALIGN_LEFT, style);
                if (menuIndex == 1) {
                    style = 2;
                } else {
                    style = 1;
                }

                // The right column shows the current value of each setting: music on or off,
                // language, stone style, and hint level (messages 55, 56 and 58).
                if (musicOn) {
                    this.drawText(g, messages[49], screenWidth - columnX, 90 + textY, ALIGN_RIGHT, style);
                } else {
                    this.drawText(g, messages[50], screenWidth - columnX, 90 + textY, ALIGN_RIGHT, style);
                }

                if (menuIndex == 2) {
                    style = 2;
                } else {
                    style = 1;
                }

                if (languageIndex == -1) {
                    this.drawText(g, messages[51], screenWidth - columnX, 100 + textY, ALIGN_RIGHT, style);
                } else {
                    this.drawText(g, messages[52], screenWidth - columnX, 100 + textY, ALIGN_RIGHT, style);
                }

                if (menuIndex == 3) {
                    style = 2;
                } else {
                    style = 1;
                }

                if (useGemStones) {
                    this.drawText(g, messages[53], screenWidth - columnX, 110 + textY, ALIGN_RIGHT, style);
                } else {
                    this.drawText(g, messages[54], screenWidth - columnX, 110 + textY, ALIGN_RIGHT, style);
                }

                if (menuIndex == 4) {
                    style = 2;
                } else {
                    style = 1;
                }

                if (hintMode == 0) {
                    this.drawText(g, messages[55], screenWidth - columnX, 120 + textY, ALIGN_RIGHT, style);
                }

                if (hintMode == 1) {
                    this.drawText(g, messages[56], screenWidth - columnX, 120 + textY, ALIGN_RIGHT, style);
                }

                if (hintMode == 2) {
                    this.drawText(g, messages[58], screenWidth - columnX, 120 + textY, ALIGN_RIGHT, style);
                }

                if (menuIndex == 5) {
                    style = 2;
                } else {
                    style = 1;
                }

                this.drawText(g, messages[59], columnX, 130 + textY, ALIGN_LEFT, style);
                if (menuIndex == 6) {
                    style = 2;
                } else {
                    style = 1;
                }

                this.drawText(g, messages[40], columnX, 140 + textY, ALIGN_LEFT, style);
                if (menuIndex == 7) {
                    style = 2;
                } else {
                    style = 1;
                }

                this.drawText(g, messages[60], columnX, 150 + textY, ALIGN_LEFT, style);
            } else if (screenState == 9) {
                this.drawText(g, messages[60], centerX, 130, ALIGN_CENTER, 2);
                textY = 110;
                this.drawText(g, "MR. SUDOKU", centerX, 50 + textY, ALIGN_CENTER, 1);
                this.drawText(g, "(V1.0)", centerX, 62 + textY, ALIGN_CENTER, 1);
                this.drawText(g, "(C) 2005 BRIGHTLEAF", centerX, 78 + textY, ALIGN_CENTER, 1);
                this.drawText(g, messages[62], centerX, 102 + textY, ALIGN_CENTER, 2);
                this.drawText(g, "SUPPORT@BRIGHTLEAF.EXAMPLE", centerX, 118 + textY, ALIGN_CENTER, 1);
                this.drawText(g, "WWW.BRIGHTLEAF.EXAMPLE", centerX, 130 + textY, ALIGN_CENTER, 1);
            } else if (screenState == 13) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(128, 128, 255);
                // Bar for entry 1 or 2 at y = 10 * menuIndex + menuTop - 10, which is 148 or 158,
                // one pixel above the text rows at menuTop + 1 and menuTop + 11.
                g.fillRect(44, 10 * menuIndex + menuTop + 1 - 11, screenWidth - 88, 11);
                this.drawText(g, messages[46], centerX, menuTop - 20, ALIGN_CENTER, 1);
                this.drawText(g, messages[61], centerX, menuTop - 10, ALIGN_CENTER, 1);
                this.drawText(g, messages[51], centerX, menuTop + 1, ALIGN_CENTER, 1);
                this.drawText(g, messages[52], centerX, menuTop + 11, ALIGN_CENTER, 1);
            } else if (screenState == 30) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(128, 128, 255);
                // Same bar layout as the language screen, for the two sound choices.
                g.fillRect(44, 10 * menuIndex + menuTop + 1 - 11, screenWidth - 88, 11);
                this.drawText(g, messages[65], centerX, menuTop - 20, ALIGN_CENTER, 1);
                this.drawText(g, messages[66], centerX, menuTop - 10, ALIGN_CENTER, 1);
                this.drawText(g, messages[67], centerX, menuTop + 1, ALIGN_CENTER, 1);
                this.drawText(g, messages[68], centerX, menuTop + 11, ALIGN_CENTER, 1);
            }

            repaintNeeded = false;
        }

    }
}
