/*
 * Drives the MIDlet through Phone, which starts it in a headless MicroEmulator and feeds key
 * presses to its canvas. Each test then checks the outcome through SudokuCanvas's static fields,
 * the "meins" record and the puzzle resources. Every test begins from Phone.fresh() with an empty
 * store, and stopGame ends whatever game thread a test leaves running. Tests that check
 * persistence stop or quit the MIDlet and call Phone.start() again, which keeps the store files.
 * Some of them overwrite a field in memory before the restart, so that only the record can bring
 * the value back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of shared/JOBS.md, run as MicroEmulator runs the MIDlet. */
public class GameTest {
    /**
     * The run under test, held in a field so that stopGame can end whichever run the test started
     * last.
     */
    Phone phone;

    @After
    public void stopGame() throws Exception {
        // Ends a live game loop so that it cannot keep changing the shared static fields while the
        // next test runs.
        if (phone != null) phone.stop();
    }

    @Test
    public void firstStartAsksLanguageStoresItThenMusicSplashAndMenu() throws Exception {
        // A fresh store opens on the language question (screen 13), and FIRE on its first entry
        // moves to the music question (screen 30).
        phone = Phone.fresh();
        assertEquals(13, SudokuCanvas.screenState);
        phone.press(Phone.FIRE);                                   // Deutsch
        assertEquals(30, SudokuCanvas.screenState);
        // The language is written to the record at once: byte 1861 holds -1 for the first entry,
        // the same value that languageSet shows after the restart below.
        assertEquals(-1, Phone.record()[1861]);
        phone.press(Phone.FIRE);                                   // music: yes
        // Screen 10 follows the music answer, and the game then reaches the main menu (screen 2)
        // without a key press.
        assertEquals(10, SudokuCanvas.screenState);
        phone.waitFor("the main menu", () -> SudokuCanvas.screenState == 2);
        // Answering yes starts the tune, which is seen through the Sound stub's playing flag.
        assertTrue(playing(phone.canvas.sound));
        // Two FIRE presses step infoState to 2 and then 3, and the menu highlight rests on entry
        // 2.
        phone.press(Phone.FIRE);
        assertEquals(2, SudokuCanvas.infoState);
        phone.press(Phone.FIRE);
        assertEquals(3, SudokuCanvas.infoState);
        assertEquals(2, SudokuCanvas.menuSelection);
        phone.stop();

        // The restart skips the language question because the record already holds a language, and
        // it asks about music again.
        phone = Phone.start();
        assertEquals(30, SudokuCanvas.screenState);
        assertEquals(-1, SudokuCanvas.languageSet);
    }

    @Test
    public void newPuzzleOpensNumberMinusOneFromItsBandWithFigureThenGivens() throws Exception {
        phone = Phone.fresh().toMainMenu();
        // Entry 2 of the main menu opens the game type screen (15).
        phone.choose(Phone.RIGHT, 2);
        assertEquals(15, SudokuCanvas.screenState);
        phone.press(Phone.FIRE);                                   // untimed
        // One RIGHT picks the second band, whose list opens at 101.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);                                   // 101-200
        assertEquals(14, SudokuCanvas.screenState);
        assertEquals(101, SudokuCanvas.menuSelection);
        // Nine DOWN presses reach 110, and by then the list has scrolled by 2 to keep the
        // selection visible.
        phone.press(Phone.DOWN, 9);
        assertEquals(110, SudokuCanvas.menuSelection);
        assertEquals(2, SudokuCanvas.scrollOffset);
        phone.press(Phone.FIRE);
        assertEquals(1, SudokuCanvas.screenState);
        // Entry 110 loads puzzle 109, and the second band sets difficultyLevel 1.
        assertEquals(109, SudokuCanvas.currentPuzzle);
        assertEquals(1, SudokuCanvas.difficultyLevel);
        assertEquals(1, SudokuCanvas.animFrame);                   // the figure comes first
        // The intro shows the figure first, then counts down over the givens, then leaves the
        // board.
        phone.waitFor("the givens", () -> SudokuCanvas.introCountdown > 0);
        phone.waitFor("the board", () -> SudokuCanvas.introCountdown == 0);

        // Puzzle 109 takes its digits from /set22 (109 % 29) and its given flags from /set19 (10 +
        // 109 % 10), two bytes per cell.
        byte[] grid = resource("/set" + (109 % 29)), mask = resource("/set" + (10 + 109 % 10));
        for (int i = 0; i < 81; i++) {
            assertEquals(grid[2 * i], SudokuCanvas.solution[i / 9][i % 9]);
            // Only cells whose mask byte is 1 start filled, and every other cell starts at 0.
            assertEquals(mask[2 * i + 1] == 1 ? grid[2 * i] : 0, SudokuCanvas.board[i / 9][i % 9]);
        }
    }

