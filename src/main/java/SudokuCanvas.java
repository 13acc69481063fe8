/*
 * Runs a Sudoku game on a Nokia full-screen canvas. A separate thread calls updateFrame, repaint
 * and serviceRepaints, then sleeps frameDelay ms, until quitRequested is set and the MIDlet is
 * destroyed. keyPressed only records the latest key code and game action; each frame, processInput
 * turns that into one-frame flags (directions, fireKey, backFlag, pendingAction), which updateGame
 * consumes on the board screen (screenState 1) and updateMenus consumes on every other screen.
 * Almost all state is static and shared between the update step and paint: paint redraws the board
 * only when dirtyFlag is set and the menus only when needsRedraw is set, while setScreen switches
 * screens and resets per-screen state. Puzzles, text and the bitmap font come from bundled
 * resources, and progress and settings live in one record-store record that initGame reads and
 * syncRecordStore(2) writes back; initGame must run before the first frame because it allocates
 * every array the loop and paint read.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run() on this canvas is the game loop started by startThread;
 * extending the Nokia full-screen canvas lets the soft-key codes -6 and -7 handled in processInput
 * reach keyPressed.
 */
class SudokuCanvas extends FullCanvas implements Runnable {
      
    final static int stateMenu = 0;
    final static int stateHelp = 1;
    final static int stateGame = 3;    
    /**
     * Screen codes compared directly as numbers by the update and paint code: 1 board, 2 main
     * menu, 4 help pages, 5 options, 8 choice of a block of 100 puzzles, 9 info screen, 10 logo
     * splash, 11 and 14 puzzle lists, 13 first language choice, 15 choice of timed or untimed
     * play, 30 sound choice.
     */
    static int screenState;     // Bildschirmzustand
    
    Thread gameThread;          // Gamethread
    /**
     * Used to open the text resources through its class and to call destroyApp once the game loop
     * ends.
     */
    private MrSuDoku midlet;    // MIDlet
    
    /**
     * Zero-based puzzle number; completed and bestTimes use slot currentPuzzle + 1, so list entry
     * 101 starts puzzle 100 and records into slot 101.
     */
    static int currentPuzzle;       // Puzzle Nummer  
    static int selectionIndex;
 
    static int pageDirection;       // Letzte Blätterrichtung    
    /**
     * Action code for the current frame, set from menuSelection by fire or by handleAction;
     * updateMenus runs the matching branch and clears it at its end so it never carries into the
     * next frame.
     */
    static int pendingAction;       // Aktion
    
    static boolean quitRequested;   // Spiel beenden
    /**
     * While true, updateGame ignores cursor, digit, delete and solve input, and the -7 key does
     * not leave the board.
     */
    static boolean pausedFlag;      // Pause     
    
    /**
     * The loop sleeps this long after each frame, so a frame lasts at least 30 ms plus update and
     * paint time; every timer counted in frames (animDelay, solvedTimer, messageTimer, the splash
     * counter) stretches with it.
     */
    static int frameDelay;          // Pause zwischen zwei Frames in ms    
    /**
     * Layout is computed from these fixed values, not from the canvas size; centerX is half of
     * 176.
     */
    static int screenWidth = 176, screenHeight = 208;
    
    /**
     * Pixel position of the cursor cell, kept equal to boardOffsetX + cursorCol * cellWidth (and
     * the matching formula for Y); for example, column 4 gives 7 + 72 = 79. updateGame changes
     * both forms together.
     */
    static int cursorX;             // Cursor X Position
    static int cursorY;             // Cursor Y Position    
    
    /**
     * Frames left before the intro figure advances; 0 means the intro animation is over and the
     * board is live.
     */
    static int animTimer;           // Animation
    /**
     * Index into manImages (0 to 4), stepped by the intro and by the solved celebration.
     */
    static int animFrame;           // Frame
    /**
     * True while a puzzle left with the -7 key can be resumed; it enables main-menu entry 1 and
     * the back icon, and makes quitting copy the board into the saved slot.
     */
    static boolean hasSavedGame;    // Laufendes Spiel vorhanden   
    /**
     * Puzzle number kept in the record store; -1 means no saved puzzle, which makes main-menu
     * entry 3 show a message instead of loading.
     */
    static int savedPuzzle;         // ID gespeichertes Puzzle 
    static int savedDifficulty;     // Spielart gespeichertes Puzzle
    /**
     * Clock digits of the saved puzzle, in the order seconds unit, tens of seconds, minutes unit,
     * tens of minutes.
     */
    static byte[] savedTimer;       // gespeicherte Zeit
    
    String playerName;              // Name des Spielers
    /**
     * Frames for which paint still shows the message at langStrings[16] under the main menu.
     */
    static int messageTimer;        // Meldung sichtbar
    static int messageCode;         // Meldungscode
    
    static int lastInput = 0;

    /**
     * completed[mode][slot]: mode 0 is untimed, mode 1 timed; syncRecordStore and the puzzle lists
     * use slots 1 to 300, hence the size of 301.
     */
    static boolean[][] completed;   // Array Abgeschlossene Rätsel
    /**
     * bestTimes[slot] holds four clock digits in the same order as savedTimer; they are only
     * written when a timed puzzle is solved faster or for the first time.
     */
    static byte[][] bestTimes;      // Array Zeiten
    static int[] cursorLimits;
    /**
     * introColumn, introRow and introCountdown drive the board reveal: after the figure animation,
     * introCountdown starts at 83 and one given digit is drawn per frame until it reaches 0.
     */
    static int introColumn;         // Einleitungsspalte des Boards
    static int introRow;            // Einleitungsreihe des Boards
    static int introCountdown;      // Countdown bis Board sichtbar
    
    /**
     * True only during a frame in which a key arrived; the main menu uses it to step infoState.
     */
    static boolean inputPending;    // Eingabe vorhanden
    /**
     * Raw key code of the latest press, written by keyPressed and consumed and cleared once per
     * frame by processInput.
     */
    static int pendingKey = 0;                 
    static int pendingGameAction = 0; // Steuerung
    
    /**
     * Meaning depends on the screen: the menu entry on menus, the block of 100 on screen 8, and
     * the puzzle number itself (1 to 300) on the lists.
     */
    static int menuSelection;       // Menü Auswahl
    /**
     * The running clock is held as four separate decimal digits, so drawing needs no division;
     * updateTimer carries between them.
     */
    static byte tensMinutes;        // Zehner Minuten
    static byte minutesUnit;        // Einer Minuten
    static byte tensSeconds;        // Zehner Sekunden
    static byte secondsUnit;        // Einer Sekunden
    /**
     * Time of the last clock tick in ms; startPuzzle resets it so time spent off the board is not
     * counted.
     */
    static long lastTickMillis;     // Sekundenabstand
    static byte selectedDigit;      // Ausgewählt Zahl
    static byte[][] savedBoard;     // gespeichert Board
    /**
     * board[first][second] is drawn at x = 7 + 18 * first and y = 28 + 18 * second, so the first
     * index is the screen column, matching board[cursorCol][cursorRow]; 0 marks an empty cell.
     */
    static byte[][] board;          // Board
    
    /**
     * A cell set to 1 is drawn in red; checkConflicts rebuilds the whole array for the cell under
     * the cursor.
     */
    static byte[][] conflicts;      // Konflikte zwischen Zahlen
    /**
     * When 1 during a live game, updateGame copies the solution onto the board and checks it;
     * processInput clears it on every key press.
     */
    static int solveRequested;      // Lösung einsetzen
    /**
     * solution holds the digit of every cell, and givenMask holds 1 for the cells shown from the
     * start; both are filled by loadPuzzle.
     */
    static byte[][] solution;       // Lösung    
    static byte[][] givenMask;      // Gegebene Zahlen    
    
    /**
     * -1 selects the German resource files and any other value the English ones; 0 means no
     * language has been chosen yet and sends initGame to screen 13. The options screen flips it by
     * negation, -1 to 1 and back.
     */
    static int languageSet;         // Sprachset
    /**
     * Set for one frame by the select key (code -5 or '5') on every screen except the board while
     * solved; on the board it steps the digit in the cursor cell.
     */
    static int fireKey;             // Feuertaste oder 5 (Auswahl)
    /**
     * Set for one frame by key code -6; it leaves menus and clears the cursor cell on the board.
     */
    static int backFlag;            // Zurück
    static int cursorCol;           // Spalte des Cursors
    static int cursorRow;           // Reihe des Cursors
    
    /**
     * In frames: the intro shows figure 1 for about 20 frames, figures 2 and 3 for about 10 each
     * (animDelay / 2), and figure 4 for about 40 (animDelay * 2).
     */
    static int animDelay = 20;      // Animations Geschwindigkeit
    static int menuTop = 104;       // Menü Start
    /**
     * Horizontal centre of the 176-pixel screen, used for centred text and images.
     */
    static int centerX = 88;        // X
    static int unusedR;
    static int unusedS;
    static int unusedT;
    /**
     * Main-menu stage: 1 and 2 show intro text, 3 shows the selectable entries; each key press
     * advances it by one stage.
     */
    static int infoState;           // Zustand der Spielinfos (1-3)
    static int confirmFlag;         // Bestätigen
    static boolean useGemStones;    // Alternativer Ziffernsatz
    /**
     * 1 untimed, 2 timed; completed is indexed by difficultyLevel - 1.
     */
    static int difficultyLevel;     // Spielart (1 ohne Zeit, 2 auf Zeit)
    static boolean puzzleDone;      // Rätsel abgeschlossen
    static boolean[] flags;
    static int unusedU;
    /**
     * Game type picked on screen 15 (1 untimed, 2 timed) and passed to startPuzzle from the list;
     * screen 11 forces it to 2 so that list shows timed results.
     */
    static int difficultyChoice;    // Gewählte Spielart in der Auswahl
    /**
     * First puzzle number shown in the list: 1, 101 or 201, from 100 * choice - 99 on screen 8.
     */
    static int rangeBase;           // Erste Rätselnummer der Liste
    static int tickThreshold;
    static int lineHeight;
    /**
     * Number of rows scrolled past rangeBase; paint shows the 8 puzzles from rangeBase +
     * scrollOffset.
     */
    static int scrollOffset;        // Scrollposition der Rätselliste
    /**
     * One-frame direction flags, each 0 or 1, set by processInput and read by the update code in
     * the same frame.
     */
    short keyLeft = 0, keyRight = 0, keyDown = 0, keyUp = 0;
    /**
     * Becomes true on the first update; the -7 key only leaves the board or sets confirmFlag once
     * this is set.
     */
    static boolean tickedFlag;      // Erstes Update erfolgt
    /**
     * Cell (c, r) is drawn at x = 7 + 18c and y = 28 + 18r, so cell (8, 8) starts at (151, 172)
     * and the grid spans 162 pixels each way.
     */
    static int cellWidth = 18;      // Zeilenbreite Board
    static int cellHeight = 18;     // Zeilenhöhe Board
    static int boardOffsetX = 7;    // X-Versatz Board
    static int boardOffsetY = 28;   // Y-Versatz Board    
    /**
     * Board screen only: updateGame clears it at the start of every frame, and paint redraws the
     * whole board only on frames where something set it again.
     */
    static boolean dirtyFlag;       // Schmutziges Flag für den Canvas 
    /**
     * Menu screens only: paint redraws the menu when it is set and clears it afterwards.
     */
    static boolean needsRedraw;     // Neuzeichnen notwendig
    static boolean boardFlag;
    
