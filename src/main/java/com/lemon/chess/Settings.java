package com.lemon.chess;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.telvinia.play.chinachess.wdj.R;

/**
 * Sound, piece set, board and difficulty. The choices go to the default SharedPreferences under
 * the key_options_* keys, which ChessMain.onActivityResult reads and saves when this screen closes.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// R.xml.options declares the key_options_voice, chess, panel and depth preferences that
		// Game.settings sets.
		addPreferencesFromResource(R.xml.options);
	}
}
