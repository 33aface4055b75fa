/*
 * A Chinese chess board view that shows a start menu, draws the board and pieces, turns taps into
 * moves, and runs the opponent's reply on a worker thread. Touch input goes through onTouchEvent,
 * which runs handleMouseUp on ACTION_UP and then passes every event to a GestureDetector that
 * calls onDown and the other callbacks. Game state is read and written through the static
 * ChessMain.uiinstance and ChessMain.Mode. A user move made in onDown starts run on a new thread,
 * and run posts its result code to a Handler. On the handler's thread that code reaches
 * dealResult, which shows result dialogs, updates counters and plays sounds.
 */
package com.lemon.chess;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import net.telvinia.play.chinachess.wdj.R;

@SuppressLint("DrawAllocation")
public class MainView extends View implements GestureDetector.OnGestureListener,
		Runnable {

	/**
	 * Number of cells in boardData: 9 columns by 10 rows, indexed as row * 9 + column.
	 */
	static final int BOARD_SIZE = 90;// 9列 x 10行
	/**
	 * Menu, board and background images; loadBitmaps fills and scales them, so it must run before
	 * onDraw or any touch handler uses them.
	 */
	Bitmap panelBitmap, boardBitmap, backgroundBitmap,
			newGameButtonBitmap, newGameButtonPressedBitmap,
			puzzleButtonBitmap, puzzleButtonPressedBitmap,
			exitButtonBitmap, exitButtonPressedBitmap, gameBackgroundBitmap;

	/**
	 * Piece codes for the 90 points, refreshed from ChessMain by readBoardData just before each
	 * board draw; 0 means empty.
	 */
	byte[] boardData;
	/**
	 * Slots 0..13 hold piece images in the order pieceToImageIndex returns, and slot 14 holds the
	 * selection marker.
	 */
	Bitmap[] pieceBitmaps;
	/**
	 * Side of one board cell in pixels, set by setBoardArea; every board size, offset and piece
	 * scale is derived from it.
	 */
	int cellSize;
	/**
	 * Top-left corner of the board image in view pixels, set by setBoardArea.
	 */
	int boardX, boardY;
	final static int NO_SELECTION = -1;
	final static int STATE_RED_TURN = 0;
	final static int STATE_BLACK_TURN = 1;
	final static int STATE_GAME_OVER = 2;
	final static int SIDE_RED = 0;
	final static int SIDE_BLACK = 1;
	final static int MAX_SCREEN_WIDTH = 720;
	final static int MAX_SCREEN_HEIGHT = 1280;
	Paint paint = new Paint();
	Rect textBounds = new Rect();
	/**
	 * True while the worker thread computes a reply; onDown ignores taps until the handler clears
	 * it.
	 */
	boolean computing;
	/**
	 * Receives move text from ReadSteps in puzzle mode; 7 bytes, trimmed after being turned into a
	 * String.
	 */
	byte[] stepBuffer = new byte[7];
	String moveText;
	public int screenWidth;
	public int screenHeight;
	public String label;
	// 电脑走完后处理结果
	private Handler handler = new Handler() {
		// Runs on the thread that created the view, with msg.what carrying the result code from
		// run, so all dialogs and redraws happen off the worker thread.
		@Override
		public void handleMessage(Message msg) {
			computing = false;
			// The sum minus the current state swaps 0 and 1: red (0) gives 1 - 0 = 1, black (1)
			// gives 1 - 1 = 0; a finished game keeps state 2.
			if (ChessMain.uiinstance.m_State != STATE_GAME_OVER) {
				// 切换走棋方
				ChessMain.uiinstance.m_State = STATE_RED_TURN
						+ STATE_BLACK_TURN - ChessMain.uiinstance.m_State;
			}
			// false tells dealResult that the opponent made the move, which picks the loss branch
			// of code 6 and the other sound for codes 2, 4 and 5.
			dealResult(msg.what, false);
			ChessMain.uiinstance.m_mainView.invalidate();
		}
	};

	public MainView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor creates the gesture detector and the arrays; a view built with the
	 * one-argument constructor has null fields and would fail on its first touch or draw.
	 */
	public MainView(Context context, AttributeSet attr) {
		super(context, attr);
		gestureDetector = new GestureDetector(getContext(), this);
		pieceBitmaps = new Bitmap[16];
		boardData = new byte[BOARD_SIZE];
		paint.setStrokeWidth(10);
		paint.setTextSize(ChessMain.TEXT_SIZE);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Align.LEFT);

	}

	/**
	 * Bounds are inclusive and span 9 by 10 cells from boardX, boardY; with cellSize 80 and boardX
	 * 0, x from 0 to 720 counts as on the board.
	 */
	public boolean isOnBoard(int x, int y) {
		return (x >= boardX && x <= boardX + cellSize * 9
				&& y >= boardY && y <= boardY + cellSize * 10);
	}

	/**
	 * Builds the text that follows the result message in dialogs; dealResult calls it after
	 * updating the counters, so the counts already include the game that just ended.
	 */
	public String getScoreText() {
		String ret = "\r\n";
		// In Mode 1 a depthIndex of 1..4 adds a difficulty name; any other value adds no name, and
		// the win, loss and draw counts follow either way.
		if (ChessMain.Mode == 1) {
			switch (ChessMain.uiinstance.Lemon.depthIndex) {
			case 1:
				ret += "初级难度";
				break;
			case 2:
				ret += "中级难度";
				break;
			case 3:
				ret += "高级难度";
				break;
			case 4:
				ret += "超级难度";
				break;
			}
			ret += "\r\n";
			ret += "胜利:";
			ret += ChessMain.uiinstance.m_WinCount;
			ret += "\r\n";
			ret += "失败:";
			ret += ChessMain.uiinstance.m_FailCount;
			ret += "\r\n";
			ret += "和棋:";
			ret += ChessMain.uiinstance.m_HeCount;
		}
		// Mode 2 replaces the whole text with the puzzle title, dropping the leading line break;
		// any other mode returns only the line break.
		if (ChessMain.Mode == 2) {
			ret = ChessMain.uiinstance.titlechess;
		}
		return ret;
	}

	/**
	 * Requires cellSize, screenWidth and screenHeight to be set first, because every image is
	 * scaled from them; with cellSize 0 the scaling calls get a zero size and fail.
	 */
	public void loadBitmaps() {
		pieceBitmaps[0] = loadAssetBitmap("AI01.aid");
		pieceBitmaps[1] = loadAssetBitmap("AI02.aid");
		pieceBitmaps[2] = loadAssetBitmap("AI03.aid");
		pieceBitmaps[3] = loadAssetBitmap("AI04.aid");
		pieceBitmaps[4] = loadAssetBitmap("AI_a.aid");
		pieceBitmaps[5] = loadAssetBitmap("AI_b.aid");
		pieceBitmaps[6] = loadAssetBitmap("AI_c.aid");
		pieceBitmaps[7] = loadAssetBitmap("AI_d.aid");
		pieceBitmaps[8] = loadAssetBitmap("AI_e.aid");
		pieceBitmaps[9] = loadAssetBitmap("AI_f.aid");
		pieceBitmaps[10] = loadAssetBitmap("AI_aa.aid");
		pieceBitmaps[11] = loadAssetBitmap("AI_bb.aid");
		pieceBitmaps[12] = loadAssetBitmap("AI_cc.aid");
		pieceBitmaps[13] = loadAssetBitmap("AI_dd.aid");
		boardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qb);
		// The board image is 9.5 by 10.5 cells, half a cell wider than the 9 by 10 grid, which
		// leaves room for the quarter-cell piece offset on each side.
		boardBitmap = Bitmap.createScaledBitmap(boardBitmap, (int) (cellSize * 9.5), (int) (cellSize * 10.5), true);

		// The first decode only reads the image size into options, so the full background is not
		// loaded just to learn its size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		gameBackgroundBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.skbg, options);
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		Display display = ChessMain.uiinstance.getWindowManager().getDefaultDisplay();
		int sW = display.getWidth();
		int sH = display.getHeight();
		int widthRatio = imageWidth / sW;
		int heightRatio = imageHeight / sH;
		// 按屏幕尺寸计算采样率
		if (heightRatio >= widthRatio && heightRatio >= 1) {
			widthRatio = heightRatio;
		} else if (widthRatio < heightRatio || widthRatio < 1) {
			widthRatio = 1;
		}
		// Integer ratios pick the larger one, at least 1; e.g. a 2000x1300 image on a 720x1280
		// screen gives widthRatio 2 and heightRatio 1, so every second pixel is kept; images
		// smaller than the screen get 1.
		options.inSampleSize = widthRatio;
		options.inJustDecodeBounds = false;
		gameBackgroundBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.skbg, options);
		// After subsampling, the menu background is stretched to exactly the screen size.
		gameBackgroundBitmap= Bitmap.createScaledBitmap(gameBackgroundBitmap, screenWidth, screenHeight, true);
		
		
		newGameButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ks);
		// Each menu button, pressed or not, is scaled to 23% of screen width by 6% of screen
		// height; the touch rectangles in onDown and handleMouseUp take their size from these
		// bitmaps.
		newGameButtonBitmap = Bitmap.createScaledBitmap(newGameButtonBitmap,
				(int) (screenWidth * 0.23), (int) (screenHeight * 0.06), true);
		newGameButtonPressedBitmap = BitmapFactory.decodeResource(
				getResources(), R.drawable.kss);
		newGameButtonPressedBitmap = Bitmap.createScaledBitmap(
				newGameButtonPressedBitmap, (int) (screenWidth * 0.23),
				(int) (screenHeight * 0.06), true);
		puzzleButtonBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.canju);
		puzzleButtonBitmap = Bitmap.createScaledBitmap(
				puzzleButtonBitmap, (int) (screenWidth * 0.23),
				(int) (screenHeight * 0.06), true);
		puzzleButtonPressedBitmap = BitmapFactory.decodeResource(
				getResources(), R.drawable.canjuns);
		puzzleButtonPressedBitmap = Bitmap.createScaledBitmap(
				puzzleButtonPressedBitmap, (int) (screenWidth * 0.23),
				(int) (screenHeight * 0.06), true);

		exitButtonBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.tc);
		exitButtonBitmap = Bitmap.createScaledBitmap(exitButtonBitmap,
				(int) (screenWidth * 0.23), (int) (screenHeight * 0.06), true);
		exitButtonPressedBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.tcc);
		exitButtonPressedBitmap = Bitmap.createScaledBitmap(
				exitButtonPressedBitmap, (int) (screenWidth * 0.23),
				(int) (screenHeight * 0.06), true);
		backgroundBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.background);
		// panelIndex 1..6 picks the board panel; any other value falls back to the same images as
		// 1.
		switch (ChessMain.uiinstance.Lemon.panelIndex) {
		case 1:
			panelBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.b1);
			pieceBitmaps[14] = BitmapFactory.decodeResource(getResources(),
					R.drawable.sel);
			break;
		case 2:
			panelBitmap = loadRawBitmap(ChessMain.uiinstance, R.drawable.b2);
			pieceBitmaps[14] = BitmapFactory.decodeResource(getResources(),
					R.drawable.sel);
			break;
		case 3:

			panelBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.b3);
			pieceBitmaps[14] = BitmapFactory.decodeResource(getResources(),
					R.drawable.sel);
			break;
		case 4:
			panelBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.b4);
			pieceBitmaps[14] = BitmapFactory.decodeResource(getResources(),
					R.drawable.sel);
			break;
		case 5:
			panelBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.b5);
			pieceBitmaps[14] = BitmapFactory.decodeResource(getResources(),
					R.drawable.sel);
			break;
		// Panel 6 is the only one that pairs with the other selection marker image.
		case 6:
			panelBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.b6);
			pieceBitmaps[14] = BitmapFactory.decodeResource(getResources(),
					R.drawable.sell);
			break;

		default:
			panelBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.b1);
			pieceBitmaps[14] = BitmapFactory.decodeResource(getResources(),
					R.drawable.sel);
			break;

		}

		// The panel is drawn at the same origin as the board image but is 10.4 cells high, not
		// 10.5.
		panelBitmap = Bitmap.createScaledBitmap(panelBitmap,
				(int) (cellSize * 9.5), (int) (cellSize * 10.4), true);

		// Scales slots 0..14 to one cell each, so every one of them must hold a decoded bitmap; a
		// null left by a failed asset load stops this loop with an exception.
		for (int i = 0; i < 15; i++) {
			pieceBitmaps[i] = Bitmap.createScaledBitmap(pieceBitmaps[i],
					cellSize, cellSize, true);
		}
		// Both branches stretch the in-game background to the full screen size.
		if (MAX_SCREEN_WIDTH < screenWidth * ChessMain.uiinstance.m_density
				|| MAX_SCREEN_HEIGHT < screenHeight * ChessMain.uiinstance.m_density) {
			backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
					screenWidth, screenHeight, true);
		} else {
			backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
					screenWidth, screenHeight, true);
		}
		
	}

	/**
	 * Copies the engine's current position into boardData; onDraw calls it right before drawBoard
	 * so pieces always match the engine state.
	 */
	protected void readBoardData() {
		ChessMain.uiinstance.ReadBoardData(boardData);
	}

	/**
	 * The flag is set before the thread starts so a tap that arrives during the computation is
	 * already blocked in onDown.
	 */
	protected void startComputerThread() {
		computing = true;
		new Thread(this).start();
	}

	float ratioZ = 0.3f;

	float ratioA = 0.7f;

	float ratioB = 0.5f;

	float ratioC = 0.56f;

	float ratioD = 0.3f;

	float ratioE = 0.7f;

	float ratioF = 0.57f;

	float ratioG = 0.66f;

	float ratioH = 0.3f;

	float ratioI = 0.7f;

	float ratioJ = 0.68f;

	float ratioK = 0.76f;
	/**
	 * Menu button x as a fraction of screen width; the y values below are fractions of
	 * screenHeight minus boardY, e.g. 1280 - 196 = 1084 gives y = 574 for the new-game button at
	 * 0.53.
	 */
	float buttonX = 0.38f;
	float newGameButtonY = 0.53f;
	float puzzleButtonY = 0.63f;
	float exitButtonY = 0.73f;
	private GestureDetector gestureDetector;
	/**
	 * Under Android touch dispatch, a false return on ACTION_DOWN means the view gets no more
	 * events of that gesture, so board and game-over taps never reach handleMouseUp; the menu path
	 * returns true so the release arrives there.
	 */
	public boolean onDown(MotionEvent arg0) {
		int x = (int) (arg0.getX());
		int y = (int) (arg0.getY());
		System.out.println("##########onDown#########"+ChessMain.uiinstance.gamebegin);
		// These rectangles repeat the positions onDraw uses for the three menu buttons, so taps
		// line up with what is shown.
		Rect newGameBounds = new Rect((int) (screenWidth*buttonX),
				(int) ((screenHeight-boardY)*newGameButtonY), (int) (screenWidth*buttonX)
						+ newGameButtonBitmap.getWidth(), (int) ((screenHeight-boardY)*newGameButtonY)
						+ newGameButtonBitmap.getHeight());
		Rect puzzleBounds = new Rect((int) (screenWidth*buttonX),
				(int) ((screenHeight-boardY)*puzzleButtonY), (int) (screenWidth*buttonX)
						+ puzzleButtonBitmap.getWidth(),
						(int) ((screenHeight-boardY)*puzzleButtonY) + puzzleButtonBitmap.getHeight());
		Rect exitBounds = new Rect((int) (screenWidth*buttonX),
				(int) ((screenHeight-boardY)*exitButtonY), (int) (screenWidth*buttonX) + exitButtonBitmap.getWidth(),
				(int) ((screenHeight-boardY)*exitButtonY) + exitButtonBitmap.getHeight());
		

		// While the worker thread computes, the tap is ignored.
		if (computing)
			return false;
		// Before a game begins, a press on an enabled button only sets its pressed flag to 0 so
		// onDraw shows the pressed image; the action waits for handleMouseUp on release.
		if (!ChessMain.uiinstance.gamebegin) {
			
			if (ChessMain.uiinstance.begame && newGameBounds.contains(x, y)) {
				pressedNewGame = 0;
				invalidate();
				return true;
			} else if (ChessMain.uiinstance.begamecanju
					&& puzzleBounds.contains(x, y)) {
				pressedPuzzle = 0;
				invalidate();
				return true;
			} else if (ChessMain.uiinstance.begset
					&& exitBounds.contains(x, y)) {
				pressedExitButton = 0;
				invalidate();
				return true;
			}
			if (!ChessMain.uiinstance.gamebegin) {
				return true;
			}
		}
		// A tap on a finished game asks whether to start a new one; both buttons call Play(1), and
		// only the positive one calls StartNewPlay.
		if (ChessMain.uiinstance.m_State == STATE_GAME_OVER) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					ChessMain.uiinstance);
			dialog.setTitle("友情提示").setMessage("当前局已经结束，重开一局吗？").setPositiveButton(
					"开始", new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ChessMain.uiinstance.Play(1);
							ChessMain.uiinstance.StartNewPlay();
							invalidate();

						}
					}).setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ChessMain.uiinstance.Play(1);
				}
			}).show();
			return false;
		}
		// Board taps count only on red's turn; black's turn belongs to the worker thread.
		if (isOnBoard(x, y) && (ChessMain.uiinstance.m_State == STATE_RED_TURN)) {
			// The old selection is kept locally because both selection fields are cleared next, so
			// a tap on an empty or black square after a selection is a move attempt, and any other
			// tap clears or replaces it.
			short oldSelected = (short) ChessMain.uiinstance.m_SelMvFrom;

			ChessMain.uiinstance.m_SelMvFrom = NO_SELECTION;
			ChessMain.uiinstance.m_SelMvTo = NO_SELECTION;
			// Safe to use as an array index here because isOnBoard already passed, and
			// pointToIndex then yields 0..89.
			short clickedIdx = pointToIndex(x, y);
			// Red piece codes 16..31 carry bit 0x10 and black codes 32..47 do not, so a tap on a
			// red piece always becomes the new selection.
			if ((boardData[clickedIdx] & 0x10) != 0) { // red piece
				if (oldSelected != NO_SELECTION) {
					ChessMain.uiinstance.m_SelMvFrom = NO_SELECTION;
				}
				ChessMain.uiinstance.m_SelMvFrom = clickedIdx;
				ChessMain.uiinstance.Lemon.playSound(2);

			} else if (oldSelected != NO_SELECTION) {
				// Turns 0..89 indexes into the engine's 16-wide padded layout: column + 3 plus
				// (row + 3) * 16; e.g. index 0 gives 3 + 48 = 51 and index 89 (row 9, column 8)
				// gives 11 + 192 = 203.
				int fsrc, fdst;
				fsrc = oldSelected;
				fsrc %= 9;
				fsrc += 3;
				fsrc += ((oldSelected / 9) + 3) * 16;
				fdst = clickedIdx;
				fdst %= 9;
				fdst += 3;
				fdst += ((clickedIdx / 9) + 3) * 16;
				// Only a legal move is made; the result code goes to dealResult with true, marking
				// it as the user's own move.
				if (ChessMain.uiinstance.LegalMove((short) fsrc, (short) fdst)) {
					int res = ChessMain.uiinstance.UserMakeMove((short) fsrc,
							(short) fdst);
					dealResult(res, true);

					// If the user's move did not end the game, black's turn starts and the
					// computer reply runs off the UI thread.
					if (ChessMain.uiinstance.m_State != STATE_GAME_OVER) {
						ChessMain.uiinstance.m_State = STATE_BLACK_TURN;
						startComputerThread();
					}
				} else {
					ChessMain.uiinstance.Lemon.playSound(7);
				}
			}
			System.out.println("##########onDown#####end####");
			invalidate();
		}
		return false;
	}

	/**
	 * Draws the start menu while begame and begamecanju are both true; once handleMouseUp clears
	 * either one, the game screen is drawn instead.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Pressed flags of -1 draw the normal button image and any other value draws the pressed
		// one.
		if (ChessMain.uiinstance.begame && ChessMain.uiinstance.begamecanju) {
			// 首页菜单
			canvas.drawBitmap(gameBackgroundBitmap, 0, 0, null);
			if (pressedNewGame == -1) {
				canvas.drawBitmap(newGameButtonBitmap, screenWidth * buttonX,
						(screenHeight - boardY) * newGameButtonY, null);
			}
			if (pressedNewGame != -1) {
				canvas.drawBitmap(newGameButtonPressedBitmap, screenWidth * buttonX,
						(screenHeight - boardY) * newGameButtonY, null);
			}
			if (pressedPuzzle == -1) {
				canvas.drawBitmap(puzzleButtonBitmap, screenWidth * buttonX,
						(screenHeight - boardY) * puzzleButtonY, null);
			}
			if (pressedPuzzle != -1) {
				canvas.drawBitmap(puzzleButtonPressedBitmap, screenWidth * buttonX,
						(screenHeight - boardY) * puzzleButtonY, null);
			}
			if (pressedExitButton == -1) {
				canvas.drawBitmap(exitButtonBitmap, screenWidth * buttonX,
						(screenHeight - boardY) * exitButtonY, null);
			}
			if (pressedExitButton != -1) {
				canvas.drawBitmap(exitButtonPressedBitmap, screenWidth * buttonX,
						(screenHeight - boardY) * exitButtonY, null);
			}
		} else {
			canvas.drawBitmap(backgroundBitmap, 0, 0, null);
			canvas.drawBitmap(panelBitmap, boardX, boardY, null);
			canvas.drawBitmap(boardBitmap, boardX, boardY, null);
			// Draw order is background, panel, board image, then pieces, so each layer covers the
			// one before.
			readBoardData();
			drawBoard(canvas);
		}
	}

	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Dragging clears all pressed flags, so a press that turns into a scroll no longer counts as a
	 * button press.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		pressedNewGame = -1;
		pressedPuzzle = -1;
		pressedExitButton = -1;
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Clears the pressed flags so menu buttons go back to their normal images; handleMouseUp has
	 * already acted on the same release.
	 */
	public boolean onSingleTapUp(MotionEvent arg0) {
		int x = (int) (arg0.getX());
		int y = (int) (arg0.getY());
		System.out.println("##########onSingleTapUp#########");
		
		pressedNewGame = -1;
		pressedPuzzle = -1;
		pressedExitButton = -1;
		Rect newGameBounds = new Rect((int) (screenWidth*buttonX),
				(int) ((screenHeight-boardY)*newGameButtonY), (int) (screenWidth*buttonX)
						+ newGameButtonBitmap.getWidth(), (int) ((screenHeight-boardY)*newGameButtonY)
						+ newGameButtonBitmap.getHeight());
		Rect puzzleBounds = new Rect((int) (screenWidth*buttonX),
				(int) ((screenHeight-boardY)*puzzleButtonY), (int) (screenWidth*buttonX)
						+ puzzleButtonBitmap.getWidth(),
						(int) ((screenHeight-boardY)*puzzleButtonY) + puzzleButtonBitmap.getHeight());
		Rect exitBounds = new Rect((int) (screenWidth*buttonX),
				(int) ((screenHeight-boardY)*exitButtonY), (int) (screenWidth*buttonX) + exitButtonBitmap.getWidth(),
				(int) ((screenHeight-boardY)*exitButtonY) + exitButtonBitmap.getHeight());
		if (ChessMain.uiinstance.begame && !ChessMain.uiinstance.gamebegin
				&& newGameBounds.contains(x, y)) {// 新游戏
			ChessMain.uiinstance.begame = false;
			ChessMain.uiinstance.btnNewGame.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnNewGame.setText("开始");
			ChessMain.uiinstance.btnBackChess.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnSet.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnExit.setVisibility(View.VISIBLE);// 按钮可见
			invalidate();
			ChessMain.uiinstance.LoadPanelFromFile();
		}
		if (ChessMain.uiinstance.begamecanju && !ChessMain.uiinstance.gamebegin
				&& puzzleBounds.contains(x, y)) {// 选局
			ChessMain.uiinstance.begamecanju = false;
			ChessMain.uiinstance.btnNewGame.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnNewGame.setText("选局");
			ChessMain.uiinstance.btnBackChess.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnSet.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnExit.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnback.setVisibility(View.VISIBLE);// 按钮可见
			invalidate();
		}
		if (ChessMain.uiinstance.begset && exitBounds.contains(x, y)) {
			invalidate();
		}

		System.out.println("##########onSingleTapUp######end###");
		return true;
	}
 

	/**
	 * ACTION_UP goes to handleMouseUp before the gesture detector sees it, so menu actions and
	 * flag changes are done before onSingleTapUp runs for the same tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:

			break;
		case MotionEvent.ACTION_UP:
			handleMouseUp(event);
			break;

		}
		// The detector's return value becomes the view's answer, which is why onDown's result
		// decides whether the view sees the rest of the gesture.
		return gestureDetector.onTouchEvent(event);
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	/**
	 * Runs on the worker thread started by startComputerThread, sets res to a result code, and
	 * hands it to the handler; res stays 0 if Mode is neither 1 nor 2.
	 */
	public void run() {

		// If the game is already over, nothing is computed and no message is posted.
		if (ChessMain.uiinstance.m_State == STATE_GAME_OVER)
			return;
		int res = 0;		
		// Mode 1 always asks the engine for a reply on the side whose turn it is.
		if (ChessMain.Mode == 1) {
			res = ChessMain.uiinstance.ComputerThink(ChessMain.uiinstance.m_State);

		}
		Log.i("MainView", "ComputerThink:" + res);
		// Mode 2 replays a scripted puzzle: stepindex counts user moves, and redSteps[stepindex -
		// 1] is the red move expected at this step.
		if (ChessMain.Mode == 2) {
			ChessMain.uiinstance.stepindex++;
			int index = ChessMain.uiinstance.stepindex;
			// The bytes become a String with the platform charset, then trim strips padding so the
			// text can be compared with the trimmed script entry.
			ChessMain.uiinstance.ReadSteps(stepBuffer);
			moveText = new String(stepBuffer);
			moveText = moveText.trim();
			// Only steps within the script are compared; past its end, the else branch either ends
			// the puzzle or lets the engine play.
			if (ChessMain.uiinstance.redSteps.size() >= index) {
				String s1 = ChessMain.uiinstance.redSteps.get(index - 1)
						.toString().trim();
				if (moveText.equals(s1) || moveText == s1) {
					// While issame stays true the user has followed the script, so black replies
					// with the matching blackSteps entry instead of searching.
					if (ChessMain.uiinstance.issame) {
						index = ChessMain.uiinstance.stepindex;//走同走法
						// The reply's four characters are read as file letter and rank digit for
						// the source and then the target square, using the conversion shown below.
						if (ChessMain.uiinstance.blackSteps.size() >= index) {
							int i;
							s1 = ChessMain.uiinstance.blackSteps.get(index - 1)
									.toString().trim();
							char[] fmRowCol = new char[4];
							for (i = 0; i < fmRowCol.length; i++) {
								fmRowCol[i] = s1.charAt(i);
							}
							// Move text is file letter then rank digit, twice. File 'a' maps to
							// column 3 and rank '9' to row 3, the same padded 16-wide layout
							// onDown uses. Example: "a9" gives 3 + (3 << 4) = 51.
							i = fmRowCol[0] - 97 + 4 - 1;
							i += ((57 - fmRowCol[1]) + 4 - 1) << 4;
							int j = fmRowCol[2] - 97 + 4 - 1;
							j += ((57 - fmRowCol[3]) + 4 - 1) << 4;
							res = ChessMain.uiinstance.ComputerMove((short) i, (short) j);
						}
					} else {
						res = ChessMain.uiinstance.ComputerThink(ChessMain.uiinstance.m_State);
					}
				} else {
					// Once the user leaves the script, issame becomes false and the engine plays
					// every later reply through the other branches.
					ChessMain.uiinstance.issame = false;
					res = ChessMain.uiinstance.ComputerThink(ChessMain.uiinstance.m_State);
				}
			} else {
				// A user who followed the whole script to its end gets code 11, which dealResult
				// shows as a draw dialog.
				if (ChessMain.uiinstance.issame && index > ChessMain.uiinstance.redSteps.size()) {
					res = 11;
				} else {
					res = ChessMain.uiinstance.ComputerThink(ChessMain.uiinstance.m_State);
				}
			}

		}

		// The code travels as msg.what to handleMessage, which clears computing and switches turns
		// before calling dealResult.
		handler.sendEmptyMessage(res);
	}

	/**
	 * Maps an engine result code to its outcome: bContinue is true after the user's own move and
	 * false after the computer's, which decides win versus loss for code 6 and the sound for codes
	 * 2, 4 and 5.
	 */
	void dealResult(int res, boolean bContinue) {
		Log.v("DealResult", "res = " + res);
		AlertDialog.Builder dialog;

		switch (res) {
		// Code -1 counts a user win; in Mode 2 the positive button goes on to the next puzzle and
		// the method returns before the sound and StartStopGame calls below.
		case -1:
			ChessMain.uiinstance.isloadcanju = false;
			ChessMain.uiinstance.issame = true;
			// AddWin comes before getScoreText so the dialog shows the updated count.
			ChessMain.uiinstance.AddWin();
			String str1 = getScoreText();
			if (ChessMain.Mode == 2) {
				dialog = new AlertDialog.Builder(ChessMain.uiinstance);
				dialog.setTitle("友情提示").setMessage("你强，我认输了，再来一局？\r\n"+str1).setPositiveButton(
						"下一局", new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								ChessMain.uiinstance.actionAlertDialognext();
								invalidate();

							}
						}).setNeutralButton("取消",
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								ChessMain.uiinstance.Play(1);
							}
						}).show();
				ChessMain.uiinstance.loadAdInsert(ChessMain.uiinstance);
				return;
			}

			dialog = new AlertDialog.Builder(ChessMain.uiinstance);
			dialog.setTitle("友情提示").setMessage("你强，我认输了，再来一局？\r\n"+str1).setPositiveButton("开始",
					new android.content.DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							ChessMain.uiinstance.Play(1);
							ChessMain.uiinstance.StartNewPlay();
							invalidate();

						}
					}).setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							ChessMain.uiinstance.Play(1);
						}
					}).show();
			ChessMain.uiinstance.loadAdInsert(ChessMain.uiinstance);
			ChessMain.uiinstance.Lemon.playSound(6);
			ChessMain.uiinstance.StartStopGame();

			return;
		// Codes 0 and 11 show the same draw dialog without touching any counter.
		case 0:
			ChessMain.uiinstance.isloadcanju = false;
			ChessMain.uiinstance.issame = true;
			new AlertDialog.Builder(ChessMain.uiinstance)
					.setTitle("友情提示")
					.setMessage("和棋，再来一局?\r\n")
					.setPositiveButton("开始",
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									ChessMain.uiinstance.Play(1);
									ChessMain.uiinstance.StartNewPlay();
									invalidate();
								}
							})
					.setNeutralButton("取消",
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									ChessMain.uiinstance.Play(1);
								}
							}).show();
			ChessMain.uiinstance.loadAdInsert(ChessMain.uiinstance);
			ChessMain.uiinstance.Lemon.playSound(6);
			ChessMain.uiinstance.StartStopGame();
			return;
		// Code 1 counts a draw and offers only a start button; unlike the other outcome codes it
		// leaves issame unchanged.
		case 1:
			ChessMain.uiinstance.isloadcanju = false;
			ChessMain.uiinstance.AddHe();
			String str=getScoreText();
				 dialog = new AlertDialog.Builder(ChessMain.uiinstance);
				dialog.setTitle("友情提示").setMessage("这么走来走去好辛苦，判和局，再来一局？\r\n"+str).setPositiveButton("开始",
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								ChessMain.uiinstance.Play(1);
								ChessMain.uiinstance.StartNewPlay();
								invalidate();
							}
						}).show();
			ChessMain.uiinstance.loadAdInsert(ChessMain.uiinstance);
			ChessMain.uiinstance.Lemon.playSound(6);
			ChessMain.uiinstance.StartStopGame();
			return;
		// Codes 2, 4 and 5 count a draw and differ only in message; the sound depends on which
		// side made the final move.
		case 2:
			ChessMain.uiinstance.isloadcanju = false;
			ChessMain.uiinstance.issame = true;
			ChessMain.uiinstance.AddHe();
			String str2=getScoreText();
				new AlertDialog.Builder(ChessMain.uiinstance).setTitle("友情提示").setMessage("胜负难分啊，再来一局?\r\n"+str2).setPositiveButton("开始",
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ChessMain.uiinstance.Play(1);
								ChessMain.uiinstance.StartNewPlay();
								invalidate();
							}
						}).setNeutralButton("取消",
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								ChessMain.uiinstance.Play(1);
							}
						}).show();
				ChessMain.uiinstance.loadAdInsert(ChessMain.uiinstance);
				if (bContinue) {
					ChessMain.uiinstance.Lemon.playSound(6);
					ChessMain.uiinstance.StartStopGame();
				} else {
					ChessMain.uiinstance.Lemon.playSound(5);
					ChessMain.uiinstance.StartStopGame();
				}
			return;
		case 4:
			ChessMain.uiinstance.isloadcanju = false;
			ChessMain.uiinstance.issame = true;
			ChessMain.uiinstance.AddHe();
			String str3 = getScoreText();
				new AlertDialog.Builder(ChessMain.uiinstance).setTitle("友情提示").setMessage("还挽回点面子。再来一局？\r\n"+str3)
						.setPositiveButton("开始",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ChessMain.uiinstance.Play(1);
										ChessMain.uiinstance.StartNewPlay();
										invalidate();
									}
								}).setNeutralButton("取消",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ChessMain.uiinstance.Play(1);
									}
								}).show();
				ChessMain.uiinstance.loadAdInsert(ChessMain.uiinstance);
				if (bContinue) {
					ChessMain.uiinstance.Lemon.playSound(6);
					ChessMain.uiinstance.StartStopGame();
				} else {
					ChessMain.uiinstance.Lemon.playSound(5);
					ChessMain.uiinstance.StartStopGame();
				}
		
			return;

		case 5:
			ChessMain.uiinstance.isloadcanju = false;
			ChessMain.uiinstance.issame = true;
			ChessMain.uiinstance.AddHe();
			String str4 = getScoreText();
			new AlertDialog.Builder(ChessMain.uiinstance).setTitle("友情提示").setMessage("真累啊，就这样吧，再来一局？\r\n"+str4).setPositiveButton("开始",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							ChessMain.uiinstance.Play(1);
							ChessMain.uiinstance.StartNewPlay();
							invalidate();

						}
					}).setNeutralButton("取消",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							ChessMain.uiinstance.Play(1);
						}
					}).show();
			ChessMain.uiinstance.loadAdInsert(ChessMain.uiinstance);
			if (bContinue) {
				ChessMain.uiinstance.Lemon.playSound(6);
				ChessMain.uiinstance.StartStopGame();
			} else {
				ChessMain.uiinstance.Lemon.playSound(5);
				ChessMain.uiinstance.StartStopGame();
			}
			return;
 
		// Code 6 ends the game: after the user's move it is a win, with a next-puzzle option in
		// Mode 2; after the computer's move it is a loss.
		case 6:
			ChessMain.uiinstance.isloadcanju = false;
			ChessMain.uiinstance.issame = true;
			// In this branch sound and StartStopGame run before the dialog is built, and on the
			// Mode 2 path too, unlike code -1.
			if (bContinue) {
				// 玩家走完后分出胜负：玩家胜
				ChessMain.uiinstance.AddWin();
				ChessMain.uiinstance.Lemon.playSound(6);
				ChessMain.uiinstance.StartStopGame();
				String str5 = getScoreText();
				if (ChessMain.Mode == 2) {
					dialog = new AlertDialog.Builder(ChessMain.uiinstance);
					dialog.setTitle("友情提示").setMessage("你太棒了,甘拜下风，再来一局？\r\n"+str5).setPositiveButton(
							"下一局", new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									ChessMain.uiinstance.actionAlertDialognext();
									invalidate();

								}
							}).setNeutralButton("取消",
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									ChessMain.uiinstance.Play(1);
								}
							}).show();
					ChessMain.uiinstance.loadAdInsert(ChessMain.uiinstance);
					return;
				}

				dialog = new AlertDialog.Builder(ChessMain.uiinstance);
				dialog.setTitle("友情提示").setMessage("你太棒了,甘拜下风，再来一局？\r\n"+str5).setPositiveButton("开始",
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								ChessMain.uiinstance.Play(1);
								ChessMain.uiinstance.StartNewPlay();
								invalidate();

							}
						}).setNeutralButton("取消",
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								ChessMain.uiinstance.Play(1);
							}
						}).show();
				ChessMain.uiinstance.loadAdInsert(ChessMain.uiinstance);
				return;
			}

			// 电脑走完后分出胜负：玩家负
			ChessMain.uiinstance.AddFail();
			ChessMain.uiinstance.Lemon.playSound(5);
			ChessMain.uiinstance.StartStopGame();
			String str6 = getScoreText();
			new AlertDialog.Builder(ChessMain.uiinstance).setTitle("友情提示").setMessage("承让承让，是否再来一局？\r\n"+str6)
					.setPositiveButton("开始",
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									ChessMain.uiinstance.Play(1);
									ChessMain.uiinstance.StartNewPlay();
									invalidate();
								}
							}).setNeutralButton("取消",
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									ChessMain.uiinstance.Play(1);
								}
							}).show();
			ChessMain.uiinstance.loadAdInsert(ChessMain.uiinstance);
			return;


		// Codes 8, 9 and 10 only play a sound and the game goes on.
		case 8:
			ChessMain.uiinstance.Lemon.playSound(8);
			return;
		case 9:
			ChessMain.uiinstance.Lemon.playSound(4);
			return;
		case 10:
			ChessMain.uiinstance.Lemon.playSound(3);
			return;
		// Code 11 comes from run when a scripted puzzle is followed to its end.
		case 11:
			ChessMain.uiinstance.isloadcanju = false;
			ChessMain.uiinstance.issame = true; 
			new AlertDialog.Builder(ChessMain.uiinstance)
					.setTitle("友情提示")
					.setMessage("和棋，再来一局?\r\n")
					.setPositiveButton("开始",
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									ChessMain.uiinstance.Play(1);
									ChessMain.uiinstance.StartNewPlay();
									invalidate();
								}
							})
					.setNeutralButton("取消",
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									ChessMain.uiinstance.Play(1);
								}
							}).show();
			ChessMain.uiinstance.loadAdInsert(ChessMain.uiinstance);
			ChessMain.uiinstance.Lemon.playSound(6);
			ChessMain.uiinstance.StartStopGame();
			return;
		default:
			return;
		}
	}

	public MainView getView() {
		return this;
	}

	/**
	 * Picks the largest cell that fits 9.5 columns and 10.5 rows, then centres the board; e.g. a
	 * width of 720 and a height of 1000 give cellW 75 and cellH 95, so cellSize is 75 and boardX
	 * is left + (720 - 712) / 2 = left + 4.
	 */
	void setBoardArea(int left, int top, int right, int bottom) {
		// 按可用区域计算格子大小并居中棋盘
		int width = right - left;
		int cellW = (int) (width / 9.5);
		int cellH = (int) ((bottom - top) / 10.5);
		cellSize = cellW <= cellH ? cellW : cellH;
		boardX = left + (width - (int) (cellSize * 9.5)) / 2;
		// The vertical centring uses the screen height minus twice the status bar height, not
		// bottom - top; with 1280 and 50 that is 1180, so boardY = top + (1180 - 787) / 2 = top +
		// 196.
		int height = ChessMain.uiinstance.m_mainView.screenHeight
				- ChessMain.uiinstance.statusBarHeight1 * 2;
		boardY = top + (height - (int) (cellSize * 10.5)) / 2;
	}

	/**
	 * Pieces and selection markers are drawn from boardData and the selection fields, then a title
	 * line above the board: the puzzle title in Mode 2 or the difficulty label in Mode 1.
	 */
	protected void drawBoard(Canvas canvas) {
		// Pieces sit a quarter cell in from the board image edge; pointToIndex uses the same
		// offset, so taps and drawn pieces line up.
		int x0 = boardX + cellSize / 4;
		int y0 = boardY + cellSize / 4;
		for (int c = 0; c < 9; c++) {
			for (int r = 0; r < 10; r++) {
				int xc = x0 + c * cellSize;
				int yc = y0 + r * cellSize;
				int idx = r * 9 + c;
				if (boardData[idx] != 0) {
					int pieceIdx = pieceToImageIndex(boardData[idx]);
					canvas.drawBitmap(pieceBitmaps[pieceIdx], xc, yc, null);
				}
				// The marker is drawn over the piece for both the selected source and target
				// square.
				if (idx == ChessMain.uiinstance.m_SelMvFrom)
					canvas.drawBitmap(pieceBitmaps[14], xc, yc, null);
				if (idx == ChessMain.uiinstance.m_SelMvTo)
					canvas.drawBitmap(pieceBitmaps[14], xc, yc, null);
			}
		}
		/**
		 * 棋谱
		 */

		if (ChessMain.Mode == 2) {

			// Centred horizontally at half of boardY, in the space above the board.
			String str = ChessMain.uiinstance.titlechess;
			paint.getTextBounds(str, 0, str.length(), textBounds);
			int textY = boardY / 2;
			int textX = getMeasuredWidth() / 2 - textBounds.width() / 2;
			canvas.drawText(str, textX, textY, paint);
		}
		/**
		 * 电脑级别
		 */
		if (ChessMain.Mode == 1) {
			if (ChessMain.uiinstance.m_viewByte != null) {
				String str2 = "";
				try {
					// m_viewByte is decoded as GB2312 and shown in brackets after the level name
					// taken from m_ViewString at depthIndex; depthIndex must therefore be a valid
					// index into that array.
					str2 = new String(ChessMain.uiinstance.m_viewByte, "GB2312");
					str2 = ChessMain.uiinstance.m_ViewString[ChessMain.uiinstance.Lemon.depthIndex] + "["
							+ str2 + "]";

					paint.getTextBounds(str2, 0, str2.length(), textBounds);

					// Both Mode 1 labels sit at three quarters of boardY, below where the Mode 2
					// title would be.
					int textY = (boardY/2+boardY/4);
					int textX = getMeasuredWidth() / 2 - textBounds.width() / 2;
					canvas.drawText(str2, textX, textY, paint);

				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		/**
		 * 电脑级别
		 */
		if (ChessMain.Mode == 1) {
			if (null == ChessMain.uiinstance.m_viewByte) {
				String str2 = "" + ChessMain.uiinstance.m_ViewString[ChessMain.uiinstance.Lemon.depthIndex];

				paint.getTextBounds(str2, 0, str2.length(), textBounds);
				int textY = (boardY/2+boardY/4);
				int textX = getMeasuredWidth() / 2 - textBounds.width() / 2;
				canvas.drawText(str2, textX, textY, paint);
			}

		}

	}

	/**
	 * Returns -1 off the board; otherwise integer division gives column and row, and truncation
	 * toward zero keeps taps in the quarter-cell margin in column or row 0, e.g. with cellSize 80
	 * both x = 10 and x = 90 map to column 0 and 1 after the 20-pixel offset.
	 */
	short pointToIndex(int x, int y) {
		if (!isOnBoard(x, y))
			return -1;
		int x0 = boardX + cellSize / 4;
		int y0 = boardY + cellSize / 4;
		// At the far edge, (720 - 20) / 80 = 8 and (800 - 20) / 80 = 9, so the index stays within
		// 0..89.
		int c = x - x0;
		c /= cellSize;
		int r = y - y0;
		r /= cellSize;
		int idx = c + r * 9;
		return (short) idx;
	}

	/**
	 * Codes 32..47 lose 16 and end up 7 lower, so black uses slots 0..6 and red codes 16..31 use
	 * 7..13; e.g. 35 becomes 19, then 9, and returns 2.
	 */
	public int pieceToImageIndex(int piece) {
		int color = 1;
		// Codes below 16 match no case and return slot 0.
		if (piece >= 16 + 16) {
			piece -= 16;
			color = 0;
		}

		int idx = 0;
		switch (piece) {
		case 16:
			idx = 7;
			break;
		case 17:
		case 18:
			idx = 8;
			break;
		case 19:
		case 20:
			idx = 9;
			break;
		case 21:
		case 22:
			idx = 10;
			break;
		case 23:
		case 24:
			idx = 11;
			break;
		case 25:
		case 26:
			idx = 12;
			break;
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
			idx = 13;
			break;
		}
		// Black images sit seven slots before the matching red image, in the same piece order.
		if (color == 0)
			return idx - 7;
		return idx;
	}

	/**
	 * Acts on menu buttons only while no game has begun, using the same rectangles as onDown; it
	 * runs before the gesture detector so its flag changes are already in place when onSingleTapUp
	 * runs.
	 */
	protected boolean handleMouseUp(MotionEvent event) {
		System.out.println("##########MyOnMouseUp#########");
		int x = (int) (event.getX());
		int y = (int) (event.getY());
		// The ratios are only logged and take no part in hit testing.
		float widthRatio = event.getX() / screenWidth;
		float heightRatio = event.getY()
				/ (screenHeight - 2 * ChessMain.uiinstance.statusBarHeight1);
		System.out.println("##########MyOnMouseUp#########"+widthRatio+"============"+heightRatio);
		
		Rect newGameBounds = new Rect((int) (screenWidth*buttonX),
				(int) ((screenHeight-boardY)*newGameButtonY), (int) (screenWidth*buttonX)
						+ newGameButtonBitmap.getWidth(), (int) ((screenHeight-boardY)*newGameButtonY)
						+ newGameButtonBitmap.getHeight());
		Rect puzzleBounds = new Rect((int) (screenWidth*buttonX),
				(int) ((screenHeight-boardY)*puzzleButtonY), (int) (screenWidth*buttonX)
						+ puzzleButtonBitmap.getWidth(),
						(int) ((screenHeight-boardY)*puzzleButtonY) + puzzleButtonBitmap.getHeight());
		Rect exitBounds = new Rect((int) (screenWidth*buttonX),
				(int) ((screenHeight-boardY)*exitButtonY), (int) (screenWidth*buttonX) + exitButtonBitmap.getWidth(),
				(int) ((screenHeight-boardY)*exitButtonY) + exitButtonBitmap.getHeight());
		// New game: sets Mode 1 and gamebegin, shows the game buttons, loads the start position,
		// and hides yiimglay when it exists.
		if (ChessMain.uiinstance.begame && !ChessMain.uiinstance.gamebegin
				&& newGameBounds.contains(x, y)) {// 新游戏

			ChessMain.Mode = 1;
			ChessMain.uiinstance.begame = false;
			ChessMain.uiinstance.gamebegin = true;
			ChessMain.uiinstance.btnNewGame.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnNewGame.setText("开始");
			ChessMain.uiinstance.btnBackChess.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnSet.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnExit.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnback.setVisibility(View.VISIBLE);// 按钮可见
			// A FEN string for the standard starting position, red to move; it is passed to
			// ChessMain as bytes before LoadtFenData and StartNewPlay are called, in that order.
			final String fenData = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w";
           
			ChessMain.uiinstance.SetFenData(fenData.getBytes());
			ChessMain.uiinstance.LoadtFenData();
			ChessMain.uiinstance.StartNewPlay();
			invalidate();
			ChessMain.uiinstance.LoadPanelFromFile();
			if (ChessMain.uiinstance.yiimglay != null) {
				ChessMain.uiinstance.yiimglay.setVisibility(View.GONE);
			}
		}
		// Puzzle mode: sets Mode 2 and gamebegin, then loads the puzzle data through
		// readChessManual and LoadPanelFromFileChessManual.
		if (ChessMain.uiinstance.begamecanju && !ChessMain.uiinstance.gamebegin
				&& puzzleBounds.contains(x, y)) {// 残局

			ChessMain.Mode = 2;
			ChessMain.uiinstance.begamecanju = false;
			ChessMain.uiinstance.gamebegin = true;
			ChessMain.uiinstance.btnNewGame.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnNewGame.setText("选局");
			ChessMain.uiinstance.btnBackChess.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnSet.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnExit.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.btnback.setVisibility(View.VISIBLE);// 按钮可见
			ChessMain.uiinstance.beginOrBtn=1;
			ChessMain.uiinstance.readChessManual();
			ChessMain.uiinstance.LoadPanelFromFileChessManual();
			if (ChessMain.uiinstance.yiimglay != null) {
				ChessMain.uiinstance.yiimglay.setVisibility(View.GONE);
			}
			invalidate();

		}
		// The third button sets Mode 0 and calls ChessMain's exit.
		if (ChessMain.uiinstance.begset && !ChessMain.uiinstance.gamebegin
				&& exitBounds.contains(x, y)) {
			ChessMain.Mode = 0;
			ChessMain.uiinstance.exit(null);

		}
		// Pressed flags are cleared on every release, whether or not a button fired.
		pressedNewGame = -1;
		pressedPuzzle = -1;
		pressedExitButton = -1;
		System.out.println("当前模式---" + ChessMain.Mode);
		System.out.println("##########MyOnMouseUp#####end####");
		return true;
	}

	/**
	 * Builds the asset path from chessIndex: 1 and any unlisted value give "AlphaBeta/A" + res, 2
	 * gives "AlphaBeta/K" + res, 3 gives "easy/E" + res, e.g. "AlphaBeta/KAI01.aid".
	 */
	public Bitmap loadAssetBitmap(String res) {

		String myString;
		switch (ChessMain.uiinstance.Lemon.chessIndex) {
		case 1:
			myString = "AlphaBeta/A" + res;
			break;
		case 2:
			myString = "AlphaBeta/K" + res;
			break;
		case 3:
			myString = "easy/E" + res;
			break;
		default:

			myString = "AlphaBeta/A" + res;
			break;
		}
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			is = ChessMain.uiinstance.assetManager.open(myString);
			// decodeStream returns null for data it cannot decode, which loadBitmaps later meets
			// when it scales the slot.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			// On an IOException, null is returned and the stream is not closed.
			return null;
		}

		return bitmap;
	}

	/**
	 * Decodes a raw resource with the purgeable and shareable options set; only panel 2 is loaded
	 * this way.
	 */
	public static Bitmap loadRawBitmap(Context ctx, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which suits an opaque panel
		// image.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		InputStream input = ctx.getResources().openRawResource(resId);
		Bitmap bitmap = BitmapFactory.decodeStream(input, null, opts);
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Button press state: -1 draws the normal image and 0, set by onDown, draws the pressed one;
	 * handleMouseUp, onSingleTapUp and onScroll set it back to -1.
	 */
	public int pressedNewGame = -1;
	public int pressedPuzzle = -1;
	public int pressedExitButton = -1;

}
