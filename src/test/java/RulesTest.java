/*
 * Checks the rules underneath the job tests by setting SudokuCanvas's static fields directly and
 * then pressing keys through Phone. It covers conflict marking per hint mode, when a puzzle counts
 * as complete, when a best time is replaced, how the clock carries, and where the record stores
 * solved flags and best times. Every test starts from an empty store through Phone.fresh(), and
 * stopGame ends any game thread left running. Fields set just before a press or a quit become the
 * state the game works on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The rules that the jobs rest on: conflicts and hint modes, completion, best times, clock, record. */
public class RulesTest {
    Phone phone;

    @After
    public void stopGame() throws Exception {
        if (phone != null) phone.stop();
    }

    @Test
    public void clashesAreMarkedAsTheHintModeSays() throws Exception {
        phone = Phone.fresh().toMainMenu();
        phone.newPuzzle(1, 1, 1);
        int[] c = Phone.cell(0);
        // inBlock is a given in c's 3x3 block that shares neither index with c, and inLine shares
        // c's first index but lies outside the block, so each clash has one cause.
        int[] inBlock = null, inLine = null;
        for (int i = 0; i < 9; i++) for (int j = 0; j < 9; j++) {
            if (SudokuCanvas.givenMask[i][j] != 1) continue;
            boolean sameBlock = i / 3 == c[0] / 3 && j / 3 == c[1] / 3;
            if (sameBlock && i != c[0] && j != c[1] && inBlock == null) inBlock = new int[] {i, j};
            if (!sameBlock && i == c[0] && inLine == null) inLine = new int[] {i, j};
        }
        int[][] expected = {{0, 0}, {1, 0}, {1, 1}};               // hint mode: {block mark, line mark}
        // For each mode, entering a given's digit into c, which clears c first, makes c clash with
        // that given alone. Mode 0 marks nothing, 1 marks the block clash and 2 marks both.
        for (int mode = 0; mode < 3; mode++) {
            SudokuCanvas.hintMode = mode;
            phone.enter(c, SudokuCanvas.board[inBlock[0]][inBlock[1]]);
            assertEquals("block, hint mode " + mode, expected[mode][0], SudokuCanvas.conflicts[inBlock[0]][inBlock[1]]);
            phone.enter(c, SudokuCanvas.board[inLine[0]][inLine[1]]);
            assertEquals("line, hint mode " + mode, expected[mode][1], SudokuCanvas.conflicts[inLine[0]][inLine[1]]);
        }
    }

    @Test
    public void onlyAFullValidBoardCompletesThePuzzle() throws Exception {
        phone = Phone.fresh().toMainMenu();
        phone.newPuzzle(1, 1, 2);
        int[] last = Phone.cell(0);
        // Picks the last open cell in scan order whose answer is above 1, so that a wrong digit
        // one lower can be entered.
        for (int i = 0; i < 81; i++) if (SudokuCanvas.givenMask[i / 9][i % 9] == 0 && SudokuCanvas.solution[i / 9][i % 9] > 1) last = new int[] {i / 9, i % 9};
        Phone.fillAllBut(last);
        phone.enter(last, SudokuCanvas.solution[last[0]][last[1]] - 1);   // the steps up to it pass no right digit
        // A full board with one wrong digit does not complete the puzzle, and neither does
        // clearing that cell.
        assertFalse(SudokuCanvas.puzzleDone);
        phone.press(Phone.SOFT_LEFT);
        assertFalse(SudokuCanvas.puzzleDone);
        phone.enter(last, SudokuCanvas.solution[last[0]][last[1]]);
        assertTrue(SudokuCanvas.puzzleDone);
        // An untimed solve marks row 0.
        assertTrue(SudokuCanvas.completed[0][2]);
        assertArrayEquals(new byte[4], SudokuCanvas.bestTimes[2]);   // untimed solves keep no time
        // The right soft key leaves the solved board for the main menu.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, SudokuCanvas.screenState);
    }

    @Test
    public void aTimedSolveKeepsItsTimeOnlyWhenFaster() throws Exception {
        phone = Phone.fresh().toMainMenu();
        // Puzzle 5 starts as solved in timed mode with a best time of 05:00.
        SudokuCanvas.completed[1][5] = true;
        SudokuCanvas.bestTimes[5] = new byte[] {0, 0, 5, 0};         // 05:00
        // Solving at 07:xx is slower, so 05:00 stays, while solving at 03:xx then replaces the
        // minutes digit.
        solveTimed(5, 0, 7);
        assertArrayEquals(new byte[] {0, 0, 5, 0}, SudokuCanvas.bestTimes[5]);
        solveTimed(5, 0, 3);
        assertEquals(3, SudokuCanvas.bestTimes[5][2]);
        assertEquals(0, SudokuCanvas.bestTimes[5][3]);
    }

    @Test
    public void theClockCarriesEveryDigitAndWrapsAfter5959() throws Exception {
        phone = Phone.fresh().toMainMenu();
        phone.newPuzzle(2, 1, 1);
        SudokuCanvas.tensMinutes = 5; SudokuCanvas.minutesUnit = 9; SudokuCanvas.tensSeconds = 5; SudokuCanvas.secondsUnit = 9;
        // From 59:59 the next tick carries through all four digits to 00:00.
        phone.waitFor("the next second", () -> SudokuCanvas.secondsUnit != 9);
        assertArrayEquals(new byte[4], new byte[] {SudokuCanvas.tensMinutes, SudokuCanvas.minutesUnit, SudokuCanvas.tensSeconds, SudokuCanvas.secondsUnit});
    }

    @Test
    public void theRecordKeepsSolvedPuzzlesAndBestTimesPerSlot() throws Exception {
        phone = Phone.fresh().toMainMenu();
        SudokuCanvas.completed[0][7] = true;
        SudokuCanvas.completed[1][300] = true;
        SudokuCanvas.bestTimes[300] = new byte[] {1, 2, 3, 4};
        // Quitting writes the in-memory flags and times to the record.
        phone.quit();
        byte[] data = Phone.record();
        assertEquals(2100, data.length);
        // completed[t][n] is stored at 300t + n - 1: [0][7] at 6 and [1][300] at 599, while byte
        // 306 ([1][7]) stays 0.
        assertEquals(1, data[6]);
        assertEquals(0, data[306]);
        assertEquals(1, data[599]);
        // Best-time digit k of puzzle n is stored at 300(k + 2) + n - 1, which for puzzle 300
        // gives bytes 899, 1199, 1499 and 1799.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, new byte[] {data[899], data[1199], data[1499], data[1799]});

        // Clearing these in memory means the restart can only restore them from the record.
        SudokuCanvas.completed[0][7] = false;
        SudokuCanvas.bestTimes[300] = new byte[4];
        phone = Phone.start();
        assertTrue(SudokuCanvas.completed[0][7]);
        assertTrue(SudokuCanvas.completed[1][300]);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, SudokuCanvas.bestTimes[300]);
    }

    /**
     * Solves the nth first-band puzzle in timed mode, sets the clock's minute digits just before
     * the last entry, then presses FIRE to leave the solved screen before the next solve.
     */
    void solveTimed(int n, int tensMinutes, int minutes) throws Exception {
        phone.newPuzzle(2, 1, n);
        int[] last = Phone.cell(0);
        Phone.fillAllBut(last);
        SudokuCanvas.tensMinutes = (byte) tensMinutes;
        SudokuCanvas.minutesUnit = (byte) minutes;
        phone.enter(last, SudokuCanvas.solution[last[0]][last[1]]);
        assertTrue(SudokuCanvas.puzzleDone);
        phone.press(Phone.FIRE);
    }
}
