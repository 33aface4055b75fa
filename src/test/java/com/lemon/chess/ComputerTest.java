/*
 * Tests the computer side in two ways. One runs ChessMain through Game taps and waits in
 * awaitComputer for each reply. The other calls ChessMain's native methods directly after load has
 * put a FEN, with its side to move, into the engine. The checks cover the reply's timing, sounds
 * and notation, game-end dialogs and per-level counts, take-back, saving and resuming, and the
 * search's results, time limits and opening variety. board copies the engine's 90 squares for fen
 * and for direct index checks.
 */
package com.lemon.chess;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;

import net.telvinia.play.chinachess.wdj.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The computer opponent, from the player's taps and through ChessMain's native methods. */
@RunWith(RobolectricTestRunner.class)
public class ComputerTest {
	/**
	 * The full starting FEN with red to move, since load expects a side after the pieces.
	 */
	static final String START = ChessMainTest.OPENING + " w";

	Game newGame() {
		Game g = new Game();
		g.tapMenu(g.view.newGameButtonY);
		return g;
	}

	/** Red's move by two taps, then black's reply. */
	void move(Game g, int c1, int r1, int c2, int r2) throws InterruptedException {
		g.tapCell(c1, r1);
		g.tapCell(c2, r2);
		g.awaitComputer();
	}

	String shown(Game g) throws Exception {
		// The engine leaves black's last move as GB2312 text in m_viewByte.
		return new String(g.main.m_viewByte, "GB2312");
	}

	@Test
	public void beginnerAnswersEachRedMoveAndShowsIt() throws Exception {
		Game g = newGame();
		g.settings("on", "1", "2", "1");
		for (int[] m : new int[][] { { 7, 7, 4, 7 }, { 7, 9, 6, 7 }, { 8, 9, 7, 9 }, { 6, 6, 6, 5 } }) {
			String before = ChessMainTest.fen(g.board());
			long t = System.nanoTime();
			move(g, m[0], m[1], m[2], m[3]);
			// At difficulty 1, each round of a red move and black's reply must finish inside 1.5
			// s.
			assertTrue((System.nanoTime() - t) / 1000000 < 1500);
			assertEquals(MainView.STATE_RED_TURN, g.main.m_State);
			// The leading 40 FEN characters must differ from those before the round.
			assertNotEquals(before.substring(0, 40), ChessMainTest.fen(g.board()).substring(0, 40));
			// The title shows the level name with black's move in brackets.
			assertEquals("初级难度[" + shown(g) + "]", g.main.getTitle().toString());
		}
		assertTrue(g.played(R.raw.go));

		g.load("3k5/9/9/9/9/9/9/9/9/R1p1K4 w");
		move(g, 0, 9, 2, 9); // takes the pawn
		assertTrue(g.played(R.raw.eat));
		// With the black king on column 3 of row 0, the rook's move to column 0 of row 0 gives
		// check along that row.
		g.load("3k5/9/9/9/9/9/9/9/9/R3K4 w");
		move(g, 0, 9, 0, 0); // check
		assertTrue(g.played(R.raw.dange));
	}

	@Test
	public void matesEndInTheirDialogsAndAreCountedPerLevel() throws Exception {
		Game g = newGame();
		// Red rooks stand at row 1, column 1 and at row 9, column 0; moving the second rook to row
		// 0 checks the king along row 0 while the first rook holds row 1, so red mates.
		g.load("4k4/1R7/9/9/9/9/9/9/9/R2K5 w");
		move(g, 0, 9, 0, 0);
		assertTrue(Game.message().startsWith("你太棒了"));
		assertTrue(g.played(R.raw.gamewin));

		// Here red's pawn step lets black mate, and both the dialog and the state show the loss.
		g.load("3k5/9/9/9/8r/9/P8/9/r8/4K4 w");
		move(g, 0, 6, 0, 5);
		assertTrue(Game.message().startsWith("承让承让"));
		assertEquals(MainView.STATE_GAME_OVER, g.main.m_State);

		g.controller.pause().stop().destroy();
		// The new activity reads both counts back after the old one is destroyed; switching to
		// difficulty 3 shows a separate count that starts at 0.
		g = new Game();
		assertEquals(1, g.main.m_WinCount);
		assertEquals(1, g.main.m_FailCount);
		g.settings("on", "1", "2", "3");
		assertEquals(0, g.main.m_WinCount);
	}