    @Test
    public void playMovesCursorStepsOpenCellsKeepsGivensClearsAndRunsTheClock() throws Exception {
        phone = Phone.fresh().toMainMenu();
        phone.newPuzzle(2, 1, 1);
        // One LEFT and one UP put the cursor on cell (0, 0).
        phone.press(Phone.LEFT);
        phone.press(Phone.UP);
        assertEquals(0, SudokuCanvas.cursorCol);
        assertEquals(0, SudokuCanvas.cursorRow);
        // The key '6' and the down arrow together move the cursor one cell along each index.
        phone.press('6');
        phone.press(Phone.DOWN);
        assertEquals(1, SudokuCanvas.cursorCol);
        assertEquals(1, SudokuCanvas.cursorRow);
        // At cell (1, 1) the cursor's pixel position is 18 past the board's offset on each axis.
        assertEquals(SudokuCanvas.boardOffsetX + 18, SudokuCanvas.cursorX);
        assertEquals(SudokuCanvas.boardOffsetY + 18, SudokuCanvas.cursorY);

        int[] open = Phone.cell(0);
        phone.moveTo(open[0], open[1]);
        // Nine FIRE presses step an empty open cell up to 9, and a tenth wraps it to 1, not to 0.
        phone.press(Phone.FIRE, 9);
        assertEquals(9, SudokuCanvas.board[open[0]][open[1]]);
        phone.press(Phone.FIRE);
        assertEquals(1, SudokuCanvas.board[open[0]][open[1]]);
        // The left soft key empties an open cell.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, SudokuCanvas.board[open[0]][open[1]]);

        int[] given = Phone.cell(1);
        byte digit = SudokuCanvas.board[given[0]][given[1]];
        phone.moveTo(given[0], given[1]);
        // A given cell ignores both FIRE and the left soft key.
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(digit, SudokuCanvas.board[given[0]][given[1]]);

        // Game type 2 is the timed mode, so the clock must start counting.
        assertTrue(SudokuCanvas.timedMode);
        phone.waitFor("a second on the clock", () -> SudokuCanvas.secondsUnit + SudokuCanvas.tensSeconds > 0);
    }

    @Test
    public void solvingEndsThePuzzleCountsItAndKeepsItsTime() throws Exception {
        phone = Phone.fresh().toMainMenu();
        phone.newPuzzle(2, 1, 4);
        int[] last = Phone.cell(0);
        // Every open cell but one is filled straight from the solution, so the next entry decides
        // completion.
        Phone.fillAllBut(last);
        // A tens-of-minutes digit of 1 gives a time of at least ten minutes, which shows up in
        // bestTimes[4][3] below.
        SudokuCanvas.tensMinutes = 1;
        phone.enter(last, SudokuCanvas.solution[last[0]][last[1]]);
        assertTrue(SudokuCanvas.puzzleDone);
        phone.waitFor("the solved message", () -> SudokuCanvas.solvedTimer == 0);
        // Only the timed row (index 1) marks puzzle 4 as solved.
        assertTrue(SudokuCanvas.completed[1][4]);
        assertFalse(SudokuCanvas.completed[0][4]);
        assertEquals(1, SudokuCanvas.bestTimes[4][3]);
        phone.press(Phone.FIRE);
        assertEquals(2, SudokuCanvas.screenState);
        // A solved puzzle leaves no game to resume.
        assertFalse(SudokuCanvas.hasSavedGame);
    }