    /**
     * Frames since the last setScreen; the main menu blinks its arrows with frameCounter % 6.
     */
    static int frameCounter;        // Frame-Zähler
    /**
     * Counts down from 50 after a puzzle is solved; paint swaps in the celebrating figure at 30
     * and shows the closing text at 0.
     */
    static int solvedTimer;         // Timer bis Rätsel abgeschlossen
    static int labelX;              // X Label
    static int labelX1;             // X Label

    static boolean timedMode;       // Auf Zeit    
    static int moveCount;
    static int labelY;              // Y Label
    static int labelX2;             // Label X2
    static int labelY2;             // Label Y2
    static int labelX3;             // Label X3
    static int labelY3;             // Label Y3   
    /**
     * 0 marks no conflicts, 1 marks only 3x3-block duplicates and only on given digits, and 2
     * marks row, column and block duplicates on given and entered digits; options cycle 0, 1, 2,
     * 0.
     */
    static int hintMode;            // Hilfe Modus dauerhaft, schnell oder aus
    static int textOffsetY;         // Y-Versatz für Texte
    static int menuTicks;           // Menü Ticks
    static int resetCounter;
    static int resetCounterSecond;
    static int unusedG;
    Image handIcon;                 // Handsymbol
    Image titleFigure;              // Title Figur
    Image[] gemImagesRed;           // Rote Edelsteinziffern
    Image[] gemImagesGreen;         // Grüne Edelsteinziffern
    /**
     * Each digit image array is indexed by the digit itself; paint only draws cells whose value is
     * above 0, so index 0 is loaded but never shown.
     */
    Image[] digitImages;            // Ziffern 1
    Image cursorEmpty;              // Cursor auf freiem Feld
    Image cursorFilled;             // Cursor auf vorgegebenem Feld
    Image backIcon;                 // go back Symbol
    Image deleteIcon;               // delete Symbol
    Image manShadow;                // Mannschatten
    static int helpPage;            // Hilfeseite    
    Image lanternIcon;              // Laterne
    Image boardImage;               // Spielfeld Grafik
    /**
     * Indexed by animFrame (0 to 4), loaded from man1 to man5.
     */
    Image[] manImages;              // Mann Grafiken
    Image logoImage;                // Logo
    static int splashCounter;       // Splashscreen Zeit
    static int splashPhase;         // Splashscreen Phasen
    Image background;               // Hintergrundgrafik
    Image arrowIcon;                // Pfeilsymbol
    Image greatIcon;                // Super Symbol
    Image[] digitImagesGreen;       // Grüne Ziffern
    Image[] digitImagesRed;         // Rote Ziffern
    Image easyWhite;                // Easy Weiß
    Image easyBlack;                // Easy Schwarz
    Image mediumWhite;              // Middle Weiß
    Image mediumBlack;              // Middle Schwarz
    Image hardWhite;                // Hard Weiß
    Image hardBlack;                // Hard Schwarz
    Image choiceAWhite;             // Menü Wahl A Weiß
    Image choiceABlack;             // Menü Wahl A Schwarz
    Image choiceBWhite;             // Menü Wahl B Weiß
    Image choiceBBlack;             // Menü Wahl B Schwarz
    static boolean showBackground;  // Hintergrund anzeigen
    Image[] gemImages;              // Edelsteinziffern
    Image dotImage;                 // Punkt Bild
    /**
     * Plays the background music; the options screen starts or stops it when sound is toggled.
     */
    SoundPlayer sound = new SoundPlayer();  // Musik
    static boolean soundOn;         // Musik an
    /**
     * Each font image is one horizontal strip of glyphs; drawTextAligned shows a single glyph by
     * clipping. Style 2 uses fontImage2, any other style fontImage1.
     */
    static Image fontImage1;        // Font Bild 1
    static Image fontImage2;        // Font Bild 2
    static int charHeight =  10;    // Font Höhe
    /**
     * One row per glyph: [0] is its x offset inside the font strip and [1] its width in pixels, as
     * read by loadFonts.
     */
    static int[][] glyphTable;      // Glyph Tabelle
    /**
     * 80 slots, of which loadLanguage fills 70; paint reads entries up to index 68.
     */
    static String[] langStrings;    // Sprach-Strings
    /**
     * 140 slots; loadHelp fills the first 120 and clearHelpText empties them again when the help
     * screen closes.
     */
    static String[] helpStrings;    // Hilfe-Strings
    /**
     * Stored with the sound setting; the sound-choice screen sets both together.
     */
    static boolean optionOn;        // Option an   
    
    /**
     * Keeps the MIDlet so resources can be opened through its class and the application can be
     * ended from the game loop.
     */
    public SudokuCanvas (MrSuDoku objekt) {
         super();
         midlet = objekt;    
    }
     
    /**
     * Forwards to the canvas hideNotify callback.
     */
    public void onHide() {                
        hideNotify();
    }
          
