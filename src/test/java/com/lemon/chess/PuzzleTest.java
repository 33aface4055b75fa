/*
 * Tests puzzle mode, which loads its positions from the asset res/FUNNY.EPD. puzzles reads each
 * line of the asset as a FEN, a title and the recorded steps. puzzle saves a chosen index and then
 * opens the mode. red and at read the steps string, where each 8 characters hold red's move
 * followed by black's, each move written as column, row, column, row digits. The tests follow a
 * recorded line to its mate, leave the line, choose from the list, take back and resume, and run
 * every line through the engine directly.
 */
package com.lemon.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import net.telvinia.play.chinachess.wdj.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The endgame puzzles of the 残局 menu, from res/FUNNY.EPD. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {

	/** The lines of FUNNY.EPD, each split into FEN, title and steps. */
	static List<String[]> puzzles(ChessMain m) throws Exception {
		List<String[]> list = new ArrayList<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(m.getAssets().open("res/FUNNY.EPD"), "UTF-8"));
		for (String line; (line = in.readLine()) != null;)
			list.add(line.split("[;|]"));
		in.close();
		return list;
	}

	/** Opens the puzzle menu on the puzzle with the given index, saved as the player's choice. */
	Game puzzle(int index) {
		Game g = new Game();
		// The index is saved before the menu tap, so the tap opens this puzzle.
		g.main.selectedPuzzleIndex = index;
		g.main.Lemon.saveSelectedPuzzleIndex();
		g.tapMenu(g.view.puzzleButtonY);
		return g;
	}

	/** Plays red's step i of the puzzle's line by taps, with black's reply. */
	void red(Game g, String steps, int i) throws InterruptedException {
		// Step i's red move is the first 4 of the 8 characters that start at 8 * i; for i = 1 that
		// is characters 8 to 11.
		String s = steps.substring(8 * i, 8 * i + 4);
		g.tapCell(s.charAt(0) - '0', s.charAt(1) - '0');
		g.tapCell(s.charAt(2) - '0', s.charAt(3) - '0');
		g.awaitComputer();
	}

	/** The piece on the square that the digits at i name (column, row). */
	byte at(Game g, String steps, int i) {
		// The digits at i and i + 1 are column and row, so "47" gives 7 * 9 + 4 = 67.
		return g.board()[(steps.charAt(i + 1) - '0') * 9 + steps.charAt(i) - '0'];
	}

	@Test
	public void puzzleMenuLoadsTheFirstPuzzleOnANewInstall() throws Exception {
		Game g = new Game();
		g.tapMenu(g.view.puzzleButtonY);
		// The puzzle button sets ChessMain.Mode to 2, and with no saved choice the first puzzle
		// loads.
		assertEquals(2, ChessMain.Mode);
		String[] first = puzzles(g.main).get(0);
		// Only the piece part of the FEN, before the space, is compared with fen.
		assertEquals(first[0].split(" ")[0], ChessMainTest.fen(g.board()));
		assertEquals(first[1], g.view.getScoreText());
		assertEquals("选局", ((android.widget.Button) g.main.findViewById(R.id.newgame)).getText().toString());
	}

	@Test
	public void recordedLineGetsRecordedRepliesAndItsMateOffersTheNext() throws Exception {
		Game g = puzzle(50);
		String steps = puzzles(g.main).get(50)[2];
		// While a full pair of moves remains, black's reply must carry the piece from its recorded
		// from square (offset 4) to its to square (offset 6).
		for (int i = 0; 8 * i + 8 <= steps.length(); i++) {
			byte black = at(g, steps, 8 * i + 4);
			red(g, steps, i);
			assertEquals(black, at(g, steps, 8 * i + 6));
		}
		// The final red move comes after the last full pair: a 20-character line holds two pairs,
		// and its last red move is at index 20 / 8 = 2, characters 16 to 19.
		red(g, steps, steps.length() / 8);
		assertTrue(Game.message().startsWith("你太棒了"));
		// Index 50 is the last of the 51 lines, so accepting the win cannot move on, and the step
		// count resets to 0.
		g.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(puzzles(g.main).get(50)[0].split(" ")[0], ChessMainTest.fen(g.board())); // the last one stays
		assertEquals(0, g.main.stepindex);

		g = puzzle(20);
		steps = puzzles(g.main).get(20)[2];
		// Puzzle 20 is solved in two red moves, and accepting the win dialog loads puzzle 21 from
		// its start.
		red(g, steps, 0);
		red(g, steps, 1);
		g.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(puzzles(g.main).get(21)[0].split(" ")[0], ChessMainTest.fen(g.board()));
		assertEquals(0, g.main.stepindex);
	}

	@Test
	public void moveOffTheLineIsAnsweredByTheEngine() throws Exception {
		Game g = puzzle(40);
		String first = puzzles(g.main).get(40)[2].substring(0, 4);
		int move = 0; // a legal red move that is not the recorded one: column, row, column, row
		// Candidate moves are counted as four digits c1 r1 c2 r2, for example 7747 for column 7,
		// row 7 to column 4, row 7, and compared with the recorded first move read the same way.
		for (int i = 0; i < 9 * 10 * 9 * 10 && move == 0; i++)
			if (i != Integer.parseInt(first) && g.main.LegalMove(RulesTest.sq(i / 1000, i / 100 % 10),
					RulesTest.sq(i / 10 % 10, i % 10)))
				move = i;
		g.tapCell(move / 1000, move / 100 % 10);
		g.tapCell(move / 10 % 10, move % 10);
		g.awaitComputer();
		// The off-line move clears issame, and the engine replies in place of the recorded line.
		assertFalse(g.main.issame);
		assertEquals(MainView.STATE_RED_TURN, g.main.m_State);
		assertTrue(g.main.m_viewByte.length > 0); // black's reply, in its notation
		byte[] step = new byte[7];
		g.main.ReadSteps(step);
		// The reply reads like h7e7: the letter a to i gives the column, and rank '9' is row 0, so
		// the row is '9' minus the digit; the piece there must be black (32 or more).
		assertTrue(g.board()[('9' - step[3]) * 9 + step[2] - 'a'] >= 32);
	}

	@Test
	public void chooseListsTheTitlesAndLoadsTheChoice() throws Exception {
		Game g = puzzle(0);
		g.click(R.id.newgame);
		List<String[]> all = puzzles(g.main);
		CharSequence[] items = shadowOf(Game.dialog()).getItems();
		// The choice dialog lists all 51 titles in the file's order.
		assertEquals(51, items.length);
		assertEquals(all.get(10)[1], items[10].toString());
		shadowOf(Game.dialog()).clickOnItem(10);
		g.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(all.get(10)[0].split(" ")[0], ChessMainTest.fen(g.board()));
		assertEquals(all.get(10)[1], g.view.getScoreText());
	}

	@Test
	public void takeBackAndBackKeepTheStepCount() throws Exception {
		Game g = puzzle(30);
		String steps = puzzles(g.main).get(30)[2];
		String start = ChessMainTest.fen(g.board());
		red(g, steps, 0);
		// One red move and its reply count as a single step.
		assertEquals(1, g.main.stepindex);
		g.click(R.id.backchess);
		assertEquals(0, g.main.stepindex);
		assertEquals(start, ChessMainTest.fen(g.board()));

		red(g, steps, 0);
		String position = ChessMainTest.fen(g.board());
		// Back saves the puzzle along with its step count, and resuming restores both.
		g.click(R.id.back);
		g.answer(AlertDialog.BUTTON_POSITIVE);
		g.tapMenu(g.view.puzzleButtonY);
		assertEquals("有未完成的对局，继续上一局吗？", Game.message());
		g.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(position, ChessMainTest.fen(g.board()));
		assertEquals(1, g.main.stepindex);
	}

	@Test
	public void everyLineIsLegalAndEndsInMate() throws Exception {
		ChessMain m = new Game().main;
		List<String[]> all = puzzles(m);
		assertEquals(51, all.size());
		HashSet<String> titles = new HashSet<>();
		for (String[] p : all) {
			// Titles must be unique, and every FEN must have red to move.
			assertTrue(p[1], titles.add(p[1]) && p[0].endsWith(" w"));
			ComputerTest.load(m, p[0]);
			String s = p[2];
			for (int i = 0; i + 4 <= s.length(); i += 4) {
				short from = RulesTest.sq(s.charAt(i) - '0', s.charAt(i + 1) - '0');
				short to = RulesTest.sq(s.charAt(i + 2) - '0', s.charAt(i + 3) - '0');
				// Offsets that are multiples of 8 are red's moves, made as the player; the others
				// are black's, made as the computer.
				int res = i % 8 == 0 ? m.UserMakeMove(from, to) : m.ComputerMove(from, to);
				// Every move but the last must return something other than 6 or -2, which the
				// expression folds to -1, and the last move must return 6.
				assertEquals(p[1] + " step " + i / 4, i + 4 == s.length() ? 6 : -1, res == 6 ? 6 : res == -2 ? -2 : -1);
			}
		}
	}
}
