/*
 * Runs a Chinese chess (xiangqi) game as an Android activity whose engine lives in a native
 * library, loaded by the static block below and driven through the native methods. onCreate
 * registers the game SDK receiver and initialises that SDK, scales a 480x800 base layout to the
 * screen and maps the saved difficulty onto the engine's search depth. It then loads the standard
 * opening position, wires the buttons and posts an update check. Mode 1 is a free game saved to
 * one private file; Mode 2 plays puzzles parsed from the FUNNY.EPD asset, with the puzzle index
 * and step index persisted through GameSettings. The static uiinstance, stepindex, isloadcanju and
 * m_State are shared by the dialogs, the listeners and StartNewPlay, so the order of calls
 * matters. Exit passes through the game SDK, and the banner ad reloads on a 30-second timer.
 */
package com.lemon.chess;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.sirius.nga.NGASDK;
import cn.sirius.nga.NGASDKFactory;
import cn.sirius.nga.properties.NGABannerController;
import cn.sirius.nga.properties.NGABannerListener;
import cn.sirius.nga.properties.NGABannerProperties;
import cn.sirius.nga.properties.NGAInsertController;
import cn.sirius.nga.properties.NGAInsertListener;
import cn.sirius.nga.properties.NGAInsertProperties;
import cn.sirius.nga.properties.NGAdController;
import cn.uc.gamesdk.UCGameSdk;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.example.multi.UpdateManager;
import com.lemon.publish.GameSettings;
import net.telvinia.play.chinachess.wdj.R;
import update.download.settings.DownloadSettings;

/**
 * Owns the whole game screen; other classes reach it through the static uiinstance once onCreate
 * has run.
 */
public class ChessMain extends Activity {

	/**
	 * Offsets that centre the scaled 480x800 layout; both stay 0 when the width and height ratios
	 * are equal.
	 */
	int OFFSET_TOP, OFFSET_LEFT;
	/**
	 * Scale factor from the 480x800 base, taken as the smaller of the two axis ratios so the
	 * layout always fits.
	 */
	float RATIO;
 /**
  * Font size scaled from 35 px at base resolution, shared statically with other classes.
  */
 public static int TEXT_SIZE;

	/**
	 * Menu ids numbered consecutively from Menu.FIRST.
	 */
	public static final int BACK_ID = Menu.FIRST;
	public static final int MSET_ID = Menu.FIRST + 1;
	public static final int RESET_ID = Menu.FIRST + 2;
	public static final int ABOUT_ID = Menu.FIRST + 3;
	public static final int EXIT_ID = Menu.FIRST + 4;
	public static final int SOUND_ID = Menu.FIRST + 5;

	/**
	 * Name of the SharedPreferences file that holds the scores, and the publishId handed to the
	 * update manager.
	 */
	public static String StrPublishID = "com.lemon.chess";

	/**
	 * Request code for the Settings activity; onActivityResult uses it to tell that activity's
	 * result apart from others.
	 */
	public static final int REQ_OPTIONS_SETTINGS = 0;

	/**
	 * Holds one of the MainView STATE_ constants: StartNewPlay sets red's turn, while
	 * StartStopGame and exitApp set game over.
	 */
	int m_State;

	int m_nPlayNum;

	int m_nTotalNum;

	private ProgressDialog progressDialog;

	/**
	 * Set in onCreate; dialog listeners and ad callbacks write stepindex and the flags through it.
	 */
	public static ChessMain uiinstance;

	/**
	 * Read buffer for a saved move record; LoadPanelFromFile and LoadPanelFromFileChessManual both
	 * fill it, and m_rlen keeps the byte count.
	 */
	byte[] m_board;

	/**
	 * Indexed by Lemon.depthIndex, so only slots 1 to 4 are filled; SetViewBytes uses the entry as
	 * the title prefix.
	 */
	String[] m_ViewString;

	/**
	 * Static game mode: 1 is the free game and 2 is puzzle play; it starts at -1, which no branch
	 * here matches.
	 */
	public static int Mode = -1;

	int m_W, m_H;

	/**
	 * Squares of the selected move; StartNewPlay resets both to -1, meaning no selection.
	 */
	int m_SelMvFrom, m_SelMvTo;

	boolean m_bLSMFlag;

	public AlertDialog m_dialog;

	public MainView m_mainView;

	/**
	 * Byte count of the last save-file read, which the Continue dialog later passes to
	 * SetMoveData.
	 */
	int m_rlen;

	public GameSettings Lemon;

	AssetManager assetManager;

	private ViewManager mWindowManager;

	int userh;

	float density;

	/**
	 * Passed to Lemon.setUpdateDays during onCreate.
	 */
	final int UPDATE_DAYS = 14;


	/**
	 * Win, loss and draw counters are kept separately per difficulty, because their preference
	 * keys carry depthIndex.
	 */
	int m_WinCount;

	int m_FailCount;

	int m_HeCount;

	/**
	 * These three flags are set back to their initial values whenever the Back button returns to
	 * the menu.
	 */
	public boolean begame = true;

	public boolean begamecanju = true;

	public boolean begset = true;

	public boolean gamebegin = false;

	/**
	 * Overlay that the Back button makes visible again; it is null-checked because nothing here
	 * assigns it.
	 */
	RelativeLayout yiimglay = null;

	PowerManager powerManager = null;

	PowerManager.WakeLock wakeLock = null;


	/**
	 * Reads the counters for the current difficulty; with depthIndex 3 the keys are WinCount3,
	 * FailCount3 and HeCount3, and missing keys give 0. It must run again after depthIndex
	 * changes, which onActivityResult does.
	 */
	private void LoadScore() {
		// 载入
		SharedPreferences PreferencesGameSet = getSharedPreferences(StrPublishID, MODE_PRIVATE);

		m_WinCount = PreferencesGameSet.getInt("WinCount" + Lemon.depthIndex, 0);
		m_FailCount = PreferencesGameSet.getInt("FailCount" + Lemon.depthIndex, 0);
		m_HeCount = PreferencesGameSet.getInt("HeCount" + Lemon.depthIndex, 0);
	}

	/**
	 * Writes all three counters with commit, so they are on disk before the method returns.
	 */
	private void SaveScore() {
		// 保存
		SharedPreferences PreferencesGameSet = getSharedPreferences(StrPublishID, MODE_PRIVATE);
		SharedPreferences.Editor ed = PreferencesGameSet.edit();
		ed.putInt("WinCount" + Lemon.depthIndex, m_WinCount);
		ed.putInt("FailCount" + Lemon.depthIndex, m_FailCount);
		ed.putInt("HeCount" + Lemon.depthIndex, m_HeCount);
		ed.commit();
	}