    private void loadPuzzle(int puzzleNumber) {

        // The solution file is /set(n % 29) and the given mask comes from /set(B), with B from the
        // ranges below; for example, puzzle 123 gives 123 % 29 = 7 and B = 10 + 3 = 13, so the
        // solution comes from /set7 and the mask from /set13.
        int puzzleSelectorA = puzzleNumber % 29;
        int puzzleSelectorB = puzzleNumber % 28;
        // The three range checks cover every value, so B is always 0-9 for puzzles up to 99, 10-19
        // for 100 to 199, and 20-29 above that.
        if (puzzleNumber <= 99) puzzleSelectorB = puzzleNumber % 10;
        if (puzzleNumber > 99 && puzzleNumber <= 199) puzzleSelectorB = 10 + puzzleNumber % 10;
        if (puzzleNumber > 199) puzzleSelectorB = 20 + puzzleNumber % 10;
        
        // Each file holds 81 two-byte pairs in the same order as the arrays; the solution uses the
        // first byte of each pair.
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/set" + puzzleSelectorA));
        try {
            for (int row = 0; row < 9; ++row) {
                for (int col = 0; col < 9; ++col) {
                    solution[row][col] = (byte) dataInputStream.read();
                    // Skips the second byte so the next read lands on the next pair.
                    dataInputStream.read();
                }
            }
            dataInputStream.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        // Reads the same layout from the second file but keeps the second byte of each pair, which
        // is 1 for a given cell.
        dataInputStream = new DataInputStream(getClass().getResourceAsStream("/set" + puzzleSelectorB));
        try {
            for (int row = 0; row < 9; ++row) {
                for (int col = 0; col < 9; ++col) {
                    dataInputStream.read();
                    // givenMask takes the second byte; startPuzzle and paint compare it with 1.
                    givenMask[row][col] = (byte) dataInputStream.read();
                }
            }
            dataInputStream.close();
        } catch (IOException ioe) {
            // On a read error the method returns early, so the arrays keep whatever was filled
            // before the error.
            ioe.printStackTrace();
            return;
        }
        // Asks for a collection after the two streams are dropped, since memory on the target
        // devices is tight.
        System.gc();
    }
    
    private Image LoadImage(String filename) {
        Image img = null;
        try {
            // The .png extension is added here, so callers pass bare resource paths; a missing
            // image gives null.
            img = Image.createImage(filename + ".png");
        } catch (IOException ioe) {}
        return img;
    }
  
    private void loadImages(int screenType) {
        System.gc();
		// Only screen type 0 loads anything, and it loads every menu, board and digit image in one
		// go.
		if(screenType == 0){
            logoImage = LoadImage("/gamgo");
			dotImage = LoadImage("/punkt");
			background = LoadImage("/background");    
			arrowIcon = LoadImage("/menuarrow");
			deleteIcon = LoadImage("/del");
			lanternIcon = LoadImage("/latern");
			cursorEmpty = LoadImage("/cursor_1");
			cursorFilled = LoadImage("/cursor_2");
			handIcon = LoadImage("/hand");
			boardImage = LoadImage("/board");
			titleFigure = LoadImage("/tsman");
			backIcon = LoadImage("/back");
			greatIcon = LoadImage("/great");
			easyWhite = LoadImage("/oew");
			easyBlack = LoadImage("/oeb");
			mediumWhite = LoadImage("/omw");
			mediumBlack = LoadImage("/omb");
			hardWhite = LoadImage("/ohw");
			hardBlack = LoadImage("/ohb");
			choiceAWhite = LoadImage("/gcw");
			choiceABlack = LoadImage("/gcb");
			choiceBWhite = LoadImage("/gtw");
			choiceBBlack = LoadImage("/gtb");

			// Three digit sets (plain, green for entered digits, red for conflicts) and three
			// matching gem sets, each 10 images indexed by digit.
			digitImages = new Image[10];
			for (int i = 0; i < 10; i++)  digitImages[i] = LoadImage("/st" + i);
			digitImagesGreen = new Image[10];
			for (int i = 0; i < 10; i++)  digitImagesGreen[i] = LoadImage("/st" + i + "g");
			digitImagesRed = new Image[10];
			for (int i = 0; i < 10; i++)  digitImagesRed[i] = LoadImage("/st" + i + "r");  

			gemImages = new Image[10];
			for (int i = 0; i < 10; i++)  gemImages[i] = LoadImage("/st" + i + "gem");
			gemImagesGreen = new Image[10];
			for (int i = 0; i < 10; i++)  gemImagesGreen[i] = LoadImage("/st" + i + "gemg");
			gemImagesRed = new Image[10];
			for (int i = 0; i < 10; i++)  gemImagesRed[i] = LoadImage("/st" + i + "gemr");

			// Five figure poses for the intro and the solved celebration, plus one shared shadow.
			manImages = new Image[5];
			for (int i = 0; i < 5; i++)  manImages[i] = LoadImage("/man" + (i+1));
			manShadow = LoadImage("/man_shadow");
		}
        System.gc();
    }

    public void loadFonts() {
    	try {
    		// Load failures are swallowed, leaving the font images unset.
    		fontImage1 = Image.createImage("/font1.png");
    		fontImage2 = Image.createImage("/font2.png");
    	} catch (Exception e) {}
		
    	int index = 0;
    	
    	try {
	    	InputStream is = getClass().getResourceAsStream("/font.dat");
	    	
	    	// The first token of /font.dat is read and not used; the second gives the number of
	    	// glyph rows.
	    	String str = readToken(is);
	    	
	    	int glyphCount = Integer.parseInt (readToken(is));            	
	    	   
	    	glyphTable = new int[glyphCount][2];
    		
	    	for (int i = 0; i < glyphCount; i++) {
	            str = readToken(is);
	            int length = str.length();
	            int oldix = 0, ix = 0, fieldCount = 0;
	            String info;
	            
	            // Splits a row such as "A,10,7," at each comma; the first field is skipped and the
	            // next two fill glyphTable[i][0] and [1], giving {10, 7}. Every field, the last
	            // included, needs a trailing comma because each cut ends at the next comma.
	            while (ix < length) {
	            	oldix = ix;
		            ix  =  str.indexOf(",", ix);    	            
		            // index counts stored fields within the row, so it must be reset before the
		            // next row.
		            info = str.substring(oldix, ix);            	            
		            
		            // Der erste Wert einer Zeile wird übersprungen
		            if (fieldCount > 0) glyphTable[i][index++] = Integer.parseInt(info);
		            
		            fieldCount++;
		            
		            ++ix;
	            }
	            
	            index = 0;
	    	}
            	
	    	is.close();
    	} catch (Exception e) {}
    }

    /**
     * align 0 draws left-aligned at x, align 1 right-aligned ending at x, and align 3 centred on x.
     * Glyphs advance by width-1, so neighbours share a pixel column. Centring uses the same sum:
     * glyphs 7 and 6 wide give 11 and start 5 left of x. Characters without a glyph count as 5
     * when centring.
     */
    public void drawText(Graphics g, String text, int x, int y, int align, int style) {
    	int width = 0;
    	
    	// drawTextAligned narrows the clip to each glyph, so the caller's clip is saved here and
    	// restored at the end.
    	int clipX = g.getClipX();
    	int clipY      = g.getClipY();
    	int clipHeight = g.getClipHeight();
    	int clipWidth  = g.getClipWidth();
    	
    	if (align ==  3) {
    		for (int i = 0; i < text.length(); ++i) {
    			int index = charToIndex(text.charAt(i));
    			int nw   = index != -1 ? glyphTable[index][1] : 5;
    			width += nw-1;
    		}
    		x -=  width/2;
    		align =  0;
    		drawTextAligned(g, text, align, x, y, style);
    	}
    	
    	if (align ==  0) drawTextAligned(g, text, align, x, y, style);
    	if (align ==  1) drawTextAligned(g, text, align, x, y, style);
    	
    	// Restores the caller's clip, so later drawing in paint is not cut to the last glyph cell.
    	g.setClip(clipX,clipY,clipWidth,clipHeight); 
    }

    /**
     * Each glyph clips to its own cell and draws the whole font strip (fontImage2 for style 2, else
     * fontImage1) shifted left by rx, so only that glyph shows. Right-aligned text is laid out
     * from the last character backwards. Characters without a glyph leave a gap of 3 px when
     * left-aligned and 4 px when right-aligned.
     */
    void drawTextAligned(Graphics g, String str, int align, int Einzug, int y, int style) {
    	switch (align) {
	    	case 0: 
	    		for (int i = 0; i < str.length(); ++i) {
	    			int index = charToIndex(str.charAt(i));
   			
	    			if (index ==  -1) Einzug += 3;
	    			else {
	    				// rx is where the glyph starts inside the strip and nw is its width, both
	    				// from loadFonts.
	    				int rx   = glyphTable[index][0];
	                    int nw   = glyphTable[index][1];
	                    g.setClip(Einzug, y, nw, charHeight);
	                    // Drawing the strip at Einzug - rx puts the glyph's left edge at Einzug;
	                    // for rx 20, nw 6 and Einzug 8, the strip starts at -12, the clip shows x
	                    // 8 to 13, and the next glyph starts at 13.
	                    g.drawImage (style == 2 ? fontImage2 : fontImage1, Einzug - rx, y, Graphics.LEFT | Graphics.TOP);
	                    Einzug+=nw - 1;
	    			}
	    		}
	    		break;
	    	case 1: 
	    		// Right-aligned text walks the string backwards, moving Einzug left before each
	    		// glyph; text ending at x 170 whose last glyph is 6 wide places that glyph at 165.
	    		for (int j = str.length() - 1; j > -1; j--) {
	    			int index = charToIndex(str.charAt(j)), rx, nw;
                    
	    			if (index ==  -1) Einzug -= 4;
	    			else {
		    			rx   = glyphTable[index][0];
		                nw   = glyphTable[index][1];
		                Einzug -= nw-1;
		                g.setClip(Einzug, y, nw, charHeight);
		                g.drawImage (style == 2 ? fontImage2 : fontImage1, Einzug - rx, y, Graphics.LEFT | Graphics.TOP);
	    			}
	    		}
	    		break;
    	}
    }

    public int charToIndex(int ascii) {
        int index = -1;
        // Punctuation maps to fixed glyph rows 36 to 45, while '(' and ')' use their own character
        // codes 40 and 41 as rows; everything not matched here or below returns -1 and is drawn as
        // a gap.
        switch(ascii) {
        	case '(': 
        	case ')': index=ascii; break;
        	case '!': index = 38; break;
        	case '.': index = 37; break;
        	case ':': index = 39; break;
        	case '<': index = 42; break;
        	case '>': index = 43; break;
        	case 'c': index = 44; break;
        	case '@': index = 45; break;
        	case ',': index = 36; break;
        }
        // Digits '0' to '9' map to rows 0 to 9 and capitals 'A' to 'Z' to rows 10 to 35 ('A' is 65
        // - 55 = 10), so the font data needs at least 46 rows for every mapped character to be
        // drawable.
        if (ascii > 47 && ascii < 48+10) index = ascii - 48;
        else if (ascii > 64 && ascii < 64+27) index = ascii - 55;
        return index;
    }
  
    private void setPlayerName(String name) {
        // Stores the name and selects message code 16.
        messageCode = 16;
        playerName = name;
    }
   
    private String readToken(InputStream is) {
        String str = "";
        String result =  "";
        
        char z;
    
        // Reads one byte at a time, cast to char, up to ';', so resource text is treated as one
        // byte per character.
        try {
            while ( (z = (char) is.read()) != ';') result = result + z;
            
            str = result;
            // Zwei Trennzeichen nach dem Semikolon überspringen
            is.read();
            is.read();
            
        } catch (Exception e) {}
        
        return str;
    }
   
    private void loadLanguage(int lang) {
        String name;
      
		// -1 loads the German file and every other value, including 0, the English one.
		if (lang ==  -1) name = "/langDE.txt";
		else name = "/langEN.txt";
        
        String langText =  "";
  
        try {
            InputStream is = midlet.getClass().getResourceAsStream(name);
           
            // The file must hold at least 70 entries, each ending in ';' and followed by two
            // separator characters; if reading stops early, the remaining entries keep their
            // earlier values.
            for (int i = 0; i < 70; i++) {
                char z;
                langText = "";
                for (;;) {
                    z = (char) is.read();
                    if ( z != ';') langText = langText + z;
                    else break;
                }
                langStrings[i] = langText;
                // Skips the two characters after each ';', the same framing readToken uses.
                is.read();
                is.read();
            }
            is.close();
        } catch (Exception e) {}
    }
	    
    private void clearHelpText() {
        // Frees the help text when the help screen closes; setScreen(4) reloads it on the next
        // visit.
        for (int i = 0; i < 120; i++) helpStrings[i] = null;
    }
    
    private void loadHelp(int lang) {
        String name;
    	
    	if (lang ==  -1) name = "/hilfeDE.txt";
		else name = "/hilfeEN.txt";
        
        String helpText =  "";
        
        int MAX_HELPSTRINGS = 120;
        
        try {
            InputStream is = midlet.getClass().getResourceAsStream(name);
            // 120 entries are read, of which the 13 help pages of 9 lines show indices 0 to 116.
            for (int i = 0; i < MAX_HELPSTRINGS; i++) {
                helpText = "";
                char z;
                
                for (;;) {
                    z = (char) is.read();
                    if ( z != ';') helpText = helpText + z;
                    else break;
                }
                helpStrings[i] = helpText;
                is.read();
                is.read();
            }
            is.close();
        } catch (Exception e) {}
    }
  
    public void initGame() {     
        // Allocates every shared array and sets defaults first, so the record read that follows
        // can overwrite them and paint never sees a null array.
        inputPending = false; cursorLimits = new int[2]; cursorLimits[0] = 2; cursorLimits[1] = 2;
        // Sized 301 so puzzle slots 1 to 300 can be used directly as indices.
        savedTimer = new byte[4]; completed = new boolean[2][301]; bestTimes = new byte[301][4];
        for (int i = 0; i < 2; ++i) { for (int j = 0; j < 301; ++j) { completed[i][j] = false; } }
        for (int i = 0; i < 301; ++i) { for (int j = 0; j < 4; ++j) { bestTimes[i][j] = 0; } }
        animFrame = 0; unusedT = 0; unusedS = 0; difficultyChoice = 0; unusedR = 0; infoState = 1;
        messageTimer = 0; messageCode = 0; confirmFlag = 0; 
        langStrings = new String[80]; helpStrings = new String[140];
        
        flags = new boolean[10];
        for (int i = 0; i < 10; i++) flags[i] = false;
        
        hasSavedGame = false; needsRedraw = false; givenMask = new byte[9][9]; solution = new byte[9][9];
        board = new byte[9][9]; savedBoard = new byte[9][9]; conflicts = new byte[9][9];
        frameDelay = 30; frameCounter = 0; moveCount = 0; quitRequested = false; fireKey = 0; soundOn = true;
        useGemStones = false; unusedU = 0; savedPuzzle = savedDifficulty = 0;
      
        // The record must be read before loadLanguage, because it supplies the stored languageSet.
        syncRecordStore(1); loadLanguage(languageSet);
        tickThreshold = 24; lineHeight = 17;
        loadFonts(); loadImages(0);
        // A fresh record stores language 0, so the first start shows the language choice (13);
        // later starts go straight to the sound choice (30).
        if (languageSet == 0) setScreen(13); else setScreen(30);        // Keine Sprache gespeichert => 13 Erste Sprachauswahl
    }
     
    /**
     * Reads the single 2100-byte record into memory when mode is 1 and rewrites it from memory for
     * any other mode. Layout: bytes 0-299 mark completed untimed puzzles and 300-599 completed
     * timed puzzles. Bytes 600-1799 hold best-time digits in four 300-byte blocks: seconds unit,
     * tens of seconds, minutes unit, tens of minutes. Bytes 1850-1853 hold sound, option,
     * background and gem stones. Bytes 1854-1855 hold the saved puzzle, 1856 its game type and
     * 1857-1860 its clock. Byte 1861 holds the language, 1862 the hint mode, and bytes 1900-1980
     * the saved board. Byte i of each block belongs to puzzle slot i+1. Every exception is
     * swallowed, so a failed read leaves the values set by initGame.
     */
    private void syncRecordStore(int mode) { 
        RecordStore rs = null;
        try {
            try {
                // Opening without create fails when no store exists yet, which sends control to
                // the branch that builds the default record.
                rs = RecordStore.openRecordStore("meins", false);
            } catch (Exception e) {
                // Creates the store with one zeroed 2100-byte record, which becomes record ID 1.
                rs = RecordStore.openRecordStore("meins", true);
                byte[] byteBuffer = new byte[2100];
                for (int i = 0; i < byteBuffer.length; i++) byteBuffer[i] = (byte)0;
                // Defaults: sound, option and background on, gem stones off, language 0 (not
                // chosen) and hint mode 2.
                byteBuffer[1850] = (byte)1;
                // Bytes 0 and 255 make savedPuzzle read as 0 * 128 + (byte)255 = -1, meaning no
                // saved puzzle.
                byteBuffer[1851] = (byte)1; byteBuffer[1852] = (byte)1; byteBuffer[1853] = (byte)0; byteBuffer[1854] = (byte)0; byteBuffer[1855] = (byte)255;
                byteBuffer[1861] = (byte)0; byteBuffer[1862] = (byte)2;
                rs.addRecord(byteBuffer, 0, byteBuffer.length);
            }
            byte[] data;
            if (mode == 1) {
                // The store holds this one record, and the first record added to a store gets ID
                // 1.
                data = rs.getRecord(1);
                for (int i = 0; i < 300; i++) if (data[i] == (byte)0) completed[0][i+1] = false; else completed[0][i+1] = true;
                for (int i = 0; i < 300; i++) if (data[i+300] == (byte)0) completed[1][i+1] = false; else completed[1][i+1] = true;
                for (int i = 0; i < 300; i++) bestTimes[i+1][0] = data[i+600];
                for (int i = 0; i < 300; i++) bestTimes[i+1][1] = data[i+900];
                for (int i = 0; i < 300; i++) bestTimes[i+1][2] = data[i+1200];
                for (int i = 0; i < 300; i++) bestTimes[i+1][3] = data[i+1500];

                if (data[1850] ==  (byte)0) soundOn =  false; else soundOn =  true;
                if (data[1851] ==  (byte)0) optionOn =  false; else optionOn =  true;
                if (data[1852] ==  (byte)0) showBackground = false; else showBackground = true;
                if (data[1853] ==  (byte)0) useGemStones = false; else useGemStones = true;
                // The puzzle number is split as value / 128 and value % 128; 250 is stored as 1
                // and 122 and read back as 1 * 128 + 122 = 250, and -1 is stored as 0 and -1,
                // which reads back as -1.
                savedPuzzle = data[1854] * 128 + data[1855];
                savedDifficulty = (int) (data[1856]);
                savedTimer[0] = data[1857]; savedTimer[1] = data[1858]; savedTimer[2] = data[1859]; savedTimer[3] = data[1860];
                languageSet = (int) (data[1861]);
                hintMode = (int) (data[1862]);
                // The board takes bytes 1900 to 1980, with the first index outer, the same order
                // in which the write below stores it.
                int i =  1900;
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        savedBoard[row][col] = data[i++];
                    }
                }
            } else {
                // A fresh zeroed buffer is filled completely from memory, so bytes not listed in
                // the layout are written as 0.
                byte[] byteBuffer = new byte[2100];
                for (int i = 0; i < 300; i++) if (completed[0][i+1]) byteBuffer[i] = 1;
                else byteBuffer[i] = 0;
                for (int i = 0; i < 300; i++) if (completed[1][i+1]) byteBuffer[i+300] = 1;
                else byteBuffer[i+300] = 0;
                for (int i = 0; i < 300; i++) byteBuffer[i+600] = bestTimes[i+1][0];
                for (int i = 0; i < 300; i++) byteBuffer[i+900] = bestTimes[i+1][1];
                for (int i = 0; i < 300; i++) byteBuffer[i+1200] = bestTimes[i+1][2];
                for (int i = 0; i < 300; i++) byteBuffer[i+1500] = bestTimes[i+1][3];
                if (soundOn ==  false) byteBuffer[1850] = (byte)0;
                else byteBuffer[1850] = (byte)1;
                if (optionOn ==  false) byteBuffer[1851] = (byte)0;
                else byteBuffer[1851] = (byte)1;
                if (showBackground ==  false) byteBuffer[1852] = (byte)0;
                else byteBuffer[1852] = (byte)1;
                if (useGemStones ==  false) byteBuffer[1853] = (byte)0;
                else byteBuffer[1853] = (byte)1;
                // Uses the same split as the read above, so the value survives the round trip.
                byteBuffer[1854] = (byte)(savedPuzzle/128);
                byteBuffer[1855] = (byte)(savedPuzzle%128);
                byteBuffer[1856] = (byte)savedDifficulty;
                byteBuffer[1857] = savedTimer[0]; byteBuffer[1858] = savedTimer[1]; byteBuffer[1859] = savedTimer[2]; byteBuffer[1860] = savedTimer[3];
                byteBuffer[1861] = (byte)languageSet;
                byteBuffer[1862] = (byte)hintMode;
                int i =  1900;
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        byteBuffer[i++] = savedBoard[row][col];
                    }
                }
                // Replaces the whole record. Completion marks and best times therefore reach
                // storage only when a caller passes mode 2: quitting, leaving the options screen,
                // or choosing a language.
                rs.setRecord(1, byteBuffer, 0, byteBuffer.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                // Closing runs in finally so the store is closed after both reading and writing; a
                // failure here is swallowed.
                rs.closeRecordStore();
                rs = null;
                System.gc();
            } catch (Exception e) {}
        }
    }
  
    // Gamethread
    public void startThread() {
        // Runs this canvas's run() method as the game loop.
        gameThread = new Thread(this);
        gameThread.start();
    }

       // Nimmt Eingaben vor fordert das nächste Frame an und pausiert die Loop entsprechend der Framerate
    public void run() {
        // Each frame is update, then a repaint that serviceRepaints waits for, then a sleep of
        // frameDelay ms, so paint always sees the state of the finished update.
        while (!quitRequested) {
            updateFrame();
            repaint();
            serviceRepaints();
            try { Thread.sleep(frameDelay); } catch (Exception e) {}
        }
        // The loop ends only when quitRequested is set, either by stopThread or by the quit entry
        // of the main menu.
        if (quitRequested) midlet.destroyApp(false);
    }
               
    /**
     * The loop finishes its current frame before it sees the flag and ends the application.
     */
    public void stopThread() { quitRequested = true; }
   
    /**
     * Clears hasSavedGame so the main menu opens on entry 2, without the resume entry.
     */
    private void openNewGameMenu() { hasSavedGame = false; setScreen(2); }            // Neues Spiel öffnen Bildschirm 2 wird gesetzt
  
    private void handleAction() {
        // Chooses what the select key means on the current screen; on every screen except the
        // board, fireKey is also set.
        if (screenState == 12) { confirmFlag = 1; }
        if (screenState == 2) {
            if (infoState == 1) fireKey = 1;
            if (infoState == 2) fireKey = 1;
            // At the entry stage of the main menu, the highlighted entry becomes the action that
            // updateMenus runs this frame.
            if (infoState == 3) pendingAction = menuSelection;
        }
        if (screenState == 1) {
            // On a solved board the select key returns to the main menu; otherwise it steps the
            // digit under the cursor.
            if (puzzleDone) {openNewGameMenu(); needsRedraw=true;} 
            else fireKey = 1;
        } else fireKey = 1;
    }

    public synchronized void processInput() {
        // Synchronised with keyPressed so a key code cannot change while it is being decoded.
        if(pendingKey != 0) {
            lastInput = 0;
            inputPending = true;            
            // The board screen is redrawn through dirtyFlag instead of needsRedraw.
            if (screenState != 1) { needsRedraw = true; }
            
            // Every flag is cleared first, so only the key of this frame counts.
            keyUp = 0; keyDown = 0; keyLeft = 0; keyRight = 0; fireKey = 0;
            backFlag = 0; solveRequested = 0; 

            // Each direction comes from its arrow or its keypad digit: left arrow (-3) or '4',
            // right arrow (-4) or '6', down arrow (-2) or '8', up arrow (-1) or '2'.
            if ((pendingKey == 2) || (pendingKey == '4') || (pendingKey == -3)) keyLeft = 1;
            if ((pendingKey == 5) || (pendingKey == '6') || (pendingKey == -4)) keyRight = 1;
            if ((pendingKey == 6) || (pendingKey == '8') || (pendingKey == -2)) keyDown = 1;
            if ((pendingKey == 1) || (pendingKey == '2') || (pendingKey == -1)) keyUp = 1;
  
            // Key -5 and the digit '5' both act as select.
            if ((pendingKey == -5)  || (pendingKey == '5') ) { handleAction(); }
  
           // On the language and sound choice screens there is no back target, so -6 selects the
           // highlighted entry there.
           if (pendingKey == -6) {
                backFlag = 1;
               if(screenState == 13 || screenState == 30) fireKey = 1;  // In den Startauswahlen wählt diese Taste den markierten Eintrag
           }
           // The checks run in order: resume is tested on the main menu before the board check can
           // switch to the main menu, so one press never leaves the board and resumes at once.
           // Leaving the board marks the game as resumable.
           if ((pendingKey == -7)) {
              if (hasSavedGame) if (screenState ==  2) pendingAction = 1;
              if (pausedFlag == false) if (puzzleDone == false) if (screenState == 1) if (tickedFlag) { hasSavedGame =  true; setScreen(2); needsRedraw=true;}
              if (tickedFlag) confirmFlag = 1;
              if (screenState == 1) if (puzzleDone) { openNewGameMenu(); needsRedraw=true;}
           }
        }
        // Without a key, all one-frame flags and inputPending are cleared so nothing repeats.
        if (pendingKey == 0) { keyUp = 0; keyDown = 0; keyLeft = 0; keyRight = 0; fireKey = 0; backFlag = 0; inputPending = false; }
        // pendingKey is cleared after every frame, so a held key acts only once until it is
        // pressed again. Releasing a key leaves it, so a key tapped within one frame still acts,
        // and a key pressed while this runs waits for the next frame.
        pendingKey = 0;
    }
	
    public synchronized void keyPressed(int keyCode) {       // Taste wird gedrückt
        // Only the latest press is kept; two presses within one frame leave only the second.
        pendingKey = keyCode;
        pendingGameAction = getGameAction(keyCode);
    }
     
    public void keyReleased(int keyCode) {      // Taste wird losgelassen
        // Release clears only the game action; pendingKey is left for processInput.
        pendingGameAction = 0;
    }
    
    private void setScreen(int screen) {        // Setzt und initialisiert Screenvariablen                 
        // Resets the shared per-screen state so no selection, flag or pending action carries over
        // from the previous screen.
        messageCode =  0; confirmFlag =  0;
        fireKey =  0; backFlag =  0; needsRedraw=true;
        
        menuSelection =  1; unusedG = 0; pageDirection =  2; frameCounter =  0;
        pendingAction =  0; resetCounter =  0; resetCounterSecond =  0;
             
        helpPage = selectionIndex = 1; 
        flags[1] = true;
        
        // The main menu starts on entry 1 (resume) when a game is in progress and on entry 2
        // otherwise.
        if (screen == 2)  {menuTicks = 0; menuSelection = 2; if (hasSavedGame) menuSelection = 1;}          // Menu Ticks
        if (screen == 10) {splashCounter =  0; splashPhase =  0;}
        // The help screen loads its text on entry, and clearHelpText frees it on exit.
        if (screen == 4) {menuSelection =  3; loadHelp(languageSet);}
        if (screen == 13) {menuSelection =  1;}
        if (screen == 8) {menuSelection =  1;}
        if (screen == 14) {scrollOffset =  0;}
        // The results list shows puzzles 1 to 300 with the timed results (difficultyChoice 2).
        if (screen == 11) {scrollOffset =  0; difficultyChoice =  2; rangeBase =  1;}
        
        // The next updateMenus call clamps menuSelection to the new screen's range; screen 14 set
        // from screen 8 is clamped in the same frame, so rangeBase 101 selects 101 before paint
        // runs.
        screenState =  screen;
    }

    // mode 1: neues Rätsel laden; puzzle -98: gespeichertes Rätsel laden; puzzle -99: laufendes Spiel fortsetzen
    private void startPuzzle(int puzzle, int difficulty, int mode) {
        // Every start, including a resume with -99 that skips both branches below, clears
        // conflicts and the solved state and returns to the board with a full redraw.
        solvedTimer = 0; introCountdown = 0; boardFlag = false; puzzleDone = false;
        for (int i = 0; i < 9; ++i) for (int j = 0; j < 9; ++j) conflicts[i][j] = 0;
        // A new puzzle starts at 00:00 with the cursor in the top-left cell, the intro animation
        // running, and the board holding only the given digits.
        if (mode == 1) {
            animTimer = animDelay; animFrame = 1;
            currentPuzzle = puzzle; difficultyLevel = difficulty;
            if (difficulty == 1) timedMode = false;
            if (difficulty == 2) timedMode = true;
            cursorX = boardOffsetX; cursorY = boardOffsetY;
            cursorCol = 0; cursorRow = 0; selectedDigit = -1;
            secondsUnit = 0; tensSeconds = 0; minutesUnit = 0; tensMinutes = 0;
            loadPuzzle(currentPuzzle);
            for (int i = 0; i < 9; ++i) for (int j = 0; j < 9; ++j) {
                // Given cells take their digit from the solution; all other cells start empty (0).
                if (givenMask[i][j] == 1) board[i][j] = solution[i][j];
                else board[i][j] = 0;
            }
        }
        // Loading the saved puzzle restores its type, clock and board, but starts the cursor at
        // the top-left again.
        if (puzzle == -98) {
            currentPuzzle = savedPuzzle; difficultyLevel = savedDifficulty;
            cursorX = boardOffsetX; cursorY = boardOffsetY;
            if (difficultyLevel == 1) timedMode = false;
            if (difficultyLevel == 2) timedMode = true;
            cursorCol = 0; cursorRow = 0; selectedDigit = -1;
            secondsUnit = savedTimer[0]; tensSeconds = savedTimer[1]; minutesUnit = savedTimer[2]; tensMinutes = savedTimer[3];
            loadPuzzle(currentPuzzle);
            for (int i = 0; i < 9; ++i) for (int j = 0; j < 9; ++j) if (givenMask[i][j] == 1) board[i][j] = solution[i][j];
            // savedBoard was copied from the full board, givens included, so this copy sets every
            // cell.
            for (int i = 0; i < 9; ++i) for (int j = 0; j < 9; ++j) board[i][j] = savedBoard[i][j];
        }
        // Resets the tick reference so the first second is counted from now.
        if (timedMode) lastTickMillis = System.currentTimeMillis();
        screenState = 1;
        dirtyFlag = true;
    }
   
    private void updateMenus() {
        // Marks that an update has run, which the -7 handling in processInput requires.
        tickedFlag = true;
        if (messageTimer > 0) { --messageTimer; needsRedraw=true; }
        if (menuSelection < 1) menuSelection = 1;
        if (screenState == 2) {             
            // Redraws every 3 frames so the arrows, shown while frameCounter % 6 < 3, blink on for
            // 3 frames and off for 3.
            if ((frameCounter) % 6 == 0) {needsRedraw = true;}
            if ((frameCounter) % 6 == 3) {needsRedraw = true;}
            ++menuTicks;

            // Stage 2 is checked before stage 1, so a single key press advances only one stage.
            if ((infoState ==  2 ) && (inputPending)) infoState =  3; 
            if ((infoState ==  1) && (inputPending)) infoState =  2; 

            if (infoState ==  3) {
                if (keyLeft ==  1) --menuSelection;
                if (keyRight ==  1) ++menuSelection;
                
                // Entries wrap around: 1 to 5 with a game in progress, 2 to 5 without; for
                // example, left from entry 2 without a game gives 1, then 5.
                if (menuSelection  > 5) {
                    if (hasSavedGame) menuSelection  =  1;
                    else menuSelection  =  2;
                }
                
                if (hasSavedGame == false) if(menuSelection  < 2) menuSelection  =  5;
                if(menuSelection  < 1) menuSelection  =  5;
                // Entry 1 resumes the game in progress with its board, clock and cursor as left.
                if (pendingAction  == 1) {
                    flags[1] = true;
                    if (hasSavedGame) startPuzzle( -99, difficultyLevel, 0);
                }
                if (pendingAction  == 2) {
                    flags[1] = true; 
                    setScreen(15);
                }
                // Entry 3 loads the stored puzzle; with none stored (-1), the message shows for 10
                // frames.
                if (pendingAction  == 3) {
                    flags[1] = true; 
                    if (savedPuzzle > -1) startPuzzle( -98, savedDifficulty, 0);
                    else {
                        messageTimer = 10; 
                        needsRedraw = true;
                    }
                }
                if (pendingAction  == 4) {
                    flags[1] = true;
                    setScreen(5);
                }
                // Entry 5 quits: a game in progress is copied into the saved slot first, then the
                // whole record is written and the loop is told to stop.
                if (pendingAction  == 5) {
                    if (hasSavedGame) {
                        savedPuzzle = currentPuzzle;
                        savedDifficulty = difficultyLevel;
                        savedTimer[0] = secondsUnit ;
                        savedTimer[1] = tensSeconds ; 
                        savedTimer[2] = minutesUnit ; 
                        savedTimer[3] = tensMinutes ;
                        for (int i = 0; i < 9; ++i) for (int j = 0; j < 9; ++j) savedBoard[i][j] = board[i][j];
                    }
                    syncRecordStore(2); 
                    quitRequested =  true;
                }
            }
        }
        if (screenState ==  4) {
            // pendingAction is cleared first so a value set by handleAction is not taken as a page
            // turn.
            pendingAction  =  0;
            if (keyLeft ==  1) {pageDirection =  1; pendingAction  =  1; keyLeft =  0;}
            if (keyRight ==  1) {pageDirection =  2; pendingAction  =  2; keyRight =  0;}
            // Pages run from 1 to 13; confirm goes to the main menu and back goes to options, and
            // both free the help text.
            if ((pendingAction  == 1) && (helpPage > 1)) --helpPage; 
            if (confirmFlag  == 1) {clearHelpText(); setScreen(2);}        
            if ((pendingAction  == 2) && (helpPage < 13)) ++helpPage; 
            if (backFlag  == 1) {clearHelpText(); setScreen(5);}
        }
        if (screenState ==  5) {
            // Leaving options writes the record, so the changed settings are kept.
            if (backFlag  == 1) {syncRecordStore(2); setScreen(2);}
            if (keyUp ==  1) --menuSelection;
            if (keyDown ==  1) ++menuSelection;
            // The seven entries stop at both ends instead of wrapping.
            if (menuSelection > 7) menuSelection =  7; 
            if (menuSelection < 1) menuSelection =  1; 
            if (fireKey ==  1) pendingAction  = menuSelection;
            if (pendingAction  == 1) {
                soundOn = !soundOn;
                pendingAction  =  0;
                // Turning sound off passes null to the player; turning it on restarts the music at
                // volume 127.
                if (soundOn == false) sound.play(null,0); else sound.play("/mrsudoku2.mid",127);
            }
            // Negation flips between -1 and 1 and reloads the strings at once, so the next paint
            // uses the new language.
            if (pendingAction  == 2) {languageSet = -languageSet; loadLanguage(languageSet); pendingAction  =  0;}
            if (pendingAction  == 3) { useGemStones = !useGemStones; pendingAction  =  0;} 
            // Cycles the hint mode 0, 1, 2, 0.
            if (pendingAction  == 4) {hintMode++; if (hintMode ==  3) hintMode =  0; pendingAction  =  0;} 
            if (pendingAction  == 5) {flags[1] = true; setScreen(11);}       
            if (pendingAction  == 6) {flags[1] = true; setScreen(4);}
            if (pendingAction  == 7) {flags[1] = true; setScreen(9);}
        }
        if (screenState ==  8) {
            pendingAction  =  0;
            if (keyLeft ==  1) --menuSelection;
            if (keyRight ==  1) ++menuSelection; 
            if (menuSelection < 1) menuSelection =  1;
            if (menuSelection > 3) menuSelection =  3; 
            if (fireKey ==  1) {
                // Choice 1, 2 or 3 gives list start 1, 101 or 201.
                rangeBase = 100 * menuSelection - 99; setScreen(14);
            }
            if (backFlag  == 1) setScreen(15);
        }
        if (screenState ==  15) {
            pendingAction  =  0;
            if (keyLeft ==  1) --menuSelection;
            if (keyRight ==  1) ++menuSelection; 
            if (menuSelection < 1) menuSelection =  1; 
            if (menuSelection > 2) menuSelection =  2; 
            if (fireKey ==  1) {
                // 1 means untimed and 2 timed, passed on to startPuzzle from the puzzle list.
                difficultyChoice = menuSelection;
                setScreen(8);
            }
            if (backFlag  == 1) setScreen(2);
        }
        if (screenState ==  14) {
            if (keyUp ==  1) --menuSelection;
            if (keyDown ==  1) ++menuSelection;
            // Keeps the selection within the 100 puzzles of the chosen block; for example,
            // rangeBase 101 allows 101 to 200.
            if (menuSelection < rangeBase) menuSelection =  rangeBase;
            if (menuSelection > rangeBase + 99) menuSelection =  rangeBase + 99; 
            if (fireKey ==  1) {
                // List numbers start at 1 and puzzle numbers at 0, hence the - 1.
                startPuzzle(menuSelection - 1, difficultyChoice, 1);
            }
            if (backFlag  == 1) setScreen(8);
        }
        if (screenState ==  9) { 
            menuSelection =  1; 
            if (backFlag  == 1) setScreen(5);
        }
        if (screenState ==  10) { 
            menuSelection =  0;
        }
        // The results list only scrolls; select does nothing here and back returns to options.
        if (screenState ==  11) {
            if (keyUp ==  1) --menuSelection;
            if (keyDown ==  1) ++menuSelection;
            if (menuSelection < rangeBase) menuSelection =  rangeBase;
            if (menuSelection > 300) menuSelection =  300;
            if (backFlag  == 1) setScreen(5);
        }
        if (screenState ==  13) {
            if (keyUp ==  1) --menuSelection;           
            if (keyDown ==  1) ++menuSelection;
            if (menuSelection < 1) menuSelection =  1; 
            if (menuSelection > 2) menuSelection =  2; 
            if (fireKey ==  1) pendingAction  = menuSelection;
            // Stores the chosen language at once so the next start skips this screen.
            if (pendingAction  == 1) { 
                languageSet = -1;
                loadLanguage(languageSet);
                syncRecordStore(2);
                needsRedraw=true;
                setScreen(30);
            }
            if (pendingAction  == 2) { languageSet = +1;
                loadLanguage(languageSet);
                syncRecordStore(2);
                needsRedraw=true;
                setScreen(30);
            }
        }
        if (screenState ==  30) {
            if (keyUp ==  1) --menuSelection;           
            if (keyDown ==  1) ++menuSelection;
            if (menuSelection < 1) menuSelection =  1; 
            if (menuSelection > 2) menuSelection =  2; 
            if (fireKey ==  1) pendingAction  = menuSelection;
            // Sound and the option are set together from one choice, then the logo splash follows.
            if (pendingAction  == 1) { 
                soundOn = true; optionOn = true;
                needsRedraw=true;
                setScreen(10);
            }
            if (pendingAction  == 2) { 
                soundOn = false; optionOn = false;
                needsRedraw=true;
                setScreen(10);
            }
        }
        // Clears the action so it acts only in the frame it was set.
        pendingAction  =  0;
    }
  
    private void updateTimer() {
        long newTime;
        newTime = System.currentTimeMillis(); 
        // Counts a second only when more than 1000 ms have passed, and the remainder is dropped by
        // taking newTime as the new reference.
        if (newTime - lastTickMillis > 1000) {
            dirtyFlag = true; 
            lastTickMillis = newTime; 
            secondsUnit++;
            // Carries through the four digits: 09:59 becomes 10:00, and 59:59 wraps to 00:00
            // because tensMinutes above 5 resets to 0.
            if (secondsUnit > 9) {secondsUnit = 0; tensSeconds++;}
            if (tensSeconds > 5) {tensSeconds = 0; minutesUnit++;}
            if (minutesUnit > 9) {minutesUnit = 0; tensMinutes++;}
            if (tensMinutes > 5) tensMinutes = 0;
        }
    }
   
    /**
     * Returns 0 only for a full board without duplicates; otherwise it returns 1 for empty cells
     * and 2, 3 or 4 for the last kind of duplicate found (same second index, same first index,
     * same block). Empty cells count as equal to each other, so a board with two blanks in a line
     * also returns above 1. Only cells that repeat the digit at (cx, cy) are marked.
     */
    private int checkConflicts(int cx, int cy) {
        int ret =  0;
        for (int i = 0; i < 9; ++i) for (int j = 0; j < 9; ++j) conflicts[j][i] = 0;
        
        for (int row = 0; row < 9; ++row) for (int col = 0; col < 9; ++col) if (board[col][row] == 0) ret =  1;
        
        // Compares cells with the same second index, which paint draws as one screen row.
        for (int col = 0; col < 9; ++col) for (int row = 0; row < 9; ++row) for (int row2 =  0; row2 < 9; ++row2 ) {    // Vergleich entlang des ersten Index
            if (row != row2) {
                if (board[row][col] == board[row2][col]) { ret =  2; if (cx == row && cy == col) conflicts[row2][col] = 1; }
            }
        }
        
        // Compares cells with the same first index, which paint draws as one screen column.
        for (int row = 0 ; row < 9; ++row) for (int col = 0; col < 9; ++col) for (int col2 = 0; col2 < 9; ++col2) {       // Vergleich entlang des zweiten Index
            if (col != col2) {
                if (board[row][col] == board[row][col2]) {ret =  3; if (cx == row && cy == col) conflicts[row][col2] = 1;}
            }
        }

        // In hint mode 1 the line marks are erased here, before the block check, so only block
        // duplicates remain marked.
        if (hintMode == 1) for (int i = 0; i < 9; ++i) for (int j = 0; j < 9; ++j) conflicts [j][i] =  0; 
  
        
        // Each of the nine 3x3 blocks compares every pair of its different cells.
        for (int square_row = 0; square_row < 3; ++square_row) for (int square_col = 0; square_col < 3; ++square_col) // 3x3-Block
        for (int row = 0 ; row < 3; ++row) for (int col = 0 ; col < 3; ++col) // Feld im Block
            for (int row2 = 0; row2 < 3; ++row2) for (int col2 = 0; col2 < 3; ++col2) {    
                if (col != col2 || row != row2) {
                    if (board[row + 3 * square_row][col + 3 * square_col] == board[row2 + 3 * square_row][col2 + 3 * square_col]) {
                        ret =  4;
                        if (cx == row + 3 * square_row && cy == col + 3 * square_col) {
                            conflicts[row2 + 3 * square_row][col2 + 3 * square_col] =  1;
                        }
                    }
                }
            }
        
        // Hint mode 0 erases every mark but keeps the return value, so completion is still
        // detected.
        if (hintMode ==  0) for (int i = 0; i < 9; ++i) for (int j = 0; j < 9; ++j) conflicts [j][i] =  0;
        if (givenMask[cursorCol][cursorRow] ==  0) conflicts [cursorCol][cursorRow] =  0;

        return ret;
    }

    private void updateGame() {
        // res stays 1 unless select or solve runs a check, so completion is only tested after a
        // change made in this frame.
        tickedFlag = true; dirtyFlag = false; int res =  1;     // res == 0 => Rätsel abgeschlossen
        
        if (animTimer > 0) { 
            animTimer--; 
            // When the timer nears zero, the figure advances to the next pose and the timer
            // restarts for that pose; after pose 4, the board reveal begins with introCountdown at
            // 83.
            if (animTimer ==  1) { 
                if (animFrame < 4) ++animFrame;
                else {animTimer = 0; animFrame = 0; introCountdown = 83; introColumn = 0; introRow = 0;}
                dirtyFlag = true;
                if (animFrame ==  1) animTimer = animDelay / 2; if (animFrame ==  2) animTimer = animDelay / 2;
                if (animFrame ==  3) animTimer = animDelay / 2; if (animFrame ==  4) animTimer = animDelay * 2;
            }
        }
        if (animTimer == 0) {
            // The first step from 83 to 82 lets paint draw the empty board image once when the
            // countdown is 82.
            if (introCountdown > 81) introCountdown--;
            // One reveal step per frame: introRow moves fastest, and after 9 steps it wraps and
            // introColumn advances; at 0 a full redraw shows the complete board.
            if (introCountdown > 0 && introCountdown  <=  81) {
                --introCountdown; ++introRow;
                if (introRow ==  9) {introRow =  0; ++introColumn;}
                if (introCountdown ==  0) dirtyFlag = true;
            }
        
            // Input is only acted on once the reveal is over; keys pressed during the intro are
            // dropped, since processInput clears them every frame.
            if (introCountdown ==  0) {
                if ((pausedFlag == false) && (puzzleDone == false)) {
                    // The cursor stops at the edges (0 to 8); each move updates the cell index and
                    // the pixel position together.
                    if (keyRight ==  1) if (cursorCol < 8) {cursorX += cellWidth; ++cursorCol; dirtyFlag = true;}
                    if (keyLeft ==  1) if (cursorCol > 0) {cursorX -= cellWidth; --cursorCol; dirtyFlag = true;}
                    if (keyDown ==  1) if (cursorRow < 8) {cursorY += cellHeight; ++cursorRow; dirtyFlag = true;}
                    if (keyUp ==  1) if (cursorRow > 0) {cursorY -= cellHeight; --cursorRow; dirtyFlag = true;} 
                    // After any change, a given cell under the cursor clears all marks; otherwise
                    // the digit there is checked for duplicates.
                    if (dirtyFlag) if (givenMask[cursorCol][cursorRow] != 0) {
                        for (int i = 0; i < 9; ++i) for (int j = 0; j < 9; ++j) conflicts [j][i] = 0; 
                    } else checkConflicts(cursorCol, cursorRow);
                    
                    if (solveRequested ==  1) {
                        for (int i = 0; i < 9; ++i) for (int j = 0; j < 9; ++j) board[i][j] = solution[i][j];
                        res = checkConflicts(0,0);
                        dirtyFlag = true;
                    }    
                    // Delete empties only a cell the player can edit; given cells are kept.
                    if (backFlag  == 1) {
                        if (givenMask[cursorCol][cursorRow] == 0) board[cursorCol][cursorRow] = 0; 
                        dirtyFlag = true;
                    }
                    if (fireKey ==  1) {
                        if (givenMask[cursorCol][cursorRow] == 0) {
                            // Steps the cell value 0, 1, ... 9 and back to 1, so a cell once
                            // filled can only be emptied by delete.
                            if (++board[cursorCol][cursorRow] > 9) board[cursorCol][cursorRow] = 1;
                        }
                        res = checkConflicts(cursorCol, cursorRow);
                        dirtyFlag = true;
                    }
                    if (timedMode) {
                        updateTimer();
                    }
                    // The puzzle counts as solved only when the check returns 0.
                    if (res == 0) {
                        puzzleDone = true;
                        if (difficultyLevel == 2) {
                            // Compares times in seconds; for example, 12:34 gives 4 + 30 + 2 * 60
                            // + 1 * 600 = 754.
                            int slot = currentPuzzle + 1; int newTime = secondsUnit 
                                    + tensSeconds  * 10 + minutesUnit  * 60 + tensMinutes * 60 * 10;
                            int oldTime =  bestTimes[slot][0] + bestTimes[slot][1] * 10 + bestTimes[slot][2] * 60 + bestTimes[slot][3] * 60 * 10;
                            boolean newBestTime = false;
                            // The time is kept if this is the first timed completion of the puzzle
                            // or if it beats the stored time; an equal time keeps the old record.
                            if (((completed[difficultyLevel-1][slot] == true))) if (newTime < oldTime) newBestTime = true;
                            if ((completed[difficultyLevel-1][slot] == false)) newBestTime = true;
                            if (newBestTime) {
                                bestTimes[slot][0] = secondsUnit; bestTimes[slot][1] = tensSeconds;
                                bestTimes[slot][2] = minutesUnit; bestTimes[slot][3] = tensMinutes;
                            }
                        }
                        // Marks the puzzle solved for its game type; the mark reaches storage at
                        // the next syncRecordStore(2).
                        completed[difficultyLevel-1][currentPuzzle+1] = true;   // Schwierigkeitsstufen 0 1
                        solvedTimer = 50;
                    }
                }
            }
        }
        // Celebration: at frames 30, 20, 10 and 0 of the countdown the figure switches poses 1, 2,
        // 1, 1, each with a redraw.
        if (solvedTimer  >  0) {
            solvedTimer--;
            if (solvedTimer ==  30) {animFrame =  1; dirtyFlag = true;}
            if (solvedTimer ==  20) {animFrame =  2; dirtyFlag = true;}
            if (solvedTimer ==  10) {animFrame =  1; dirtyFlag = true;}
            if (solvedTimer ==  0) {animFrame =  1; dirtyFlag = true;}
        }
    }

    private void updateFrame() {
        // Input is decoded before the screen update, so the flags it sets are read in this same
        // frame.
        processInput();
        frameCounter++; 
        if (screenState != 1) updateMenus(); 
        else updateGame();
    }

    private void drawBackButton(Graphics g) {
        // On menus the back icon sits at the bottom right; on the board an arrow sits at (136,
        // 199).
        if (screenState != 1) g.drawImage(backIcon, screenWidth - 16, screenHeight - 12, Graphics.LEFT | Graphics.TOP);
        else g.drawImage(arrowIcon, screenWidth - 40, screenHeight - 9, Graphics.LEFT | Graphics.TOP);
    }

    private void drawLeftButton(Graphics g) {
         g.drawImage(backIcon,4,screenHeight - 12,Graphics.LEFT | Graphics.TOP);
    }
   
    private void drawDeleteButton(Graphics g) {
         g.drawImage(deleteIcon, 10, screenHeight - 9, Graphics.LEFT | Graphics.TOP);
    }
  
    public void paint(Graphics g) {
        // Each paint starts with the full clip and black, since drawText may have left a narrowed
        // clip behind.
        g.setColor(0, 0, 0); g.setClip(0, 0, screenWidth, screenHeight);
       
        int highlight =  0;
        
        if (screenState == 10) { 
            // The splash counts painted frames: 40 paints, at least 1.2 s at 30 ms each, then the
            // music starts if sound is on and the main menu opens.
            if (splashPhase == 0) {
                g.setColor(0,0,0); g.fillRect(0,0,screenWidth,screenHeight);
                g.drawImage(logoImage, centerX - logoImage.getWidth() / 2, ((screenHeight) - logoImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                if (splashCounter < 40) splashCounter++; else {
                    if(soundOn) sound.play("/mrsudoku2.mid",127);
                    setScreen(2);
                }
            }
        }

        if (screenState == 1) {
            if (introCountdown > 0) {
                // The board image is drawn once at 82, and each later paint adds one given digit
                // on top without clearing, so the board fills in cell by cell.
                if (introCountdown == 82) g.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP); 
                for (int row = 0; row < 9; row++) {
                    for (int col = 0; col < 9; col++) {
                        if ((introColumn == col) && (introRow == row) && (solution[row][col] > 0) && (givenMask[row][col] == 1)) {
                            if (useGemStones == false) g.drawImage(digitImages[solution[row][col]], cellWidth * row + boardOffsetX, cellHeight * col + boardOffsetY, Graphics.LEFT | Graphics.TOP);
                            else g.drawImage(gemImages[solution[row][col]], cellWidth * row + boardOffsetX, cellHeight * col + boardOffsetY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        } 

        if (screenState == 1) {
            if (dirtyFlag) {
                if (introCountdown == 0) {
                    // Clears the whole screen before every full board redraw.
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (animTimer > 0) {
                        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                        // Pose 4 is drawn 9 pixels to the right of centre; each pose's feet rest
                        // on y 163 (163 minus its height), above the shadow at y 160.
                        int figureOffset = 0; if(animFrame == 4) figureOffset = 9;
                        g.drawImage(manShadow, centerX - manShadow.getWidth() / 2, 160, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(manImages[animFrame], centerX - manImages[animFrame].getWidth() / 2 + figureOffset, 163 - manImages[animFrame].getHeight(), Graphics.LEFT | Graphics.TOP);
                    }
                    if (animTimer == 0) {
                        // The board image is only drawn when the background setting is on.
                        if (showBackground) g.drawImage(boardImage, 0, 0, Graphics.LEFT | Graphics.TOP);   
                        drawBackButton(g);
                        drawDeleteButton(g);
                        for (int row = 0; row < 9; row++) {
                            for (int col = 0; col < 9; col++) {
                                // Given digits are drawn from the solution; hint modes 1 and 2
                                // draw a red copy over a marked given digit.
                                if ((solution[row][col] > 0) && (givenMask[row][col] == 1)) {
                                    if (useGemStones == false) {
                                        g.drawImage(digitImages[solution[row][col]], cellWidth * row + boardOffsetX, cellHeight * col + boardOffsetY, Graphics.LEFT | Graphics.TOP);
                                        if (hintMode > 0)
                                        if (conflicts[row][col] == 1) g.drawImage(digitImagesRed[solution[row][col]], cellWidth * row + boardOffsetX, cellHeight * col + boardOffsetY, Graphics.LEFT | Graphics.TOP);
                                    } else {
                                        g.drawImage(gemImages[solution[row][col]], cellWidth * row + boardOffsetX, cellHeight * col + boardOffsetY, Graphics.LEFT | Graphics.TOP);
                                        if (hintMode > 0)
                                        if (conflicts[row][col] == 1) g.drawImage(gemImagesRed[solution[row][col]], cellWidth * row + boardOffsetX, cellHeight * col + boardOffsetY, Graphics.LEFT | Graphics.TOP);
                                    }                                
                                }
                                // Entered digits are drawn green; only hint mode 2 marks them red.
                                if ((board[row][col] > 0) && (givenMask[row][col] == 0)) {
                                    if (useGemStones == false) {
                                        g.drawImage(digitImagesGreen[board[row][col]], cellWidth * row + boardOffsetX, cellHeight * col + boardOffsetY, Graphics.LEFT | Graphics.TOP);
                                        if (hintMode > 1)
                                        if (conflicts[row][col] == 1) g.drawImage(digitImagesRed[board[row][col]], cellWidth * row + boardOffsetX, cellHeight * col + boardOffsetY, Graphics.LEFT | Graphics.TOP);    
                                    } else {
                                        g.drawImage(gemImagesGreen[board[row][col]], cellWidth * row + boardOffsetX, cellHeight * col + boardOffsetY, Graphics.LEFT | Graphics.TOP);
                                        if (hintMode > 1)
                                        if (conflicts[row][col] == 1) g.drawImage(gemImagesRed[board[row][col]], cellWidth * row + boardOffsetX, cellHeight * col + boardOffsetY, Graphics.LEFT | Graphics.TOP);    
                                    } 
                                }
                            }
                        }
                	    // Concatenating the byte digits onto "" builds the clock as text, for
                	    // example "03:07", centred at the bottom.
                	    if (timedMode) drawText(g,"" + tensMinutes + minutesUnit + ":" + tensSeconds + secondsUnit,centerX,198,3,1); 	                     
                        // Four dots at the corners where the 3x3 blocks meet, shifted 3 pixels up
                        // and left: (58, 79), (112, 79), (58, 133) and (112, 133).
                        g.drawImage(dotImage, boardOffsetX + cellWidth * 3 - 3, boardOffsetY + cellHeight * 3 - 3, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(dotImage, boardOffsetX + cellWidth * 6 - 3, boardOffsetY + cellHeight * 3 - 3, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(dotImage, boardOffsetX + cellWidth * 3 - 3, boardOffsetY + cellHeight * 6 - 3, Graphics.LEFT | Graphics.TOP);
                        g.drawImage(dotImage, boardOffsetX + cellWidth * 6 - 3, boardOffsetY + cellHeight * 6 - 3, Graphics.LEFT | Graphics.TOP);

                        // From 50 down to 31 frames the solved board stays visible; from 30 on,
                        // the celebration covers it, and the final text appears at 0.
                        if (puzzleDone && solvedTimer  <=  30) {
                            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(manShadow, centerX - manShadow.getWidth() / 2, 160, Graphics.LEFT | Graphics.TOP);
                            g.drawImage(manImages[animFrame], centerX - manImages[animFrame].getWidth() / 2, 163 - manImages[animFrame].getHeight(), Graphics.LEFT | Graphics.TOP);
                            if (solvedTimer ==  0) drawText(g,langStrings[63],centerX,82,3,2);
                        } 
                    }
                }
            }    
        }
            
        if (screenState == 1) {
            if (animTimer == 0) {
                if (puzzleDone == false) {
                	// Drawn on every paint, 1 pixel up and left of the cell; moving the cursor
                	// sets dirtyFlag, so the full redraw above erases the old cursor first.
                	if (givenMask[cursorCol][cursorRow] ==  1) g.drawImage(cursorFilled, cursorX - 1, cursorY - 1, Graphics.LEFT | Graphics.TOP); 
                	else g.drawImage(cursorEmpty, cursorX - 1, cursorY - 1, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        
        // Menu screens repaint only when needsRedraw is set, then clear it at the end.
        if (needsRedraw) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if ((screenState != 1) && (screenState != 10)) {
                g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                // The back icon and the title line appear only while a game can be resumed with
                // -7.
                if ((screenState == 2) && hasSavedGame) 
                drawBackButton(g);
                // Every menu except the main menu shows the left-hand back icon.
                if (screenState != 2) drawLeftButton(g);        
            	if ((screenState == 2) && hasSavedGame) drawText(g,langStrings[1],centerX,1,3,2);
            } 
           
            if (screenState == 2) {
                g.drawImage(titleFigure, 33, 82, Graphics.LEFT | Graphics.TOP); 
                if (infoState ==  1) drawText(g,langStrings[3],centerX,screenHeight - 12,3,2); 
                if (infoState ==  2) {	                
	                // Places the three lines at y 166, 176 and 186.
	                textOffsetY = 150;
	                drawText(g,langStrings[4],centerX, 16+textOffsetY,3,1);
	                drawText(g,langStrings[5],centerX, 26+textOffsetY,3,1);
	                drawText(g,langStrings[6],centerX, 36+textOffsetY,3,1);  
	                drawText(g,langStrings[3],centerX,screenHeight - 12,3,2);
                }  
                if (infoState ==  3) {
                    // The arrows are drawn in the first 3 frames of every 6, so they blink.
                    if (((frameCounter) % 6 < 3)) {
	                    drawText(g,"<<",5,screenHeight - 32,0,1);
	                    drawText(g,">>",screenWidth - 5,screenHeight - 32,1,1);
                    }   
                    // Entry 5 uses a different string depending on whether a game is in progress,
                    // matching updateMenus, where entry 5 also saves the running game.
                    if (hasSavedGame == false) {
                        textOffsetY = 6;
                        if (menuSelection == 2) drawText(g,langStrings[11],centerX,screenHeight - 32,3,2);
                        if (menuSelection == 3) drawText(g,langStrings[12],centerX,screenHeight - 32,3,2);
                        if (menuSelection == 4) drawText(g,langStrings[13],centerX,screenHeight - 32,3,2);
                        if (menuSelection == 5) drawText(g,langStrings[14],centerX,screenHeight - 32,3,2);
                    } else  {
                        textOffsetY = 1;
                        if (menuSelection == 1)	drawText(g,langStrings[10],centerX,screenHeight - 32,3,2);
                        if (menuSelection == 2)	drawText(g,langStrings[11],centerX,screenHeight - 32,3,2);
                        if (menuSelection == 3)	drawText(g,langStrings[12],centerX,screenHeight - 32,3,2);
                        if (menuSelection == 4)	drawText(g,langStrings[13],centerX,screenHeight - 32,3,2);
                        if (menuSelection == 5)	drawText(g,langStrings[15],centerX,screenHeight - 32,3,2);
                    }
                    // Shown while the message timer runs, for example after choosing to load with
                    // no puzzle stored.
                    if (messageTimer > 0) drawText(g,langStrings[16],centerX,screenHeight - 22,3,2);   
                }
            } else if (screenState == 8) {	            
                drawText(g,langStrings[20],centerX,81,3,1);
                drawText(g,langStrings[21],centerX,91,3,1);
                // Three lanterns 37 pixels apart: left edges 35, 72 and 109 for centerX 88 and a
                // half-width of 16.
                labelX = 16; labelX1 = centerX - 37 - labelX; labelY = 115;
                labelX2 = centerX - labelX; labelY2 = 115;
                labelX3 = centerX + 37 - labelX; labelY3 = 115;	                
                g.drawImage(lanternIcon, labelX1, labelY, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lanternIcon, labelX2, labelY2, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lanternIcon, labelX3, labelY3, Graphics.LEFT | Graphics.TOP);	                
                // The chosen block gets the white label, the hand under it and its description;
                // the others get black labels.
                if (menuSelection == 1) {
	                g.drawImage(easyWhite, labelX1 + 6, labelY + 8, Graphics.LEFT | Graphics.TOP);
	                g.drawImage(handIcon, labelX1 + 10, labelY + 29, Graphics.LEFT | Graphics.TOP);
	                drawText(g,langStrings[22],centerX,174,3,1);  
                } else 
	                g.drawImage(easyBlack, labelX1 + 6, labelY + 8, Graphics.LEFT | Graphics.TOP);	                
                if (menuSelection == 2) {
	                g.drawImage(mediumWhite, labelX2 + 6, labelY2 + 8, Graphics.LEFT | Graphics.TOP);
	                g.drawImage(handIcon, labelX2 + 10, labelY2 + 29, Graphics.LEFT | Graphics.TOP);
	                drawText(g,langStrings[23],centerX,174,3,1);
                } else 
	                g.drawImage(mediumBlack, labelX2 + 6, labelY2 + 8, Graphics.LEFT | Graphics.TOP);                
                if (menuSelection == 3) {
	                g.drawImage(hardWhite, labelX3 + 6, labelY3 + 8, Graphics.LEFT | Graphics.TOP);
	                g.drawImage(handIcon, labelX3 + 10, labelY3 + 29, Graphics.LEFT | Graphics.TOP);
	                drawText(g,langStrings[24],centerX,174,3,1);	                
                } else 
	                g.drawImage(hardBlack, labelX3 + 6, labelY3 + 8, Graphics.LEFT | Graphics.TOP);
            }
	            
            if ((screenState == 14) || (screenState == 11)) {	                
                String title = langStrings[25];
                if (difficultyChoice ==  2) title = langStrings[26];	                
                 if (screenState == 14) drawText(g,title,centerX,5,3,2);
                if (screenState == 14) {
	                drawText(g,langStrings[27],centerX,81,3,1);
	                drawText(g,langStrings[28],centerX,91,3,1);
                }
                if (screenState == 11) {
	                drawText(g,langStrings[29],centerX,81,3,1);
	                drawText(g,langStrings[30],centerX,91,3,1);
                }
                int itemCount =  0, visibleRows =  8;              	                
                // Scrolls one row at a time, enough because the selection moves one step per key;
                // for example, rangeBase 101 and selection 109 exceed 101 + 0 + 7, so scrollOffset
                // becomes 1 and rows 102 to 109 show.
                if (menuSelection > rangeBase + scrollOffset + visibleRows - 1) scrollOffset++; 
                if (menuSelection < rangeBase + scrollOffset + 0) scrollOffset--;
                if (scrollOffset < 0) scrollOffset =  0; 	                
                int listTop = 100;
                for (int item = rangeBase + scrollOffset; item < rangeBase + visibleRows + scrollOffset; ++item) {
	               
                    itemCount++;                    
                    if (menuSelection == item) {highlight =  2;} else {highlight =  1;}                    
                    if (highlight ==  2) {
	                       g.setColor(0x8080ff);
                           // Highlight bar behind the selected row; rows sit at y = 10 * itemCount
                           // + 100, giving 110 to 180.
                           g.fillRect(6, 10 * itemCount + listTop - 1, screenWidth - 12, 11);
                    }

                    drawText(g,""+langStrings[31] + item,8,10 * itemCount + listTop,0,highlight);
	                    
                    // The right column shows the best time for timed play, a solved mark for
                    // untimed play, or an unsolved mark; the time prints tens of minutes first,
                    // although the array stores seconds first.
                    if (completed[difficultyChoice-1][item] == true)  {                        
                        if (difficultyChoice ==  2) {
		                        drawText(g,""+langStrings[32] + " " + 
		                        bestTimes[item][3] + bestTimes[item][2] + ":" + 
		                        bestTimes[item][1] + bestTimes[item][0],screenWidth - 8,10 * itemCount + listTop,1,highlight);
                        } else  {
		                        drawText(g,langStrings[33],screenWidth - 8,10 * itemCount + listTop,1,highlight);
                        }
                    } else drawText(g,langStrings[34],screenWidth - 8,10 * itemCount + listTop,1,highlight);
                }
            } else if (screenState == 15) {
                drawText(g,langStrings[35],centerX,81,3,1);
                drawText(g,langStrings[36],centerX,91,3,1);
                labelX = 16; labelX1 = centerX - 23 - labelX; labelY = 115;
                labelX2 = centerX + 23 - labelX; labelY2 = 115;
                g.drawImage(lanternIcon, labelX1, labelY, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lanternIcon, labelX2, labelY2, Graphics.LEFT | Graphics.TOP);
                if (menuSelection ==  1) {
	                g.drawImage(choiceAWhite, labelX1 + 6, labelY + 8, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(handIcon, labelX1 + 10, labelY + 29, Graphics.LEFT | Graphics.TOP);
                    drawText(g,langStrings[25],centerX,174,3,1);
                } else  
	                g.drawImage(choiceABlack, labelX1 + 6, labelY + 8, Graphics.LEFT | Graphics.TOP);
                if (menuSelection ==  2) {
	                g.drawImage(choiceBWhite, labelX2 + 7, labelY2 + 8, Graphics.LEFT | Graphics.TOP);
	                g.drawImage(handIcon, labelX2 + 10, labelY2 + 29, Graphics.LEFT | Graphics.TOP);
	                drawText(g,langStrings[26],centerX,174,3,1);
                } else  
	                g.drawImage(choiceBBlack, labelX2 + 7, labelY2 + 8, Graphics.LEFT | Graphics.TOP);	                
            } else if (screenState ==  4) {
	            drawText(g,langStrings[40],centerX,78,3,2);
	            textOffsetY = 75;
                for (int i = 0; i < 9; ++i) {
                    int lineX =  1; int align =  0;
                    // Each page shows help entries (page - 1) * 9 to (page - 1) * 9 + 8 at y 95 to
                    // 175; entry 113 and, in German, entries 9 and 10 are centred instead of
                    // left-aligned.
                    if ((i + ((helpPage-1) * 9)) == 113) {lineX = centerX; align =  3;}
                    if (languageSet == -1)
                    if ((i + ((helpPage-1) * 9)) == 9) {lineX = centerX; align =  3;}
                    if (languageSet == -1)
                    if ((i + ((helpPage-1) * 9)) == 10) {lineX = centerX; align =  3;}
                	drawText(g,helpStrings[i + ((helpPage-1) * 9)],lineX, 20 + i * 10 + textOffsetY,align,1);	       
                }
                if (helpPage > 1) drawText(g,"<<",30,screenHeight - 18,0,1);
                drawText(g,langStrings[41]+" "+helpPage,centerX,screenHeight - 18,3,1);
                if (helpPage <13) drawText(g,">>",screenWidth - 30,screenHeight - 18,1,1);	                 
            } else if (screenState ==  5) {	  
                textOffsetY = 18;
                int style =  1;                  
                int text_offset = 9;	                
	            drawText(g,langStrings[42],centerX,78,3,1);	                
	            g.setColor(0x8080ff);
	            // The bar sits at y = 10 * selection + 97, one pixel above the entry line at 98 +
	            // 10 * selection, and is 11 pixels tall to cover the 10-pixel text.
	            g.fillRect(6, 10 * menuSelection + textOffsetY - 1 + 80, screenWidth - 12, 11);
	            if (menuSelection == 1) style =  2; else style =  1; 
	            drawText(g,langStrings[44],text_offset,90+textOffsetY,0,style);
	            if (menuSelection == 2) style =  2; else style =  1;
	            drawText(g,langStrings[46],text_offset,100+textOffsetY,0,style);
	            if (menuSelection == 3) style =  2; else style =  1;
	            drawText(g,langStrings[47],text_offset,110+textOffsetY,0,style);
	            if (menuSelection == 4) style =  2; else style =  1;
	            drawText(g,langStrings[48],text_offset,120+textOffsetY,0,style);
		                
	            if (menuSelection == 1) style =  2; else style =  1;
                // The right column shows each setting's current value, highlighted together with
                // its label.
                if (soundOn)  drawText(g,langStrings[49],screenWidth - text_offset,90+textOffsetY,1,style);
                else drawText(g,langStrings[50],screenWidth - text_offset,90+textOffsetY,1,style);		                
                if (menuSelection == 2) style =  2; else style =  1;
                if (languageSet ==  -1)
		            drawText(g,langStrings[51],screenWidth - text_offset,100+textOffsetY,1,style);
                else
		            drawText(g,langStrings[52],screenWidth - text_offset,100+textOffsetY,1,style);		                
                if (menuSelection == 3) style =  2; else style =  1;
                if (useGemStones)
                    drawText(g,langStrings[53],screenWidth - text_offset,110+textOffsetY,1,style);
                else
		            drawText(g,langStrings[54],screenWidth - text_offset,110+textOffsetY,1,style);		                
                if (menuSelection == 4) style =  2; else style =  1;
                // One value string for each hint mode 0, 1 and 2.
                if (hintMode ==  0) drawText(g,langStrings[55],screenWidth - text_offset,120+textOffsetY,1,style);		                
                if (hintMode ==  1) drawText(g,langStrings[56],screenWidth - text_offset,120+textOffsetY,1,style);                
                if (hintMode ==  2) drawText(g,langStrings[58],screenWidth - text_offset,120+textOffsetY,1,style);                
                if (menuSelection == 5) style =  2; else style =  1;
                drawText(g,langStrings[59],text_offset,130+textOffsetY,0,style);
                if (menuSelection == 6) style =  2; else style =  1;		                
                drawText(g,langStrings[40],text_offset,140+textOffsetY,0,style);
                if (menuSelection == 7) style =  2; else style =  1;
                drawText(g,langStrings[60],text_offset,150+textOffsetY,0,style);
            } else if (screenState ==  9) {
                drawText(g,langStrings[60],centerX,81,3,2);
                textOffsetY = 60;
                drawText(g,"MR. SUDOKU",centerX,48+textOffsetY,3,1);
                drawText(g,"(V1.0)",centerX,60+textOffsetY,3,1);
                drawText(g,"(C) 2005 STUDIO",centerX,72+textOffsetY,3,1);
	            drawText(g,langStrings[62],centerX,86+textOffsetY,3,2);
	            drawText(g,"SUPPORT@STUDIO.EXAMPLE",centerX,98+textOffsetY,3,1);
	            drawText(g,"WWW.STUDIO.EXAMPLE",centerX,110+textOffsetY,3,1);
            } else if (screenState ==  13) {
                g.setColor(255, 255, 255);g.fillRect(0, 0, screenWidth, screenHeight);
                // The bar sits at y = 10 * selection + 94: 104 for the first entry drawn at 105,
                // and 114 for the second drawn at 115.
                g.setColor(0x8080ff);g.fillRect(22, 10 * menuSelection + menuTop + 1 - 11, screenWidth - 44, 11);
                drawText(g,langStrings[46],centerX,menuTop - 20,3,1);
                drawText(g,langStrings[61],centerX,menuTop - 10,3,1);
                drawText(g,langStrings[51],centerX,menuTop + 1,3,1);
                drawText(g,langStrings[52],centerX,menuTop + 11,3,1);
            } else if (screenState ==  30) { 
                g.setColor(255, 255, 255);g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x8080ff);g.fillRect(22, 10 *menuSelection + menuTop + 1 - 11, screenWidth - 44, 11);
                drawText(g,langStrings[65],centerX,menuTop - 20,3,1);
                drawText(g,langStrings[66],centerX,menuTop - 10,3,1);
                drawText(g,langStrings[67],centerX,menuTop + 1,3,1);      
                drawText(g,langStrings[68],centerX,menuTop + 11,3,1);                
            }	            
		    // Cleared after drawing, so the menu is not redrawn until an update or key sets the
		    // flag again.
		    needsRedraw=false;
        }
    }
}
