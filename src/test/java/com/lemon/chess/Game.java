package com.lemon.chess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.View;


import net.telvinia.play.chinachess.wdj.R;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts ChessMain as Android does and taps its screen as a player does. */
class Game {
	final ActivityController<ChessMain> controller;
	final ChessMain main;
	final MainView view;

	/**
	 * With grantPermissions false the three permissions stay ungranted, so ChessMain asks for
	 * them.
	 */
	Game(boolean grantPermissions) {
		Application app = RuntimeEnvironment.getApplication();
		// An installed app is signed; checkSignature reads the first certificate.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("3082") };
		if (grantPermissions)
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		ChessMain.Mode = -1; // a new process: neither game mode chosen yet
		// setup() runs create, start and resume. visible() attaches the window so the views have
		// sizes to draw and tap.
		controller = Robolectric.buildActivity(ChessMain.class).setup().visible();
		main = controller.get();
		view = main.m_mainView;
		// Runs what start-up posted before any test step.
		idle();
	}

	Game() {
		this(true);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// DOWN and UP at one point, 50 ms apart, make a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frame();
	}

	/** Runs what is posted to the UI thread and draws the screen, as the device does between taps. */
	void frame() {
		// Posted work runs first, so the drawn screen includes its effects.
		idle();
		screen(null);
	}

	/** Taps the middle of a menu button drawn at the given height ratio (MainView's *ButtonY). */
	void tapMenu(float ratioY) {
		// Every menu button is taken to be the size of newGameButtonBitmap.
		tap((int) (view.screenWidth * view.buttonX) + view.newGameButtonBitmap.getWidth() / 2,
				(int) ((view.screenHeight - view.boardY) * ratioY) + view.newGameButtonBitmap.getHeight() / 2);
	}

	/** Taps the point of the board at column c, row r (row 0 at the top). */
	void tapCell(int c, int r) {
		// The grid starts a quarter cell in from boardX and boardY. With cellSize 40 and c 2, x is
		// boardX + 10 + 80 + 20.
		tap(view.boardX + view.cellSize / 4 + c * view.cellSize + view.cellSize / 2,
				view.boardY + view.cellSize / 4 + r * view.cellSize + view.cellSize / 2);
	}

	/** Waits for the computer's worker thread and handles its result on the UI thread. */
	void awaitComputer() throws InterruptedException {
		// Gives up after 3000 × 10 ms, about 30 s, without failing. The caller's asserts then show
		// the timeout.
		for (int i = 0; i < 3000 && view.computing; i++) {
			Thread.sleep(10);
			frame();
		}
	}

	/** Opens Settings with 设置, lets the player change it, and comes back. */
	Settings settings(String voice, String chess, String panel, String depth) {
		click(R.id.set);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		// A null voice unchecks sound. Settings stores each choice in the default preferences.
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		((CheckBoxPreference) settings.findPreference("key_options_voice")).setChecked(voice != null);
		((ListPreference) settings.findPreference("key_options_chess")).setValue(chess);
		((ListPreference) settings.findPreference("key_options_panel")).setValue(panel);
		((ListPreference) settings.findPreference("key_options_depth")).setValue(depth);
		settings.finish();
		// ChessMain reads the saved choices in onActivityResult, so a cancelled result is enough.
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
		idle();
		return settings;
	}

	/** Loads a position into the game in play, as a puzzle is loaded. */
	void load(String fen) {
		ComputerTest.load(main, fen);
		// StartNewPlay makes the loaded position the game in play.
		main.StartNewPlay();
		frame();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Answers the dialog on screen with one of its buttons. */
	void answer(int which) {
		dialog().getButton(which).performClick();
		frame();
	}

	boolean played(int rawId) {
		return shadowOf(main.Lemon.soundPool).wasResourcePlayed(rawId);
	}

	byte[] board() {
		return ComputerTest.board(main);
	}

	void click(int id) {
		main.findViewById(id).performClick();
		frame();
	}

	Bitmap screen(String png) {
		View root = main.getWindow().getDecorView();
		// ARGB_8888 keeps exact colours for the pixel asserts. A null png draws without writing a
		// file.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		if (png != null) {
			try (FileOutputStream out = new FileOutputStream(png)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return b;
	}
}
