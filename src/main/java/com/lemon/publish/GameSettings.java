/*
 * Keeps the game's options, sound effects and date records together, reading and writing them in
 * the private SharedPreferences file named by ChessMain.StrPublishID. The static uiinstance also
 * serves as the Context for sounds and package lookups. loadSettings fills the public fields
 * soundOpened, chessIndex, panelIndex and depthIndex, callers change them, and saveSettings writes
 * them back. loadSounds must run before playSound. Each saver uses commit, so it blocks until the
 * write finishes and ignores the success flag it returns.
 */
package com.lemon.publish;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lemon.chess.ChessMain;

import static com.lemon.chess.ChessMain.uiinstance;

import java.util.Calendar;
import java.util.HashMap;

import net.telvinia.play.chinachess.wdj.R;

public class GameSettings
{
        final int maxStreams = 6;
        /**
         * isAdEnabled returns this constant, so it always reports true.
         */
        final boolean isEnabled = true;

        public SoundPool soundPool;
        /**
         * Maps keys 1 to 8, in load order, to the ids that SoundPool.load returns; playSound takes
         * a pool id directly and does not look here.
         */
        private HashMap<Integer, Integer> soundIds;

        /**
         * Any value above 0 lets playSound play; it becomes 1 when no value is stored.
         */
        public int soundOpened;

        /**
         * These starting values match the defaults loadSettings uses when a key is missing.
         */
        public int chessIndex = 1;
        public int panelIndex = 2;
        public int depthIndex = 2;

        public void loadSounds() {
                // Allows at most 4 sounds at once on the music stream; loads finish
                // asynchronously, so a sound played right after this call may not be ready yet.
                soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
                soundIds = new HashMap<Integer, Integer>();
                // a++ hands out keys 1 to 8 in the order of the put calls below, so reordering
                // them changes which key names which sound.
                int a = 1;
                soundIds.put(a++, soundPool.load(uiinstance, R.raw.button, 1));
                soundIds.put(a++, soundPool.load(uiinstance, R.raw.select, 1));
                soundIds.put(a++, soundPool.load(uiinstance, R.raw.go, 1));
                soundIds.put(a++, soundPool.load(uiinstance, R.raw.eat, 1));
                soundIds.put(a++, soundPool.load(uiinstance, R.raw.gameover, 1));
                soundIds.put(a++, soundPool.load(uiinstance, R.raw.gamewin, 1));
                soundIds.put(a++, soundPool.load(uiinstance, R.raw.wrong, 1));
                soundIds.put(a++, soundPool.load(uiinstance, R.raw.dange, 1));
        }

        public void playSound(final int soundID)
        {
                // Plays at full volume on both channels, with priority 0, no loop and normal rate;
                // soundPool stays null until loadSounds runs, so calling this earlier with sound
                // on throws a NullPointerException.
                if (soundOpened > 0)
                        soundPool.play(soundID, 1f, 1f, 0, 0, 1f);
        }

        public boolean isNotFirstDay()
        {
                // This has the same side effect as checkFirstDay: the first call stores today's
                // date.
                return !checkFirstDay();
        }

        public boolean checkFirstDay()
        {
                SharedPreferences settings = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);

                {
                        // A stored year of 0 means no record exists yet, so today is saved and
                        // counts as the first day; the inner block lets firstyear be declared
                        // again below.
                        int firstyear = settings.getInt("FirstYear", 0);
                        if (firstyear == 0)
                        {
                                saveFirstDay();
                                return true;
                        }
                }