    @Test
    public void rightSoftKeyLeavesPlayAndBackToGameResumesTheSameBoardAndClock() throws Exception {
        phone = Phone.fresh().toMainMenu();
        phone.newPuzzle(2, 1, 1);
        int[] open = Phone.cell(0);
        phone.moveTo(open[0], open[1]);
        phone.press(Phone.FIRE, 3);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, SudokuCanvas.screenState);
        assertTrue(SudokuCanvas.hasSavedGame);
        // The highlight lands on entry 1, which resumes the game.
        assertEquals(1, SudokuCanvas.menuSelection);
        byte seconds = SudokuCanvas.secondsUnit;
        // Waiting longer than one second would let a running clock tick.
        Thread.sleep(1500);
        assertEquals(seconds, SudokuCanvas.secondsUnit);           // the clock waits in the menu
        phone.press(Phone.FIRE);
        assertEquals(1, SudokuCanvas.screenState);
        assertEquals(3, SudokuCanvas.board[open[0]][open[1]]);
        // The cursor is still where it was left.
        assertEquals(open[0], SudokuCanvas.cursorCol);
        assertEquals(seconds, SudokuCanvas.secondsUnit);
    }

    @Test
    public void quitSavesTheRunningGameAndLoadOpensItAfterARestart() throws Exception {
        phone = Phone.fresh().toMainMenu();
        // With nothing saved, the load entry (3) stays on the main menu and shows a timed message.
        phone.choose(Phone.RIGHT, 3);                              // nothing saved yet
        assertEquals(2, SudokuCanvas.screenState);
        assertTrue(SudokuCanvas.messageTimer > 0);

        phone.newPuzzle(2, 2, 30);                                 // puzzle 130
        int[] open = Phone.cell(0);
        phone.moveTo(open[0], open[1]);
        phone.press(Phone.FIRE, 5);
        phone.press(Phone.SOFT_RIGHT);
        // The clock is set after leaving play, so quitting must save exactly these digits.
        SudokuCanvas.tensMinutes = 2; SudokuCanvas.minutesUnit = 7; SudokuCanvas.tensSeconds = 4; SudokuCanvas.secondsUnit = 1;
        phone.quit();
        // After quit the MIDlet no longer has a context.
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));

        byte[] data = Phone.record();
        assertEquals(1, data[1854]);                               // 129 = 1 * 128 + 1
        assertEquals(1, data[1855]);
        // Byte 1856 holds the game type, 2 for timed.
        assertEquals(2, data[1856]);
        // The clock digits are stored lowest first: secondsUnit 1, tensSeconds 4, minutesUnit 7,
        // tensMinutes 2.
        assertArrayEquals(new byte[] {1, 4, 7, 2}, new byte[] {data[1857], data[1858], data[1859], data[1860]});
        // Board cell (i, j) is stored at 1900 + 9i + j.
        assertEquals(5, data[1900 + open[0] * 9 + open[1]]);

        phone = Phone.start().toMainMenu();
        // Clearing the cell in memory means the 5 seen after loading can only come from the
        // record.
        SudokuCanvas.board[open[0]][open[1]] = 0;
        phone.choose(Phone.RIGHT, 3);
        assertEquals(1, SudokuCanvas.screenState);
        assertEquals(129, SudokuCanvas.currentPuzzle);
        assertTrue(SudokuCanvas.timedMode);
        assertEquals(5, SudokuCanvas.board[open[0]][open[1]]);
        assertEquals(2, SudokuCanvas.tensMinutes);
        assertEquals(7, SudokuCanvas.minutesUnit);
    }

    @Test
    public void optionsSwitchMusicLanguageDigitsAndHintsAndKeepThemAfterARestart() throws Exception {
        phone = Phone.fresh().toMainMenu();
        phone.choose(Phone.RIGHT, 4);
        assertEquals(5, SudokuCanvas.screenState);
        // toMainMenu turned music off, so the first FIRE turns it on and the second turns it off
        // again.
        phone.press(Phone.FIRE);
        assertTrue(SudokuCanvas.soundOn);
        assertTrue(playing(phone.canvas.sound));
        phone.press(Phone.FIRE);
        assertFalse(SudokuCanvas.soundOn);
        assertFalse(playing(phone.canvas.sound));
        String english = SudokuCanvas.langStrings[11];
        // The second entry switches the language, which sets languageSet to -1 and replaces the
        // loaded strings.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(-1, SudokuCanvas.languageSet);
        assertNotEquals(english, SudokuCanvas.langStrings[11]);
        // The third entry switches digits to gemstones.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(SudokuCanvas.useGemStones);
        phone.press(Phone.DOWN);
        // Hint mode starts at 2, and FIRE cycles it 2 → 0 → 1.
        assertEquals(2, SudokuCanvas.hintMode);
        phone.press(Phone.FIRE);
        assertEquals(0, SudokuCanvas.hintMode);
        phone.press(Phone.FIRE);
        assertEquals(1, SudokuCanvas.hintMode);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(2, SudokuCanvas.screenState);
        phone.stop();

        // All three settings come back from the record after a restart.
        phone = Phone.start();
        assertEquals(-1, SudokuCanvas.languageSet);
        assertTrue(SudokuCanvas.useGemStones);
        assertEquals(1, SudokuCanvas.hintMode);
        assertEquals(0, Phone.record()[1850]);
    }

    @Test
    public void resultsListTheTimedPuzzlesAndScroll() throws Exception {
        phone = Phone.fresh().toMainMenu();
        phone.option(5);
        assertEquals(11, SudokuCanvas.screenState);
        // The results screen (11) opens with difficultyChoice 2.
        assertEquals(2, SudokuCanvas.difficultyChoice);
        phone.press(Phone.UP);
        assertEquals(1, SudokuCanvas.menuSelection);
        // Twelve DOWN presses from 1 reach 13, and the list has scrolled by 5 at that point.
        phone.press(Phone.DOWN, 12);
        assertEquals(13, SudokuCanvas.menuSelection);
        assertEquals(5, SudokuCanvas.scrollOffset);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(5, SudokuCanvas.screenState);
    }

    @Test
    public void helpTurnsThirteenPagesAndGoesBackToOptionsOrMenu() throws Exception {
        phone = Phone.fresh().toMainMenu();
        phone.option(6);
        assertEquals(4, SudokuCanvas.screenState);
        assertEquals(1, SudokuCanvas.helpPage);
        assertEquals("GOOD LUCK!", SudokuCanvas.helpStrings[113]);
        // LEFT on page 1 stays on page 1, and thirteen RIGHT presses stop at the last page, 13.
        phone.press(Phone.LEFT);
        assertEquals(1, SudokuCanvas.helpPage);
        phone.press(Phone.RIGHT, 13);
        assertEquals(13, SudokuCanvas.helpPage);
        phone.press(Phone.LEFT);
        assertEquals(12, SudokuCanvas.helpPage);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(5, SudokuCanvas.screenState);
        // Leaving help releases its strings, so they are loaded again each time help opens.
        assertNull(SudokuCanvas.helpStrings[0]);
        phone.option(6);
        // The right soft key goes from help straight to the main menu, not to options.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, SudokuCanvas.screenState);
    }

    @Test
    public void infoShowsTheAboutPageAndGoesBack() throws Exception {
        phone = Phone.fresh().toMainMenu();
        phone.option(7);
        assertEquals(9, SudokuCanvas.screenState);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(5, SudokuCanvas.screenState);
    }

    @Test
    public void hostDestroyTakesTheCanvasOffAndTheMidletReportsItselfDestroyed() throws Exception {
        phone = Phone.fresh().toMainMenu();
        // The host destroys the MIDlet the way MicroEmulator would, without going through the
        // game's quit entry.
        MIDletBridge.getMIDletAccess(phone.midlet).destroyApp(true);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertNotSame(phone.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    }

    /**
     * Reads exactly 162 bytes, two for each of the 81 cells. readFully throws EOFException if the
     * resource is shorter, and a missing resource fails on the read with a NullPointerException.
     */
    static byte[] resource(String name) throws Exception {
        byte[] data = new byte[162];
        new DataInputStream(GameTest.class.getResourceAsStream(name)).readFully(data);
        return data;
    }

    /** Whether the tune that SoundPlayer holds is playing on the phone's sound device. */
    static boolean playing(SoundPlayer player) throws Exception {
        // The Sound stub keeps playing private, so reflection reads it from the first tune in
        // music.
        Field f = player.music[0].getClass().getDeclaredField("playing");
        f.setAccessible(true);
        return f.getBoolean(player.music[0]);
    }
}