	@Test
	public void takeBackUndoesBlacksReplyAndRedsMove() throws Exception {
		Game g = newGame();
		move(g, 7, 7, 4, 7);
		// One take-back removes both black's reply and red's move, back to the opening.
		g.click(R.id.backchess);
		assertEquals(ChessMainTest.OPENING, ChessMainTest.fen(g.board()));
	}

	@Test
	public void newGameAsksMidGameButNotAfterTheEnd() throws Exception {
		Game g = newGame();
		move(g, 7, 7, 4, 7);
		// Mid-game the button asks first, and only the positive answer resets the board.
		g.click(R.id.newgame);
		assertEquals("当前局未结束，确定重新开始吗？", Game.message());
		g.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ChessMainTest.OPENING, ChessMainTest.fen(g.board()));

		g.load("4k4/1R7/9/9/9/9/9/9/9/R2K5 w");
		move(g, 0, 9, 0, 0);
		AlertDialog over = Game.dialog();
		// After a mate the button opens no new dialog, and the board returns to the position as
		// loaded, with red to move.
		g.click(R.id.newgame);
		assertSame(over, Game.dialog());
		assertEquals(MainView.STATE_RED_TURN, g.main.m_State);
		assertEquals("4k4/1R7/9/9/9/9/9/9/9/R2K5", ChessMainTest.fen(g.board()));
	}

	@Test
	public void backSavesTheGameAndStartOffersToGoOn() throws Exception {
		Game g = newGame();
		move(g, 7, 7, 4, 7);
		String position = ChessMainTest.fen(g.board());
		// Confirming the back button saves the game: both flags turn true and the button hides.
		g.click(R.id.back);
		g.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(g.main.begame && g.main.begamecanju);
		assertEquals(View.GONE, g.main.findViewById(R.id.back).getVisibility());

		g.tapMenu(g.view.newGameButtonY);
		assertEquals("有未完成的对局，继续上一局吗？", Game.message());
		g.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(position, ChessMainTest.fen(g.board()));

		// A new activity still offers the saved game, so the game outlives the activity.
		g.controller.pause().stop().destroy();
		g = newGame();
		assertEquals("有未完成的对局，继续上一局吗？", Game.message());
		g.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(position, ChessMainTest.fen(g.board()));
	}

	@Test
	public void searchFindsMatesCapturesAndResigns() {
		ChessMain m = new Game().main;
		load(m, "3k5/9/9/9/8r/9/P8/9/r8/4K4 b");
		assertEquals(6, m.ComputerThink(1));
		load(m, "4k4/9/9/9/9/R3r4/9/9/9/3K5 b");
		assertEquals(9, m.ComputerThink(1));
		// Square 5 * 9 = 45 is row 5, column 0, where the red rook stood; 39 there is 39 & 15 = 7,
		// 'r' in fen, lowercase since 39 >= 32, so black's rook took it.
		assertEquals(39, board(m)[5 * 9]);
		load(m, "4k4/1R7/9/9/9/8p/9/9/9/R2K5 b"); // every reply loses to a0a9
		assertEquals(-1, m.ComputerThink(1));
	}

	@Test
	public void drawsAreSeen() {
		ChessMain m = new Game().main;
		load(m, "4k3r/9/9/9/9/9/9/9/9/R2K5 w");
		// Red's rook and black's rook each step out and back twice, so the position recurs; only
		// the second return to the start gives 1 instead of 10.
		for (int i = 0; i < 2; i++) {
			assertEquals(10, m.UserMakeMove(RulesTest.sq("a0"), RulesTest.sq("a1")));
			assertEquals(10, m.ComputerMove(RulesTest.sq("i9"), RulesTest.sq("i8")));
			assertEquals(10, m.UserMakeMove(RulesTest.sq("a1"), RulesTest.sq("a0")));
			assertEquals(i == 0 ? 10 : 1, m.ComputerMove(RulesTest.sq("i8"), RulesTest.sq("i9")));
		}
		load(m, "3k5/9/9/9/9/9/9/3p5/4A4/4K4 w"); // the last piece that can cross the river is taken
		// Capturing that pawn with the advisor is expected to return 0.
		assertEquals(0, m.UserMakeMove(RulesTest.sq("e1"), RulesTest.sq("d2")));
	}

	@Test
	public void blacksMovesAreWrittenInChineseNotation() throws Exception {
		ChessMain m = new Game().main;
		// Black's files are numbered from file a as 1 to file i as 9, as a9a8 gives 车1进1 and h9g7
		// gives 马8进7.
		String[][] cases = { { "e9e8", "将5进1" }, { "f9e8", "士6进5" }, { "g9e7", "象7进5" }, { "h9g7", "马8进7" },
				{ "a9a8", "车1进1" }, { "h7e7", "炮8平5" }, { "c6c5", "卒3进1" } };
		for (String[] c : cases) {
			// The opening is reloaded with black to move for each case, so every move starts from
			// the same position.
			load(m, ChessMainTest.OPENING + " b");
			m.ComputerMove(RulesTest.sq(c[0].substring(0, 2)), RulesTest.sq(c[0].substring(2)));
			assertEquals(c[1], new String(m.m_viewByte, "GB2312"));
		}
		// Two black rooks share file a, at rows 9 and 7, so they are told apart as front and rear
		// instead of by file number.
		String[][] files = { { "a7a6", "前车进1" }, { "a7a8", "前车退1" }, { "a9b9", "后车平2" } };
		for (String[] c : files) {
			load(m, "r3k4/9/r8/9/9/9/9/9/9/3K5 b");
			m.ComputerMove(RulesTest.sq(c[0].substring(0, 2)), RulesTest.sq(c[0].substring(2)));
			assertEquals(c[1], new String(m.m_viewByte, "GB2312"));
		}
	}

	@Test
	public void searchKeepsToItsTimeStopsAndTheBookVaries() {
		ChessMain m = new Game().main;
		// With depth 64 and 300 as the second argument, the test expects a move in under 500 ms.
		m.setDepth(64, 300);
		load(m, ChessMainTest.OPENING + " b");
		long t = System.nanoTime();
		assertEquals(10, m.ComputerThink(1));
		assertTrue((System.nanoTime() - t) / 1000000 < 500);
		m.setDepth(64, 10000);
		load(m, ChessMainTest.OPENING + " b");
		// StopGame, called from another thread after 200 ms, must end a search set to 10000 with a
		// move inside 1 s.
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			m.StopGame();
		}).start();
		t = System.nanoTime();
		assertEquals(10, m.ComputerThink(1));
		assertTrue((System.nanoTime() - t) / 1000000 < 1000);

		Set<String> replies = new HashSet<>();
		// Twelve searches after h2e2 from the start must give more than one distinct reply, each
		// of them among the five listed.
		for (int i = 0; i < 12; i++) {
			load(m, START);
			m.UserMakeMove(RulesTest.sq("h2"), RulesTest.sq("e2"));
			m.ComputerThink(1);
			// ReadSteps fills the 7-byte buffer with the move as text such as h7e7; trim drops
			// trailing bytes at or below space.
			byte[] step = new byte[7];
			m.ReadSteps(step);
			replies.add(new String(step).trim());
		}
		assertTrue(replies.toString(), replies.size() > 1);
		assertTrue(replies.toString(), Set.of("h7e7", "h9g7", "b9c7", "b7e7", "c9e7").containsAll(replies));
	}

	static void load(ChessMain m, String fen) {
		// Hands the FEN bytes to the engine and then loads them, the order these tests always use
		// for the two calls.
		m.SetFenData(fen.getBytes());
		m.LoadtFenData();
	}

	static byte[] board(ChessMain m) {
		// 90 bytes, one per square, indexed row * 9 + column.
		byte[] b = new byte[90];
		m.ReadBoardData(b);
		return b;
	}
}