                int firstyear = settings.getInt("FirstYear", 0);
                int firstmonth = settings.getInt("FirstMonth", 0);
                int firstday = settings.getInt("FirstDay", 0);

                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                // Calendar months run from 0 to 11, so adding 1 stores 1 to 12, matching
                // saveFirstDay; for example, March gives MONTH 2 and stores 3.
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DATE);

                Log.v("onCreate", "datecompare:" + firstyear + "," + year + "," + firstmonth + "," + month + "," + firstday + "," + day);
                // Only the saved calendar day in the device's time zone gives true; if month 5,
                // day 9 was saved, day 10 gives false, and so does every later day unless the
                // clock is set back.
                return firstyear == year && firstmonth == month && firstday == day;
        }

        public void loadSettings()
        {
                SharedPreferences settings = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                soundOpened = settings.getInt("SoundOpened", 1);

                chessIndex = settings.getInt("ChessIndex", 1);
                panelIndex = settings.getInt("PanelIndex", 2);
                depthIndex = settings.getInt("DepthIndex", 2);
        }

        public void touchPreferences()
        {
                // Only gets the preferences object and discards it; nothing is read or written.
                uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
        }

        public void saveFirstDay()
        {
                Log.v("Main", "SaveFirstDay");
                SharedPreferences settings = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                Editor editor = settings.edit();

                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DATE);

                editor.putInt("FirstYear", year);
                editor.putInt("FirstMonth", month);
                editor.putInt("FirstDay", day);

                editor.commit();
        }

        /**
         * Uses the FirstGG keys, so this record is kept apart from the one saveFirstDay writes.
         */
        public void saveFirstGGDay()
        {
                Log.v("Main", "SaveFirstGGDay");
                SharedPreferences settings = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                Editor editor = settings.edit();

                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DATE);

                editor.putInt("FirstGGYear", year);
                editor.putInt("FirstGGMonth", month);
                editor.putInt("FirstGGDay", day);

                editor.commit();
        }

        public void saveSettings()
        {
                SharedPreferences settings = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                Editor editor = settings.edit();

                editor.putInt("SoundOpened", soundOpened);
                editor.putInt("ChessIndex", chessIndex);
                editor.putInt("PanelIndex", panelIndex);
                editor.putInt("DepthIndex", depthIndex);
                editor.commit();
        }

        public void saveSelectedPuzzleIndex()
        {
                SharedPreferences settings = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                Editor editor = settings.edit();

                // Stored under the key selectedFruitIndex, which getSelectedPuzzleIndex reads, so
                // the two keys must change together.
                editor.putInt("selectedFruitIndex", uiinstance.selectedPuzzleIndex);
                editor.commit();
        }

        public void saveSoftUpdate(String msg)
        {
                SharedPreferences settings = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                Editor editor = settings.edit();

                editor.putString("softupdate", msg);
                editor.commit();
        }

         public void saveStepIndex()
        {
                SharedPreferences settings = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                Editor editor = settings.edit();

                editor.putInt("stepindex", uiinstance.stepindex);
                editor.commit();
        }

        public int getSelectedPuzzleIndex()
        {
                SharedPreferences prefs = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                // Returns 0 when nothing has been saved.
                return prefs.getInt("selectedFruitIndex", 0);
        }

        public String getSoftUpdate()
        {
                SharedPreferences prefs = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                // Returns an empty string when no update message has been saved.
                return prefs.getString("softupdate", "");
        }

        public int getStepIndex()
        {
                SharedPreferences prefs = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                return prefs.getInt("stepindex", 0);
        }

        public boolean isNetworkAvailable(Context context)
        {
                if (context != null){
                        // A null context or no active network gives false; otherwise the active
                        // network's isAvailable flag decides.
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo info = cm.getActiveNetworkInfo();

                        if(info != null){
                                return info.isAvailable();
                        }
                }

                return false;
        }

        public boolean isSimReady(Context ctx)
        {
                // Only SIM_STATE_READY counts, so an absent, locked or unknown SIM gives false;
                // ctx must not be null.
                TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        return true;
                }
                return false;
        }

        /**
         * The index argument is not read. This stores the package's first signing certificate in
         * uiinstance.m_playid and builds, but does not show, a dialog in uiinstance.m_dialog whose
         * button only closes it.
         */
        public void checkSignature(int index)
        {
                PackageManager pm = uiinstance.getPackageManager();
                PackageInfo pi;
                try
                {
                        pi = pm.getPackageInfo(uiinstance.getPackageName(), PackageManager.GET_SIGNATURES);
                        uiinstance.m_playid = pi.signatures[0];
                        uiinstance.m_dialog = new Builder(uiinstance).setTitle("严重警告")
                                .setNegativeButton("确定", new OnClickListener()
                                {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                }).setMessage("Error！").create();
                }
                catch (NameNotFoundException e)
                {
                        // If the package lookup fails, the stack trace is printed and neither
                        // field changes.
                        e.printStackTrace();
                }
        }

        public boolean isAdEnabled()
        {
                return isEnabled;
        }

        public String getSavedDate()
        {
                SharedPreferences prefs = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                return prefs.getString("SavedDate", "");
        }

        public void saveDate(String date)
        {
                SharedPreferences settings = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                Editor editor = settings.edit();

                // The string is stored as given; getSavedDate returns it unchanged, or an empty
                // string when nothing is set.
                editor.putString("SavedDate", date);
                editor.commit();
        }

        /** Keeps the number of days between update checks. */
        public void setUpdateDays(int days)
        {
                SharedPreferences settings = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                Editor editor = settings.edit();

                editor.putInt("UpdateDays", days);
                editor.commit();
        }

        /** Writes the first-day records on the first start; later starts keep them. */
        public void loadData()
        {
                // The returned flags are discarded, so only the first-run writes matter here.
                checkFirstDay();
                isGGFirstDayToday();
        }

        public void initGame()
        {
                // Passes 0, which checkSignature ignores.
                checkSignature(0);
        }

        /**
         * Follows the same rule as checkFirstDay but on the FirstGG keys, so the two first days
         * can differ if one of them is first checked on a later day.
         */
        public boolean isGGFirstDayToday()
        {
                SharedPreferences settings = uiinstance.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE);
                int firstyear = settings.getInt("FirstGGYear", 0);
                if (firstyear == 0)
                {
                        saveFirstGGDay();
                        return true;
                }

                // This reads the same value again; the rest of the method compares the stored day
                // with today's date, field by field, in the same way checkFirstDay does.
                firstyear = settings.getInt("FirstGGYear", 0);
                int firstmonth = settings.getInt("FirstGGMonth", 0);
                int firstday = settings.getInt("FirstGGDay", 0);

                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DATE);

                Log.v("onCreate", "datecompare:" + firstyear + "," + year + "," + firstmonth + "," + month + "," + firstday + "," + day);
                return firstyear == year && firstmonth == month && firstday == day;
        }
}
