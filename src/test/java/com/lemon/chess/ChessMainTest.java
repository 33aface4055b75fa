/*
 * Robolectric tests that start ChessMain through Game and play it as a user would: menu taps,
 * board taps, the toolbar buttons, the settings screen, the back key and permission answers. Each
 * test builds a fresh Game, which resets ChessMain.Mode. Most results are checked through the
 * 90-byte board that Game.board reads, turned into text by fen. Other checks look at played
 * sounds, drawn pixels, killed processes and the NGASDK log tag. OPENING and fen are reused by
 * ComputerTest and PuzzleTest.
 */
package com.lemon.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import net.telvinia.play.chinachess.wdj.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChessMainTest {
	/**
	 * Piece part of the starting FEN, running from row 0, where the lowercase black pieces stand,
	 * down to red's row 9, in the same form that fen produces.
	 */
	static final String OPENING = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";

	/** The README's start command: the menu, written to target/chessmain.png. */
	@Test
	public void startsToTheMenuAndWritesItsScreen() throws Exception {
		Game g = new Game();
		Bitmap b = g.screen("target/chessmain.png");
		assertTrue(new File("target/chessmain.png").length() > 0);
		assertEquals(0xFF8B1A1A, b.getPixel(5, 5));
		for (float y : new float[] { g.view.newGameButtonY, g.view.puzzleButtonY, g.view.exitButtonY }) {
			// Button tops are worked out the way Game.tapMenu works them out, as (screenHeight -
			// boardY) scaled by each *ButtonY ratio; sampling 8 pixels in from the top-left corner
			// lands inside the button.
			int top = (int) ((g.view.screenHeight - g.view.boardY) * y);
			assertEquals(0xFFF0C040, b.getPixel((int) (g.view.screenWidth * g.view.buttonX) + 8, top + 8));
		}
	}

	@Test
	public void newGameShowsTheOpeningAndTakesRedsMoves() throws Exception {
		Game g = new Game();
		// The new-game button sets ChessMain.Mode to 1 and lays out the opening.
		g.tapMenu(g.view.newGameButtonY);
		assertEquals(1, ChessMain.Mode);
		assertEquals(OPENING, fen(g.board()));
		String[] words = { "开始", "悔棋", "设置", "退出", "返回" };
		int[] ids = { R.id.newgame, R.id.backchess, R.id.set, R.id.exit, R.id.back };
		for (int i = 0; i < ids.length; i++) {
			Button button = g.main.findViewById(ids[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			assertEquals(words[i], button.getText().toString());
		}

		g.tapCell(0, 9); // red rook: its pawn blocks the file
		// Selections are kept as row * 9 + column, so column 0, row 9 gives 9 * 9 + 0 = 81.
		assertEquals(81, g.main.m_SelMvFrom);
		assertTrue(g.played(R.raw.select));
		// A blocked destination plays the wrong sound and leaves the board as it was.
		g.tapCell(0, 5);
		assertTrue(g.played(R.raw.wrong));
		assertEquals(OPENING, fen(g.board()));

		g.tapCell(7, 7); // 炮二平五
		g.tapCell(4, 7);
		// The cannon leaves index 7 * 9 + 7 = 70 for index 67; its code 26 has low bits 26 & 15 =
		// 10, which fen reads as 'c', and since 26 is below 32 fen writes it as 'C', a red cannon.
		assertEquals(0, g.board()[7 * 9 + 7]);
		assertEquals(26, g.board()[7 * 9 + 4]);
		// Waits for black's reply, so the worker thread is done before the test ends.
		g.awaitComputer();
	}

	@Test
	public void settingsChangeBoardPiecesAndDifficultyAndAreKept() throws Exception {
		Game g = new Game();
		g.tapMenu(g.view.newGameButtonY);
		// Sound on, piece set 2, board 4, difficulty 3, given as the string values that the list
		// preferences hold.
		g.settings("on", "2", "4", "3");
		assertEquals(0xFFE8B8C8, g.screen(null).getPixel(g.view.boardX + 2, g.view.boardY + 2));
		assertEquals(0xFFC8915A, g.view.pieceBitmaps[7].getPixel(g.view.cellSize / 2, g.view.cellSize / 8));
		assertEquals("\r\n高级难度\r\n胜利:0\r\n失败:0\r\n和棋:0", g.view.getScoreText());

		// Tearing the activity down and building a new one shows the choices are read back from
		// storage as numbers.
		g.controller.pause().stop().destroy();
		g = new Game();
		assertEquals(2, g.main.Lemon.chessIndex);
		assertEquals(4, g.main.Lemon.panelIndex);
		assertEquals(3, g.main.Lemon.depthIndex);
	}

	@Test
	public void soundOffInSettingsPlaysNoSound() throws Exception {
		Game g = new Game();
		g.tapMenu(g.view.newGameButtonY);
		g.settings(null, "1", "2", "2");
		// Sounds from the menu tap and from earlier setup are cleared, so only sounds played after
		// the settings change count.
		shadowOf(g.main.Lemon.soundPool).clearPlayed();
		g.click(R.id.newgame);
		g.tapCell(7, 7);
		assertFalse(g.played(R.raw.button));
		assertFalse(g.played(R.raw.select));
	}

	@Test
	public void menuExitBackKeyAndExitButtonEndThroughTheSdk() throws Exception {
		Game g = new Game();
		g.tapMenu(g.view.exitButtonY);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		ShadowProcess.clearKilledProcesses();
		g = new Game();
		g.tapMenu(g.view.newGameButtonY);
		g.tapCell(7, 7);
		g.tapCell(4, 7);
		g.awaitComputer();
		g.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// The back key mid-game ends the process but first writes the game to the app's files; at
		// least 5 bytes are expected there.
		assertTrue(new File(g.main.getFilesDir(), "ChessLemonMiddle213.dat").length() >= 5); // the game is kept

		ShadowProcess.clearKilledProcesses();
		g = new Game();
		g.tapMenu(g.view.newGameButtonY);
		g.click(R.id.exit);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void grantedPermissionsStartTheAds() {
		new Game();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// With all three permissions granted, the SDK is initialised with AdConfig.appId and loads
		// the banner position.
		assertTrue(ShadowLog.getLogsForTag("NGASDK").stream().anyMatch(l -> l.msg.equals("init " + AdConfig.appId)));
		assertTrue(ShadowLog.getLogsForTag("NGASDK").stream().anyMatch(l -> l.msg.equals("loadAd " + AdConfig.bannerPosId)));
		// each failed load waits 30 s for the next, one chain only
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		// One first load plus one retry per 30 s over 90 s gives 1 + 3 = 4 loadAd lines.
		assertEquals(4, ShadowLog.getLogsForTag("NGASDK").stream().filter(l -> l.msg.startsWith("loadAd")).count());
	}

	@Test
	public void refusedPermissionsSendThePlayerToTheAppSettings() {
		// No permissions are granted, so the activity asks for them on start.
		Game g = new Game(false);
		String[] asked = shadowOf(g.main).getLastRequestedPermission().requestedPermissions;
		assertEquals(3, asked.length);
		// Refusing all three under request code 1024 makes ChessMain show a toast, open its own
		// app-details page and finish, with no ad SDK call.
		g.main.onRequestPermissionsResult(1024, asked, new int[] { PackageManager.PERMISSION_DENIED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("应用缺少必要的权限"));
		Intent next = shadowOf(g.main).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", next.getAction());
		assertEquals("package:net.telvinia.play.chinachess.wdj", next.getDataString());
		assertTrue(g.main.isFinishing());
		assertTrue(ShadowLog.getLogsForTag("NGASDK").isEmpty());
	}

	/** The board as the piece part of a FEN. */
	static String fen(byte[] b) {
		// Walks the board row by row from row 0; a run of empty squares (code 0) becomes a digit
		// written before the next piece or at the row's end, and rows are joined by '/'.
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < 10; r++) {
			int empty = 0;
			for (int c = 0; c < 9; c++) {
				int p = b[r * 9 + c];
				if (p == 0) {
					empty++;
					continue;
				}
				if (empty > 0)
					s.append(empty);
				empty = 0;
				// The low four bits pick the letter from the table, and codes of 32 and above are
				// black and stay lowercase; for example 39 gives 39 & 15 = 7, 'r'.
				char k = "kaabbnnrrccppppp".charAt(p & 15);
				s.append(p < 32 ? Character.toUpperCase(k) : k);
			}
			if (empty > 0)
				s.append(empty);
			if (r < 9)
				s.append('/');
		}
		return s.toString();
	}
}