	/**
	 * Each Add method bumps one counter and saves at once, so a result survives a process kill.
	 */
	public void AddWin() {
		m_WinCount++;
		SaveScore();
	}

	public void AddFail() {
		m_FailCount++;
		SaveScore();
	}

	public void AddHe() {
		m_HeCount++;
		SaveScore();
	}



	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The receiver is registered before initSdk so the SDK's init events can reach its
        // subscribed handlers.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
        ucSdkInit();

		// requestWindowFeature has to come before the first setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_density = dm.density;
		// Display width and height in pixels; m_H later sets the board area height and m_W its
		// width.
		m_W = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		m_H = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// 以 480x800 为基准计算缩放比例和居中偏移
		float ratio_w = (float)screenWidth / 480;
		float ratio_h = (float)screenHeight / 800;
		RATIO = Math.min(ratio_w, ratio_h);

		// When the ratios match, the layout fills the screen exactly and the offsets keep their
		// default of 0.
		if (ratio_w != ratio_h) {
			if (RATIO == ratio_w) {
				OFFSET_LEFT = 0;
				OFFSET_TOP = Math.round((screenHeight - 800 * RATIO) / 2.0f);
			}else{
				OFFSET_LEFT = Math.round((screenWidth - 480 * RATIO) / 2.0f);
				OFFSET_TOP = 0;
			}

		}
		TEXT_SIZE = Math.round(RATIO*35.0f);

		uiinstance = this;

		// 4096 bytes, the same cap the save and load methods use for a move record.
		m_board = new byte[4096];

		m_ViewString = new String[5];
		m_ViewString[1] = "初级难度";
		m_ViewString[2] = "中级难度";
		m_ViewString[3] = "高级难度";
		m_ViewString[4] = "超级难度";
		{
			Lemon = new GameSettings();



			// Both ad-enabled branches load the mainnocard layout, and all other cases reload
			// main; this call replaces the earlier content view, so every findViewById must come
			// after it.
			if (Lemon.isAdEnabled()) {
				if(Lemon.isNetworkAvailable(this)) {
                    Log.v("onCreate", "Mobwin");
					setContentView(R.layout.mainnocard);

				} else {
                    Log.v("onCreate", "KG");
					setContentView(R.layout.mainnocard);
				}
			} else {

					setContentView(R.layout.main);
			}


			// The banner container must be found before permission handling, because a success
			// there starts ad loading into it.
			mBannerView = findViewById(R.id.ad2);
			// Runtime permissions exist only from API 23; older devices start the ad SDK at once.
			if (Build.VERSION.SDK_INT >= 23) {
				checkAndRequestPermission();
			} else {
				onRequestPermissionSuccess();
			}
		}

		Lemon.loadSounds();
		// Settings must be loaded before the depth switch and LoadScore below, since both read
		// depthIndex.
		Lemon.loadSettings();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Lemon.setUpdateDays(UPDATE_DAYS);


		Lemon.loadData();


		Lemon.initGame();

		assetManager = getAssets();

