import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MrSuDoku in MicroEmulator without a display and presses the phone's keys on its canvas.
 * The record store lives in files under user.home, which the build points at target/, so it
 * outlasts a restart of the MIDlet.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    MrSuDoku midlet;
    SudokuCanvas canvas;

    /** A phone whose record store is empty, as on the first start. */
    static Phone fresh() throws Exception {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    /** Starts the MIDlet as MicroEmulator does, keeping what the record store holds. */
    static Phone start() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "MrSuDoku"});
        Phone phone = new Phone();
        phone.waitFor("the canvas on the display", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (!(m instanceof MrSuDoku)) return false;
            phone.midlet = (MrSuDoku) m;
            phone.canvas = phone.midlet.canvas;
            return Display.getDisplay(m).getCurrent() == phone.canvas;
        });
        return phone;
    }

    /** Presses and releases a key, and waits for the end of the frame in which it acts. */
    void press(int key) throws Exception {
        canvas.keyPressed(key);
        waitFor("the key to be read", () -> SudokuCanvas.pendingKey == 0);
        canvas.keyReleased(key);
        waitFor("the frame to end", () -> {
            StackTraceElement[] at = canvas.gameThread.getStackTrace();
            return !canvas.gameThread.isAlive() || at.length > 1 && at[0].getMethodName().equals("sleep") && at[1].getClassName().equals("SudokuCanvas");
        });
    }

    void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) press(key);
    }

    /** First start: English, music off, through the splash and the intro to the main menu. */
    Phone toMainMenu() throws Exception {
        if (SudokuCanvas.screenState == 13) {
            press(DOWN);
            press(FIRE);
        }
        waitFor("the music question", () -> SudokuCanvas.screenState == 30);
        press(DOWN);
        press(FIRE);
        waitFor("the main menu", () -> SudokuCanvas.screenState == 2);
        while (SudokuCanvas.infoState != 3) press(FIRE);
        return this;
    }

    /** Main menu, new game, the game type (1 untimed, 2 timed), the band (1-3), its nth puzzle. */
    void newPuzzle(int type, int band, int n) throws Exception {
        choose(RIGHT, 2);
        press(RIGHT, type - 1);
        press(FIRE);
        press(RIGHT, band - 1);
        press(FIRE);
        press(DOWN, n - 1);
        press(FIRE);
        waitFor("the board", () -> SudokuCanvas.screenState == 1 && SudokuCanvas.introCountdown == 0
                && SudokuCanvas.animTimer == 0 && SudokuCanvas.animFrame == 0);
    }

    /** Turns the main menu to entry n with the given arrow and takes it. */
    void choose(int arrow, int entry) throws Exception {
        while (SudokuCanvas.menuSelection != entry) press(arrow);
        press(FIRE);
    }

    /** Takes options entry n, opening options first from the main menu. */
    void option(int entry) throws Exception {
        if (SudokuCanvas.screenState == 2) choose(RIGHT, 4);
        press(DOWN, entry - 1);
        press(FIRE);
    }

    /** Moves the board cursor to a cell, counted as the board's first and second index. */
    void moveTo(int col, int row) throws Exception {
        while (SudokuCanvas.cursorCol < col) press(RIGHT);
        while (SudokuCanvas.cursorCol > col) press(LEFT);
        while (SudokuCanvas.cursorRow < row) press(DOWN);
        while (SudokuCanvas.cursorRow > row) press(UP);
    }

    /** The first cell whose given-mask is the given value: 0 for a cell the player fills, 1 for a given. */
    static int[] cell(int mask) {
        for (int i = 0; i < 9; i++) for (int j = 0; j < 9; j++) if (SudokuCanvas.givenMask[i][j] == mask) return new int[] {i, j};
        throw new AssertionError("no cell with mask " + mask);
    }

    /** Fills every open cell but the last one from the solution. */
    static void fillAllBut(int[] last) {
        for (int i = 0; i < 9; i++) for (int j = 0; j < 9; j++)
            if (SudokuCanvas.givenMask[i][j] == 0 && (i != last[0] || j != last[1])) SudokuCanvas.board[i][j] = SudokuCanvas.solution[i][j];
    }

    /** Empties the cell at the cursor and steps it up to a digit. */
    void enter(int[] cell, int digit) throws Exception {
        moveTo(cell[0], cell[1]);
        press(SOFT_LEFT);
        press(FIRE, digit);
    }

    /** The record of "meins" as the game wrote it. */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("meins", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Quits through the main menu's last entry and waits for the MIDlet to end. */
    void quit() throws Exception {
        choose(RIGHT, 5);
        waitFor("the MIDlet to end", () -> !canvas.gameThread.isAlive());
    }

    /** Ends a MIDlet that a test leaves running, as the game's own loop does on quit. */
    void stop() throws Exception {
        if (canvas != null && canvas.gameThread != null && canvas.gameThread.isAlive()) {
            canvas.stopThread();
            canvas.gameThread.join(5000);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
