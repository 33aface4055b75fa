package com.lemon.chess;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's move rules, through ChessMain's native methods. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	ChessMain m;

	@Before
	public void start() {
		m = new Game().main;
	}

	/**
	 * "e2" gives column 4 and row '9' - '2' = 7, so rank 0 is the bottom row, 9 rows down from
	 * rank 9.
	 */
	static short sq(String s) {
		return sq(s.charAt(0) - 'a', '9' - s.charAt(1));
	}

	/**
	 * The board array is 16 squares wide, with three margin squares before the first column and
	 * row. For example, a9 (0, 0) is 3 + 3 * 16 = 51 and e2 (4, 7) is 7 + 10 * 16 = 167.
	 */
	static short sq(int column, int row) {
		return (short) (column + 3 + (row + 3) * 16);
	}

	void load(String fen) {
		ComputerTest.load(m, fen);
	}

	boolean legal(String move) {
		return m.LegalMove(sq(move.substring(0, 2)), sq(move.substring(2)));
	}

	int play(String move) {
		return m.UserMakeMove(sq(move.substring(0, 2)), sq(move.substring(2)));
	}

	/**
	 * Every move in both lists is checked against the same loaded position. No move is played
	 * between checks.
	 */
	void assertMoves(String fen, String legalMoves, String illegalMoves) {
		load(fen);
		for (String mv : legalMoves.split(" "))
			assertTrue(mv, legal(mv));
		for (String mv : illegalMoves.split(" "))
			assertFalse(mv, legal(mv));
	}

	@Test
	public void eachPieceKeepsToItsLimits() {
		// king and advisors stay in the palace; the king steps straight, the advisor aslant
		assertMoves("3k5/9/9/9/9/9/9/9/9/5K3 w", "f0e0 f0f1", "f0g0 f0f2 f0e1");
		assertMoves("3k5/9/9/9/9/9/9/3A5/9/4K4 w", "d2e1", "d2c3 d2d1");
		// the bishop moves two aslant, not over its eye and not across the river
		assertMoves("3k5/9/9/9/9/2B6/9/9/9/4K4 w", "c4e2 c4a2", "c4e6 c4a6");
		assertMoves("3k5/9/9/9/9/9/9/2B6/3P5/4K4 w", "c2a0 c2e4", "c2e0");
		// the knight's leg must be free
		assertMoves("3k5/9/9/9/9/9/4P4/4N4/9/4K4 w", "e2c1 e2c3 e2g1", "e2d4 e2f4");
		// the rook slides to the first piece and may take it
		assertMoves("3k5/9/4p4/9/9/9/9/4R4/9/4K4 w", "e2e7 e2a2 e2i2", "e2e8 e2d3");
		// the cannon slides, and takes only over exactly one screen
		assertMoves("3k5/4p4/4p4/9/9/4p4/9/4C4/9/4K4 w", "e2e3 e2e7 e2a2", "e2e4 e2e8 e2e9");
		// the pawn goes forward, and sideways only once across the river, never back
		assertMoves("3k5/9/9/9/9/9/4P4/9/9/4K4 w", "e3e4", "e3d3 e3f3 e3e2");
		assertMoves("3k5/9/9/9/4P4/9/9/9/9/4K4 w", "e5e6 e5d5 e5f5", "e5e4");
		assertMoves("4k4/9/9/9/9/4p4/9/9/9/3K5 b", "e4e3 e4d4", "e4e5");
	}

	@Test
	public void noMoveMayLeaveOnesKingInCheckOrFacingTheOther() {
		// the rook shields the king from the enemy rook: it may move along the file only
		assertMoves("3k5/9/9/9/4r4/9/9/4R4/9/4K4 w", "e2e5 e2e3", "e2d2");
		assertMoves("4k4/9/9/9/9/9/9/4R4/9/4K4 w", "e2e7", "e2d2");
		// the king may not step onto the file of the facing king
		assertMoves("3k5/9/9/9/9/9/9/9/9/4K4 w", "e0f0", "e0d0");
		// in check, only moves that end it
		assertMoves("5k3/9/9/9/3r5/9/9/9/9/3K5 w", "d0e0", "d0d1");
		load("3k5/9/9/9/9/9/9/9/9/R3K4 w");
		assertEquals(8, play("a0a9"));
		load("3k5/9/9/9/9/9/9/9/9/R1p1K4 w");
		assertEquals(9, play("a0c0"));
		load("3k5/9/9/9/9/9/9/9/9/R3K4 w");
		assertEquals(10, play("a0a1"));
	}

	@Test
	public void mateEndsTheGame() {
		load("4k4/1R7/9/9/9/9/9/9/9/R2K5 w");
		assertEquals(6, play("a0a9"));
	}

	@Test
	public void undoTakesBackARound() {
		load(ChessMainTest.OPENING + " w");
		// A game with no move made has nothing to take back.
		assertFalse(m.Undo());
		byte[] before = board();
		play("h2e2");
		// Black's answer goes through ComputerMove, so one Undo must take back both the red and
		// the black move.
		m.ComputerMove(sq("h7"), sq("e7"));
		assertTrue(m.Undo());
		assertArrayEquals(before, board());
		assertTrue(m.LegalMove(sq("h2"), sq("e2"))); // red to move again
	}

	@Test
	public void savedGameRestoresExactly() {
		load(ChessMainTest.OPENING + " w");
		// A game with no moves yet writes less than 5 bytes of move data.
		assertTrue(m.ReadMoveData(new byte[4096], 4096) < 5);
		play("h2e2");
		m.ComputerMove(sq("h9"), sq("g7"));
		play("e2e6");
		byte[] saved = new byte[4096];
		int len = m.ReadMoveData(saved, 4096);
		byte[] position = board();

		// A different position is loaded first, so the restore has to replace the whole board, not
		// add to it.
		load("3k5/9/9/9/9/9/9/9/9/4K4 w");
		m.SetMoveData(saved, len);
		assertArrayEquals(position, board());
		// Two undos succeed and a third fails, so the restored data carries the move history as
		// well as the position.
		assertTrue(m.Undo());
		assertTrue(m.Undo());
		assertFalse(m.Undo());
		// NewPlay goes back to the opening whatever history was restored.
		m.NewPlay();
		assertEquals(ChessMainTest.OPENING, ChessMainTest.fen(board()));
	}

	byte[] board() {
		return ComputerTest.board(m);
	}
}