		// Maps difficulty 1 to 4 onto setDepth pairs; any other value leaves the engine's own
		// default. The same table is repeated in onActivityResult, so the two must be kept in
		// step.
		switch (Lemon.depthIndex) {
			case 1:
				setDepth(2, 1000);
				break;
			case 2:
				setDepth(8, 2000);
				break;
			case 3:
				setDepth(32, 5000);
				break;
			case 4:
				setDepth(64, 10000);
				break;
			default:
				break;
		}
		// Stays -1 when the platform has no status_bar_height dimension.
		int statusBarHeight = -1;//状态栏高度
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			//根据资源ID获取响应的尺寸值
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);

		}
		statusBarHeight1=statusBarHeight;

		// Reserves 100+12+12+12+9 = 145 dp below the board; at density 2.0 and m_H 1280 the board
		// gets 1280 - 290 = 990 px.
		userh = m_H - (int) (m_density * (100 + 12 + 12 + 12 + 9));
		m_mainView = findViewById(R.id.mainview);

		m_mainView.screenWidth = m_W;
		m_mainView.screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		m_mainView.setBoardArea(0, 0, m_W, userh);
		// Bitmaps load after the board area is set, so they can be sized to it.
		m_mainView.loadBitmaps();
		LoadScore();

		// The native engine must be initialised before IsHashTableNull can report whether its
		// table was allocated.
		InitData();

		// If the table is missing, the dialog ends the process on OK, and the early return leaves
		// the buttons unwired until then.
		if (IsHashTableNull()) {
			new AlertDialog.Builder(this)
					.setTitle("友情提示")
					.setMessage("您的设备内存不足，无法满足智能运算需求！")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							System.exit(0);
						}
					})
					.show();
			return;
		}

		// Standard xiangqi opening in FEN, with the w marker for the side to move; it is loaded
		// through SetFenData, then LoadtFenData, then StartNewPlay, in that order.
		String afenString = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w";
		SetFenData(afenString.getBytes());
		LoadtFenData();
		StartNewPlay();

		// In Mode 2, beginOrBtn = 2 makes readChessManual open the puzzle picker. In Mode 1, a
		// finished game restarts at once, while a running one asks first.
		btnNewGame = findViewById(R.id.newgame);
		btnNewGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Lemon.playSound(1);

				if (Mode == 2) {
					uiinstance.beginOrBtn = 2;
					readChessManual();
				}

				if (Mode == 1) {
					if (m_State == MainView.STATE_GAME_OVER) {
						StartNewPlay();
						m_mainView.invalidate();
					} else {
						new AlertDialog.Builder(ChessMain.this)
								.setTitle("新一局")
								.setMessage("当前局未结束，确定重新开始吗？")
								.setPositiveButton("重新开始", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Play(1);
										StartNewPlay();
										m_mainView.invalidate();
									}
								})
								.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Play(1);
									}
								})
								.show();
					}
				}
			}
		});

		// Undo is only tried on red's turn. In Mode 2, stepindex goes down by one, clamped at 0,
		// and is saved on both the success path and the failure dialog's OK path.
		btnBackChess = findViewById(R.id.backchess);
		btnBackChess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Lemon.playSound(1);

				if (m_State == MainView.STATE_RED_TURN) {
					if (Undo() == false) {
						new AlertDialog.Builder(ChessMain.this)
								.setTitle("友情提示")
								.setMessage("悔棋失败！")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Lemon.playSound(1);
										if (Mode == 2) {
											uiinstance.stepindex--;
											if (uiinstance.stepindex <= 0) {
												uiinstance.stepindex = 0;
											}
										}
										Lemon.saveStepIndex();
									}
								})
								.show();
						return;
					} else {
						if (Mode == 2) {
							uiinstance.stepindex--;
							if (uiinstance.stepindex <= 0) {
								uiinstance.stepindex = 0;
								issame = true;
							}
						}
						Lemon.saveStepIndex();
						m_mainView.invalidate();
					}
				}
			}
		});

		btnSet = findViewById(R.id.set);
		btnSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Lemon.playSound(1);
				// The result comes back in onActivityResult with REQ_OPTIONS_SETTINGS.
				startActivityForResult(new Intent(ChessMain.this, Settings.class), REQ_OPTIONS_SETTINGS);
			}
		});

		btnExit = findViewById(R.id.exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Lemon.playSound(1);
				// Exit goes through the game SDK; exitApp runs from its exit event, or directly if
				// the call throws.
				exit(null);
			}
		});
		// Back to the menu saves progress first: Mode 1 writes the board file and stops the
		// engine, while Mode 2 saves the step index and the puzzle file and clears isloadcanju.
		// Both then hide the five buttons and reset the view's pressed markers.
		btnback = findViewById(R.id.back);
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Mode == 1) {
					new AlertDialog.Builder(ChessMain.this)
							.setTitle("返回")
							.setMessage("系统会存储进度，您真的要返回吗？")
							.setPositiveButton("返回", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Play(1);
									SavePanelToFile();

									uiinstance.begame = true;
									uiinstance.begamecanju = true;
									uiinstance.gamebegin = false;
									StopGame();
									btnNewGame.setVisibility(View.GONE);
									btnBackChess.setVisibility(View.GONE);
									btnSet.setVisibility(View.GONE);
									btnExit.setVisibility(View.GONE);
									btnback.setVisibility(View.GONE);
									m_mainView.pressedNewGame = -1;
									m_mainView.pressedPuzzle = -1;
									m_mainView.pressedExitButton = -1;
									m_mainView.invalidate();
									if (uiinstance.yiimglay != null) {
										uiinstance.yiimglay.setVisibility(View.VISIBLE);
									}

								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Play(1);
								}
							})
							.show();

				} else {
					Play(1);
					new AlertDialog.Builder(ChessMain.this)
							.setTitle("返回")
							.setMessage("系统会存储进度，您真的要返回吗？")
							.setPositiveButton("返回", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									isloadcanju = false;
									Lemon.saveStepIndex();
									SavePanelToFileChessManual();
									uiinstance.begame = true;
									uiinstance.begamecanju = true;
									uiinstance.gamebegin = false;
									btnNewGame.setVisibility(View.GONE);
									btnBackChess.setVisibility(View.GONE);
									btnSet.setVisibility(View.GONE);
									btnExit.setVisibility(View.GONE);
									btnback.setVisibility(View.GONE);
									m_mainView.pressedNewGame = -1;
									m_mainView.pressedPuzzle = -1;
									m_mainView.pressedExitButton = -1;
									m_mainView.invalidate();
									if (uiinstance.yiimglay != null) {
										uiinstance.yiimglay.setVisibility(View.VISIBLE);
									}

								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Play(1);
								}
							})
							.show();
				}

			}
		});
		// The game buttons start hidden, so the menu drawn by MainView is what shows first.
		btnNewGame.setVisibility(View.GONE);
		btnBackChess.setVisibility(View.GONE);
		btnSet.setVisibility(View.GONE);
		btnExit.setVisibility(View.GONE);
		btnback.setVisibility(View.GONE);
		// The thread only posts message 0, so the update check in handler runs on the main thread
		// after onCreate returns.
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(0);
			};
		}
				.start();
	}

	float m_density;

	@Override
	protected void onDestroy() {

		// Clears the whole com.lemon.chess.a preference file, stops the pending banner reload, and
		// frees the native engine before the activity is destroyed.
		getSharedPreferences("com.lemon.chess.a", MODE_PRIVATE).edit().clear().commit();
		mHandlerAdtime.removeCallbacks(rAd);
		UnInitData();
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Lemon.playSound(1);
				exit(null);
				return true;
			default:
				return false;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads the Settings values from the default preferences, falling back to sound on, chess
		// 1, panel 1 and depth 2. It reapplies the engine depth, reloads the scores because their
		// keys depend on depthIndex, and reloads bitmaps for a new piece or board style.
		if (requestCode == REQ_OPTIONS_SETTINGS) {
			m_mainView.pressedNewGame = -1;
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			boolean voice = sharedPref.getBoolean("key_options_voice", true);
			String chess = sharedPref.getString("key_options_chess", "1");
			String panel = sharedPref.getString("key_options_panel", "1");
			String depth = sharedPref.getString("key_options_depth", "2");
			if (voice)
				Lemon.soundOpened = 1;
			else
				Lemon.soundOpened = 0;
			Lemon.chessIndex = Integer.parseInt(chess);
			Lemon.panelIndex = Integer.parseInt(panel);
			Lemon.depthIndex = Integer.parseInt(depth);
			Lemon.saveSettings();

			switch (Lemon.depthIndex) {
				case 1:
					setDepth(2, 1000);
					break;
				case 2:
					setDepth(8, 2000);
					break;
				case 3:
					setDepth(32, 5000);
					break;
				case 4:
					setDepth(64, 10000);
					break;
				default:
					break;
			}
			LoadScore();
			m_mainView.loadBitmaps();
			m_mainView.invalidate();
		} else {
			m_mainView.invalidate();

		}
	}

	/**
	 * Passes the ad appId to NGASDK in an ext map; the callback reports whether init succeeded.
	 */
	protected void initSdk(Activity activity,  NGASDK.InitCallback callback) {

		NGASDK ngasdk = NGASDKFactory.getNGASDK();

		Map<String, Object> ext = new HashMap<String, Object>();

		ext.put("appId", AdConfig.appId);

		ngasdk.init(activity, ext, callback);

	}


	/**
	 * The short squares are widened to int in the fields.
	 */
	public void SetSelMvFromAndTo(short from, short to) {
		m_SelMvFrom = from;
		m_SelMvTo = to;
	}



	public void StartStopGame() {
		// The state is marked over before the native stop.
		m_State = MainView.STATE_GAME_OVER;
		StopGame();

	}



	/**
	 * Mode 1 with a finished game writes a one-byte save, which LoadPanelFromFile later treats as
	 * no game because it needs at least 5 bytes; an unfinished game is saved instead. Mode 2 saves
	 * both the step index and the puzzle file. Every path ends by killing the process, and the
	 * last line covers any other Mode value such as -1.
	 */
	private void exitApp() {
		if (Mode == 1) {
			if (m_State == MainView.STATE_GAME_OVER) {
				StopGame();
				m_State = MainView.STATE_GAME_OVER;
				UnInitData();
				ClearPanelSave();
				desAd();
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {

				Play(1);
				SavePanelToFile();
				StopGame();
				m_State = MainView.STATE_GAME_OVER;
				UnInitData();
				desAd();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		if (Mode == 2) {

			Play(1);
			Lemon.saveStepIndex();
			SavePanelToFileChessManual();
			StopGame();
			m_State = MainView.STATE_GAME_OVER;
			UnInitData();
			desAd();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Mode 2 restores the saved step index only while isloadcanju is true; otherwise the step
	 * resets to 0 and issame is set. The engine is then reset, the book data loaded, the selection
	 * cleared and red set to move.
	 */
	public void StartNewPlay() {
		if (Mode == 1) {
			uiinstance.m_viewByte = null;
		}
		if (Mode == 2 && isloadcanju == true) {
			uiinstance.stepindex = Lemon.getStepIndex();
		} else {
			uiinstance.stepindex = 0;
			issame=true;
		}

		NewPlay();

		try {
			InputStream isHashTableDat = assetManager.open("res/img.dat");
			byte[] bytesHashTableDat;
			bytesHashTableDat = new byte[1666550];

			int rlen = 0, n;
			// Reads until the buffer is full or read returns 0 or -1, because a single read may
			// return fewer bytes. Only the rlen bytes actually read go to InitBookData, and
			// anything past the buffer size is not read.
			while (rlen < bytesHashTableDat.length && (n = isHashTableDat.read(bytesHashTableDat, rlen, bytesHashTableDat.length - rlen)) > 0)
				rlen += n;
			InitBookData(bytesHashTableDat, rlen);
			isHashTableDat.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		m_SelMvFrom = -1;
		m_SelMvTo = -1;
		m_bLSMFlag = false;

		m_State = MainView.STATE_RED_TURN;
	}

	/**
	 * GB2312 text bytes from SetViewBytes; Mode 1 clears them on each new game.
	 */
	byte[] m_viewByte;

	static{
		// Runs when the class is first initialised, so the library is loaded before any native
		// method can be called.
		System.loadLibrary("lemonchess");
	}

	/**
	 * Overwrites the Mode 1 save with a single byte, below the 5-byte minimum the loader accepts.
	 */
	void ClearPanelSave() {
		FileOutputStream outputStream = null;
		try {
			outputStream = openFileOutput("ChessLemonMiddle213.dat", MODE_PRIVATE);
			if (outputStream != null) {
				outputStream.write(1);
				outputStream.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	void SavePanelToFile() {

		byte[] panelbyte = new byte[4096];
		// The engine fills up to 4096 bytes and returns the count; copying to an exact-length
		// array keeps the file free of unused buffer bytes.
		int tlen = ReadMoveData(panelbyte, 4096);
		byte[] tpanelbyte = new byte[tlen];
		for (int i = 0; i < tlen; i++)
			tpanelbyte[i] = panelbyte[i];

		FileOutputStream outputStream = null;
		try {
			// MODE_PRIVATE replaces any earlier save rather than appending to it.
			outputStream = openFileOutput("ChessLemonMiddle213.dat", MODE_PRIVATE);
			if (outputStream != null) {
				outputStream.write(tpanelbyte);
				outputStream.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same as SavePanelToFile, but writes the separate puzzle-mode file, so the two modes never
	 * overwrite each other's progress.
	 */
	void SavePanelToFileChessManual() {

		byte[] panelbyte = new byte[4096];
		int tlen = ReadMoveData(panelbyte, 4096);
		byte[] tpanelbyte = new byte[tlen];
		for (int i = 0; i < tlen; i++)
			tpanelbyte[i] = panelbyte[i];

		FileOutputStream outputStream = null;
		try {
			outputStream = openFileOutput("ChessLemonMiddle123.dat", MODE_PRIVATE);
			if (outputStream != null) {
				outputStream.write(tpanelbyte);
				outputStream.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	boolean LoadPanelFromFile() {
		FileInputStream inputStream = null;
		try {
			inputStream = openFileInput("ChessLemonMiddle213.dat");
			if (inputStream != null) {
				m_rlen = inputStream.read(m_board, 0, 4096);
				// Fewer than 5 bytes, which includes the one-byte cleared file and -1 for an empty
				// file, counts as no saved game.
				if (m_rlen >= 5) {
					new AlertDialog.Builder(ChessMain.this)
							.setTitle("友情提示")
							.setMessage("有未完成的对局，继续上一局吗？")
							.setPositiveButton("继续", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Play(1);
									// Runs later, when the user taps Continue, so m_board and
									// m_rlen must not be overwritten while the dialog is open.
									SetMoveData(m_board, m_rlen);
									m_mainView.invalidate();
								}

							})
							.setNegativeButton("新一局", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									Play(1);

								}
							}).show();
					inputStream.close();
					// Returns true once the dialog is shown, before the user has chosen.
					return (true);
				} else
					inputStream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return (false);
	}

	/**
	 * Puzzle-mode counterpart of LoadPanelFromFile, sharing m_board and m_rlen; choosing New Game
	 * here also resets stepindex to 0.
	 */
	boolean LoadPanelFromFileChessManual() {
		FileInputStream inputStream = null;
		try {
			inputStream = openFileInput("ChessLemonMiddle123.dat");
			if (inputStream != null) {
				m_rlen = inputStream.read(m_board, 0, 4096);
				if (m_rlen >= 5) {
					new AlertDialog.Builder(ChessMain.this)
							.setTitle("友情提示")
							.setMessage("有未完成的对局，继续上一局吗？")
							.setPositiveButton("继续", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Play(1);
									SetMoveData(m_board, m_rlen);
									m_mainView.invalidate();
								}

							})
							.setNegativeButton("新一局", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									Play(1);
							uiinstance.stepindex=0;
							issame=true;
								}
							}).show();
					inputStream.close();
					return (true);
				} else
					inputStream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return (false);
	}


	public native int InitData();

	public native int UnInitData();

	public native void StopGame();

	public native void NewPlay();

	public native void InitBookData(byte[] ahashTable, int alen);

	public native int ComputerThink(int aTime);

	public native void ReadBoardData(byte[] aBoardData);

	public native int UserMakeMove(short aSrc, short aDst);

	public native int ComputerMove(short aSrc, short aDst);

	/**
	 * As the save methods use it, this fills the buffer with up to alen bytes of move record and
	 * returns how many were written.
	 */
	public native int ReadMoveData(byte[] aBoardData, int alen);

	public native void SetMoveData(byte[] aBoardData, int alen);

	public native boolean LegalMove(short aSrc, short aDst);

	public native boolean Undo();

	public native void SetFenData(byte[] aBoardData);

	public native void LoadtFenData();

	public native void ReadSteps(byte[] aBoardData);

	public native void setDepth(int adepth, int adelta);

	public native boolean IsHashTableNull();

	public void Play(int i) {
		Lemon.playSound(i);
	}

	/**
	 * The field is set before posting, so the UI-thread task decodes the latest bytes. The title
	 * becomes the difficulty label followed by the decoded text in brackets.
	 */
	public void SetViewBytes(byte[] bytes) {
		m_viewByte = bytes;
		this.runOnUiThread(new Runnable() {
			public void run() {

				try {
					String ViewString = new String(m_viewByte, "GB2312");
					setTitle(m_ViewString[Lemon.depthIndex] + "[" + ViewString + "]");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});

	}

	public void OnComputerProcess(int nCur, int nTotals) {

	}

	public void SetRange(short beg, short end) {

	}

	public void SetPos(int pos) {

	}

	public void SetStep(int nTotals) {

	}

	public void StepIt() {

	}


	/**
	 * Rounds half up for positive values: 48 dp at density 2.0 gives 96 + 0.5, which truncates to
	 * 96.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Configures UpdateManager, some of it through static fields, and checks for updates. When
	 * checking is on, a matching saved date means checkUpdate runs only if not latest. A new day
	 * runs checkUpdate either way and saves today's yyyyMMdd. Any exception is caught, so update
	 * problems never reach the game.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				final  UpdateManager MyupdateManager = new UpdateManager(
						ChessMain.this);
				 MyupdateManager.configFileName = "up_jdprajnachess.xml";
				 UpdateManager.apkFileName = "ANDPrajnaChessJD.apk";
				 MyupdateManager.publishId=StrPublishID;
				 MyupdateManager.updateUrl="https://www.update-host.example/update/";
				 DownloadSettings.downloadDir="downloadjd";

				if (MyupdateManager.isCheckEnabled()) {

					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
					java.util.Date curDate = new Date(System.currentTimeMillis());//获取当前时间
					String str = simpleDateFormat.format(curDate);
					String StrSaveDate = Lemon.getSavedDate();
					// The == test matches only the same instance or two nulls, while equals covers
					// equal text.
					if (StrSaveDate == str||str.equals(StrSaveDate)) {

						if (!MyupdateManager.isLatest()) {
							MyupdateManager.checkUpdate();
							Lemon.saveDate(str);
						}
					} else {
						if (!MyupdateManager.isLatest()) {
							MyupdateManager.checkUpdate();
							Lemon.saveDate(str);
						}else{
							MyupdateManager.checkUpdate();
							Lemon.saveDate(str);
						}

					}

				} else
					 MyupdateManager.showUpdate(MyupdateManager.getUpdateInfo(), false);
			} catch (Exception e) {
			}
		}
	};






	//******** *********广告初始化 ANDPrajnaChessJD*************************************/
	private RelativeLayout mBannerView;// 定义banner广告条
	RelativeLayout ad = null;

	/**
	 * Set when a banner becomes ready and cleared when it closes; showAd and closeAd act only
	 * while it is non-null.
	 */
	private NGABannerController mController;

	private NGABannerProperties mProperties;


	public boolean registerAD=false;
	public boolean closed=false;
	// banner广告加载监听器
	NGABannerListener mAdListener = new NGABannerListener() {

		@Override
		public <T extends NGAdController> void onReadyAd(T adController) {
			// A ready banner is stored and shown at once.
			mController = (NGABannerController) adController;
			showAd(ChessMain.this);
		}

		@Override
		public void onShowAd() {
		}

		@Override
		public void onRequestAd() {
			System.out.println("广告onRequestAd");
		}

		@Override
		public void onErrorAd(int code, String error) {
			System.out.println("广告onCloseAd=onErrorAd errorCode:" + code + ", message:" + error);
			// Removing before posting keeps exactly one reload pending, 30 seconds away.
			mHandlerAdtime.removeCallbacks(rAd);
			mHandlerAdtime.postDelayed(rAd, 30000);
		}

		@Override
		public void onClickAd() {
			// After a click, the next rAd run stops the reload loop.
			bClicked=true;
		}

		@Override
		public void onCloseAd() {
			// A closed banner is hidden and a fresh one is requested after 30 seconds.
			mController = null;
			mBannerView.setVisibility(View.GONE);
			mHandlerAdtime.removeCallbacks(rAd);
			mHandlerAdtime.postDelayed(rAd, 30000);
		}
	};


	public NGAInsertController mControllerInsert;
	public NGAInsertProperties mPropertiesInsert;
	NGAInsertListener mAdListenerInsert = new NGAInsertListener(){

		@Override
		public void onClickAd() {
			Log.v("Insert", "onClickAd");
		}

		@Override
		public void onCloseAd() {
			Log.v("Insert", "onCloseAd");

			mControllerInsert = null;
		}

		@Override
		public void onErrorAd(int code, String error) {
			Log.v("Insert", "onErrorAd errorCode:"+code+", message:"+error);
		}

		@Override
		public <T extends NGAdController> void onReadyAd(T adController) {
			// An interstitial is shown as soon as it is ready, through the static activity.
			mControllerInsert = (NGAInsertController) adController;
			Log.v("Insert", "onReadyAd");

			showAdInsert(ChessMain.uiinstance);
		}

		@Override
		public void onRequestAd() {
			Log.v("Insert", "onRequestAd");
		}

		@Override
		public void onShowAd() {
			Log.v("Insert", "onShowAd");
		}

	};

	public boolean closeAD(){
		return closed;
	}


	/**
	 * destroyAd drops the controller, while closeAd hides the view but keeps the controller.
	 */
	private void destroyAd(Activity activity) {
		if (mController != null) {
			mController.closeAd();
			mController = null;
		}
	}

	private void closeAd(Activity activity) {
		if (mController != null) {
			mBannerView.setVisibility(View.GONE);
			mController.closeAd();
		}
	}

	/**
	 * The body is empty, so the calls in exitApp have no effect.
	 */
	public void desAd() {
	}
	private void loadAd(Activity activity) {


		// New properties are built for every load, bound to the banner container, with the
		// listener set before the request.
		mProperties = new NGABannerProperties(activity, AdConfig.appId,  AdConfig.bannerPosId, mBannerView);

		// 标准场景在代码中进行广告监听，若不需要回调可以不设置 Listener
		mProperties.setListener(mAdListener);
		NGASDKFactory.getNGASDK().loadAd(mProperties);        // 加载广告
	}

	/**
	 * Created with the activity on the main thread, so rAd and the banner views run on the UI
	 * thread.
	 */
	Handler mHandlerAdtime = new Handler();

	private boolean bReceived = false;
	private boolean bClicked = false;
	private int iReceiveCount = 0;

	// 未被点击时每 30 秒重新加载一次 banner 广告
	Runnable rAd = new Runnable() {
		@Override
		public void run() {

			// Once clicked, the loop stops for good; otherwise it loads a banner and runs again in
			// 30 seconds.
			if(bClicked) {
				mHandlerAdtime.removeCallbacks(this);
			}else {
				loadAd(ChessMain.this);
				mHandlerAdtime.postDelayed(this, 30000);
			}
		}
	};

	private void showAd(Activity activity) {
		if (mController != null) {

			mController.showAd();
			mBannerView.setVisibility(View.VISIBLE);
		}
	}



	protected void initAdSdk() {

		// On success, the first banner load runs after 100 ms and starts the 30-second loop; on
		// failure no banner is ever requested.
		initSdk(ChessMain.this, new NGASDK.InitCallback() {

			@Override
			public void success() {

				mHandlerAdtime.postDelayed(rAd, 100);
			}

			@Override
			public void fail(Throwable e) {

			}
		});

	}
	public void loadAdInsert(Activity activity){
		mPropertiesInsert = new NGAInsertProperties(activity, AdConfig.appId,  AdConfig.insertPosId, null);
		// 若不需要回调可以不设置 Listener。注意：设置Listener需要在广告请求前。
		mPropertiesInsert.setListener(mAdListenerInsert);


		// 加载广告: 请求广告
		NGASDKFactory.getNGASDK().loadAd(mPropertiesInsert);
	}
	public void showAdInsert(Activity activity){
		if(mControllerInsert != null) {
			mControllerInsert.showAd();
		}
	}

	/**
	 * True after readChessManual, which makes StartNewPlay keep the saved step index; choosing a
	 * puzzle or pressing Back clears it.
	 */
	public boolean isloadcanju=false;

	/**
	 * Parses each asset line as fen;title|steps into three maps keyed by line number; for example,
	 * X;T|70627967 gives fen X, title T and steps 70627967. Each line needs a ; before a | or
	 * substring throws, and any error ends parsing, leaving the list empty.
	 */
	public void readChessManual(){
		List<Map> puzzleItemList = new ArrayList<Map>();
		InputStream book;
		Map infomess_title = new HashMap();
		Map infomess_fen = new HashMap();
		Map infomess_steps = new HashMap();
		//读取棋谱数据


		try {
			book = assetManager.open("res/FUNNY.EPD");

			InputStreamReader isr=new InputStreamReader(book);
			BufferedReader reader=new BufferedReader(isr);
			String temps;
			int len=0;
			while((temps=reader.readLine())!=null){
				int fen_end=temps.indexOf(";");
				int title_end=temps.indexOf("|");
				String fen_str=temps.substring(0, fen_end);
				String title_str=temps.substring(fen_end+1, title_end);
				String steps_str=temps.substring(title_end+1, temps.length());
				infomess_title.put(len, title_str);
				infomess_fen.put(len, fen_str);
				infomess_steps.put(len, steps_str);
				len++;

			}
			reader.close();

			puzzleItemList.add(infomess_title);
			puzzleItemList.add(infomess_fen);
			puzzleItemList.add(infomess_steps);
		} catch (Exception e) {

		}
		// The saved puzzle and step index are restored before either branch uses them.
		selectedPuzzleIndex = Lemon.getSelectedPuzzleIndex();
		stepindex = Lemon.getStepIndex();
		isloadcanju = true;
		// beginOrBtn 2, set by the New Game button, opens the picker; 1 loads the saved puzzle
		// straight away.
		if (beginOrBtn == 2) {
			actionAlertDialog(puzzleItemList);
		}


		if (beginOrBtn == 1) {
			Map map_fen = puzzleItemList.get(1);

			String[] arrfen = new String[map_fen.size()];

			for (int i = 0; i < map_fen.size(); i++) {
				arrfen[i] = (String) map_fen.get(i);
			}
			Map map_title = puzzleItemList.get(0);

			String[] arrtitle = new String[map_title.size()];

			for (int i = 0; i < map_title.size(); i++) {
				arrtitle[i] = (String) map_title.get(i);
			}
			// Parsing adds all three maps together, so whenever it succeeds this test holds and
			// the steps are available.
			if (puzzleItemList.size() > 2) {

				Map map_steps = puzzleItemList.get(2);

				String[] arrsteps = new String[map_steps.size()];

				for (int i = 0; i < map_steps.size(); i++) {
					arrsteps[i] = (String) map_steps.get(i);
				}
				readliststeps = arrsteps[selectedPuzzleIndex].trim();
				// The move lists are rebuilt before the engine restarts, so they match the loaded
				// puzzle.
				getMoveSteps(readliststeps);

			}
			titlechess = arrtitle[selectedPuzzleIndex].trim();

			SetFenData(arrfen[selectedPuzzleIndex].trim().getBytes());

			LoadtFenData();
			// isloadcanju is still true here, so StartNewPlay restores the saved step index
			// instead of resetting it.
			StartNewPlay();

		}
	}





	int statusBarHeight1=-1;//状态栏高度
	Button btnSet, btnNewGame, btnExit, btnBackChess,btnback;
	/**
	 * Filled by getMoveSteps with moves in letter-digit form, for example h9g7.
	 */
	public List redSteps = new ArrayList();
	public List blackSteps = new ArrayList();

	public int selectedPuzzleIndex = 0;

	public String readliststeps;

	/**
	 * Moves to the next puzzle after the saved index, clamped to the range 0 to 50, so 50 stays
	 * 50. It reparses the asset, saves the index, loads the FEN, clears isloadcanju so play starts
	 * from step 0, and saves that step in Mode 2.
	 */
	public void actionAlertDialognext() {
		selectedPuzzleIndex = Lemon.getSelectedPuzzleIndex();
		selectedPuzzleIndex++;
		if (selectedPuzzleIndex <= 0) {
			selectedPuzzleIndex = 0;
		}
		if (selectedPuzzleIndex >= 50) {
			selectedPuzzleIndex = 50;
		}
		List<Map> puzzleItemList = new ArrayList<Map>();
		InputStream book;
		Map infomess_title = new HashMap();
		Map infomess_fen = new HashMap();
		Map infomess_steps = new HashMap();
		//读取棋谱数据
		try {
			book = assetManager.open("res/FUNNY.EPD");

			InputStreamReader isr=new InputStreamReader(book);
			BufferedReader reader=new BufferedReader(isr);
			String temps;
			int len=0;
			while((temps=reader.readLine())!=null){
				int fen_end=temps.indexOf(";");
				int title_end=temps.indexOf("|");
				String fen_str=temps.substring(0, fen_end);
				String title_str=temps.substring(fen_end+1, title_end);
				String steps_str=temps.substring(title_end+1, temps.length());
				infomess_title.put(len, title_str);
				infomess_fen.put(len, fen_str);
				infomess_steps.put(len, steps_str);
				len++;

			}
			reader.close();

			puzzleItemList.add(infomess_title);
			puzzleItemList.add(infomess_fen);
			puzzleItemList.add(infomess_steps);
		} catch (Exception e) {

		}


			Map map_fen = puzzleItemList.get(1);

			arrfen = new String[map_fen.size()];

			for (int i = 0; i < map_fen.size(); i++) {
				arrfen[i] = (String) map_fen.get(i);
			}
			Map map_title = puzzleItemList.get(0);

			arrtitle = new String[map_title.size()];

			for (int i = 0; i < map_title.size(); i++) {
				arrtitle[i] = (String) map_title.get(i);
			}
			if (puzzleItemList.size() > 2) {

				Map map_steps = puzzleItemList.get(2);

				arrsteps = new String[map_steps.size()];

				for (int i = 0; i < map_steps.size(); i++) {
					arrsteps[i] = (String) map_steps.get(i);
				}
				readliststeps = arrsteps[selectedPuzzleIndex].trim();
				getMoveSteps(readliststeps);

			}
			titlechess = arrtitle[selectedPuzzleIndex].trim();
			// The index is persisted before the position is loaded.
			Lemon.saveSelectedPuzzleIndex();

			SetFenData(arrfen[selectedPuzzleIndex].trim().getBytes());


		readliststeps = arrsteps[selectedPuzzleIndex].trim();
		getMoveSteps(readliststeps);
		isloadcanju = false;
			LoadtFenData();
			StartNewPlay();
		if (Mode == 2) {
			uiinstance.stepindex = 0;
			issame=true;
			Lemon.saveStepIndex();
		}
			m_mainView.invalidate();



	}

	/**
	 * Fills the title, FEN and step arrays and opens a single-choice list with the current puzzle
	 * preselected. Tapping an entry saves the index at once, even if the dialog is then cancelled.
	 * Confirm loads that puzzle from step 0.
	 */
	public void actionAlertDialog(List<Map> puzzleItemList) {
		Map map_title = puzzleItemList.get(0);
		Map map_fen = puzzleItemList.get(1);
		arrtitle = new String[map_title.size()];
		arrfen = new String[map_title.size()];



		for (int i = 0; i < map_title.size(); i++) {
			arrtitle[i] = (String) map_title.get(i);
		}
		for (int i = 0; i < map_fen.size(); i++) {
			arrfen[i] = (String) map_fen.get(i);
		}
		if (puzzleItemList.size() > 2) {
			Map map_steps = puzzleItemList.get(2);
			arrsteps = new String[map_steps.size()];


			for (int i = 0; i < map_steps.size(); i++) {
				arrsteps[i] = (String) map_steps.get(i);
			}
			// The preselected puzzle's moves are parsed before the dialog opens, so they are ready
			// if the user confirms without tapping.
			readliststeps = arrsteps[selectedPuzzleIndex].trim();
			getMoveSteps(readliststeps);
		}

		// The single-choice list is built from arrtitle, with selectedPuzzleIndex checked on open.
		AlertDialog.Builder ab = new AlertDialog.Builder(this).setTitle("请选择残局棋谱？").setSingleChoiceItems(arrtitle, selectedPuzzleIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("selectedPuzzleIndex=which=======" + which);
				selectedPuzzleIndex = which;
				titlechess = arrtitle[selectedPuzzleIndex].trim();
				Lemon.saveSelectedPuzzleIndex();
			}
		}).setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("which========" + which);
				SetFenData(arrfen[selectedPuzzleIndex].trim().getBytes());
				readliststeps = arrsteps[selectedPuzzleIndex].trim();
				getMoveSteps(readliststeps);
				isloadcanju = false;
				LoadtFenData();
				StartNewPlay();
				if (Mode == 2) {
					uiinstance.stepindex = 0;
					issame=true;
					Lemon.saveStepIndex();
				}
				m_mainView.invalidate();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog ad = ab.create();
		ad.show();
	}

	/**
	 * These arrays start empty and are refilled from the asset each time a puzzle is chosen.
	 */
	public String[] arrtitle = new String[0];

	public String[] arrfen = new String[0];

	public String[] arrsteps = new String[0];

	/**
	 * 1 loads the saved puzzle directly and 2 shows the picker; only the New Game button sets 2.
	 */
	public int beginOrBtn = 1;

	public String titlechess = "";

	/**
	 * Set to true each time stepindex resets to 0.
	 */
	public boolean issame = true;

	public int stepindex = 0;

	// 每 8 个数字为一回合：前 4 位红方着法，后 4 位黑方着法
	public String[] getMoveSteps(String ba) {
		redSteps.clear();
		blackSteps.clear();
		// A # follows each full 8-character group; split drops the trailing empty string, so
		// 706279677062 gives 70627967 and 7062.
		String[] aas = ba.replaceAll("(.{8})", "$1#").split("#");
		List reds = new ArrayList();
		List blacks = new ArrayList();
		for (int i = 0; i < aas.length; i++) {
			String str1 = aas[i];
			String[] sss = str1.replaceAll("(.{4})", "$1#").split("#");
			reds.add(sss[0]);
			if (sss.length >= 2) {
				blacks.add(sss[1]);
			}
		}
		for (int i = 0; i < reds.size(); i++) {
			String temp1 = "";
			String str1 = (String) reds.get(i);
			int ls = Integer.parseInt(str1.substring(0, 1));
			int ls1 = Integer.parseInt(str1.substring(1, 2));
			int ls2 = Integer.parseInt(str1.substring(2, 3));
			int ls3 = Integer.parseInt(str1.substring(3));
			temp1 = getFileLetter(ls) + getRankDigit(ls1) + getFileLetter(ls2) + getRankDigit(ls3);
			redSteps.add(temp1);
		}

		for (int i = 0; i < blacks.size(); i++) {
			String temp1 = "";
			String blstr1 = (String) blacks.get(i);
			int ls = Integer.parseInt(blstr1.substring(0, 1));
			int ls1 = Integer.parseInt(blstr1.substring(1, 2));
			int ls2 = Integer.parseInt(blstr1.substring(2, 3));
			int ls3 = Integer.parseInt(blstr1.substring(3));
			temp1 = getFileLetter(ls) + getRankDigit(ls1) + getFileLetter(ls2) + getRankDigit(ls3);
			blackSteps.add(temp1);
		}

		return aas;
	}

	/**
	 * Maps 0 to 8 onto the letters a to i; any other value gives an empty string.
	 */
	public String getFileLetter(int i) {
		String h = "";
		switch (i) {
			case 0:
				h = "a";
				break;
			case 1:
				h = "b";
				break;
			case 2:
				h = "c";
				break;
			case 3:
				h = "d";
				break;
			case 4:
				h = "e";
				break;
			case 5:
				h = "f";
				break;
			case 6:
				h = "g";
				break;
			case 7:
				h = "h";
				break;
			case 8:
				h = "i";
				break;
			default:
				break;
		}
		return h;
	}

	/**
	 * Flips the rank, so 0 gives 9 and 9 gives 0.
	 */
	public String getRankDigit(int i) {
		String s = "";
		i = 9 - i;
		s = String.valueOf(i);

		return s;
	}



	public void oAuthStart(){

	}
	public void oAuthFinish(boolean result, String username, String otherInfo, int code, String userType){

	}
	public void onInitFinish(){

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only request code 1024 with every permission granted starts the ads. Anything else shows
		// a toast, opens this app's settings page and closes the activity.
		if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
			onRequestPermissionSuccess();
		} else {
			Toast.makeText(ChessMain.this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();

			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			Uri uri = Uri.parse("package:" + getPackageName());
			intent.setData(uri);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * An empty result array returns true, since no entry in it is denied.
	 */
	private boolean hasAllPermissionsGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	protected void onRequestPermissionSuccess() {
		initAdSdk();
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void checkAndRequestPermission() {
		List<String> lackedPermission = new ArrayList<String>();
		List<String> necessaryPermissions = getNecessaryPermissions();
		for (String permission : necessaryPermissions) {
			if (!(checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)) {
				lackedPermission.add(permission);
			}
		}

		// 权限都已经有了，那么直接调用SDK
		if (lackedPermission.size() == 0) {
			onRequestPermissionSuccess();
		} else {
			// 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限，如果获得权限就可以调用SDK，否则不要调用SDK。
			String[] requestPermissions = new String[lackedPermission.size()];
			lackedPermission.toArray(requestPermissions);
			requestPermissions(requestPermissions, 1024);
		}
	}

	protected List<String> getNecessaryPermissions() {
		return Arrays.asList(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Returns true when ads are off or no banner has been received; otherwise it returns whether
	 * the banner was clicked.
	 */
	public boolean CheckClickedGG()
	{
		if (Lemon.isAdEnabled())
		{
			if (bReceived == false)
				return true;
			else
				return bClicked;
		}else
			return true;
	}
	/**
	 * The SDK calls these handlers by event number. Most only post empty tasks to the UI thread;
	 * event 15 exits the app, and event 7 writes result 00 into the bundle it is given.
	 */
	private SDKEventReceiver  receiver =  new SDKEventReceiver()  {

		@Subscribe(event = 1)
		private void onInitSucc() {
			ChessMain.this.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}

		@Subscribe(event = 2)
		private void onInitFailed(final String msg) {
			ChessMain.this.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}

		@Subscribe(event = 4)
		private void onLoginSucc(final String sid) {
			ChessMain.this.runOnUiThread(new Runnable() {
				public void run() {
					TextUtils.isEmpty(sid);
				}
			});
		}



		@Subscribe(event = 5)
		private void onLoginFailed(final String msg) {
			ChessMain.this.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}


		@Subscribe(event = 15)
		private void onExit(String msg) {
			// exitApp is called directly on whatever thread the SDK uses, without going through
			// the UI thread.
			ChessMain.this.exitApp();
		}

		@Subscribe(event = 16)
		private void onExitCanceled(final String msg) {
			ChessMain.this.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}

		@Subscribe(event = 7)
		private void onPaySucc(final Bundle data) {
			ChessMain.this.runOnUiThread(new Runnable() {
				public void run() {

				}
			});
			data.putString("result", "00");
		}

		@Subscribe(event = 8)
		private void onPayFail(final String msg) {
			ChessMain.this.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}

	};



	private void ucSdkInit() {
		// 初始化SDK前设置SDKParams对象传参示例


		ParamInfo paramInfo = new ParamInfo();
		// Portrait orientation and the game id are passed under the gameParams key.
		paramInfo.setGameId(523651); // UC游戏的ID
		paramInfo.setOrientation(UCOrientation.PORTRAIT); // 竖屏
		SDKParams sdkParams = new SDKParams();
		sdkParams.put("gameParams", paramInfo);

		try {
			// A missing-activity failure is only logged, and the game goes on without the SDK.
			UCGameSdk.defaultSdk().initSdk(this, sdkParams);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		}

	}



	public void exit(View view) {
		try {
			// Asks the SDK to run its exit flow; if that throws, exitApp runs here at once.
			UCGameSdk.defaultSdk().exit(this, null);
		} catch (Exception e) {
			e.printStackTrace();
			exitApp();
		}

	}
	public Signature m_playid;
}
