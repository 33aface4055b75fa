package com.example.multi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.util.Xml;

import com.lemon.publish.GameSettings;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import update.download.settings.DownloadSettings;

/**
 * Checks for a newer version and downloads it. The update file, updateUrl + configFileName, reads
 * <update><versionCode>53</versionCode><versionName>4.2.3</versionName><message>...</message></update>.
 * What was fetched is kept under "softupdate" in the preferences file named publishId. A download
 * records its length in DownloadProvider, so that an interrupted one resumes where it stopped.
 */
public class UpdateManager {

	public String configFileName;
	public String publishId;
	public String updateUrl;
	public static String apkFileName;

	/**
	 * Provider with one row per download path, holding the bytes already written as
	 * downloadlength.
	 */
	static final Uri RECORDS = Uri.parse("content://downloadjd/downloadjd");

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public UpdateManager(Activity activity) {
		this.activity = activity;
	}

	public boolean isCheckEnabled() {
		return new GameSettings().isNetworkAvailable(activity);
	}

	public String getUpdateInfo() {
		return activity.getSharedPreferences(publishId, Context.MODE_PRIVATE).getString("softupdate", "");
	}

	/** True unless the kept update file names a version above the installed one. */
	public boolean isLatest() {
		// An empty or unreadable kept copy has no versionCode, so isLatest is then true.
		return !isNewer(getUpdateInfo());
	}

	/** Fetches the update file off the UI thread, then shows it. */
	public void checkUpdate() {
		new Thread() {
			public void run() {
				try {
					// A from of 0 sends no Range header, so the whole update file is read into
					// memory.
					final String info = new String(read(open(updateUrl + configFileName, 0)), "UTF-8");
					// showUpdate builds a dialog, so it is posted to the main looper rather than
					// run on this worker thread.
					handler.post(new Runnable() {
						public void run() {
							showUpdate(info, true);
						}
					});
				} catch (IOException e) {
					Log.w("UpdateManager", "update check failed: " + e);
				}
			}
		}.start();
	}

	/**
	 * Offers the download when info names a newer version. fetched is true when info has just come
	 * from the server, and is then kept; false when it is the kept copy, as with no network.
	 */
	public void showUpdate(String info, boolean fetched) {
		// Kept before the version test, so the stored copy mirrors the server whether or not it is
		// newer.
		if (fetched)
			activity.getSharedPreferences(publishId, Context.MODE_PRIVATE).edit().putString("softupdate", info).commit();
		if (!isNewer(info))
			return;
		new AlertDialog.Builder(activity).setTitle("软件更新 " + field(info, "versionName"))
				.setMessage(field(info, "message"))
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The download does network and provider I/O, so it leaves the UI thread
						// that runs onClick.
						new Thread() {
							public void run() {
								try {
									download();
								} catch (IOException e) {
									Log.w("UpdateManager", "download stopped: " + e);
								}
							}
						}.start();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/** Downloads updateUrl + apkFileName, resuming from the recorded length, then asks to install it. */
	void download() throws IOException {
		final File file = new File(activity.getExternalFilesDir(DownloadSettings.downloadDir), apkFileName);
		String[] path = { file.getPath() };
		ContentResolver resolver = activity.getContentResolver();
		long done = 0;
		Cursor c = resolver.query(RECORDS, new String[] { "downloadlength" }, "path=?", path, null);
		// A row whose file is gone is kept. recorded stays true, so the row is later updated, not
		// inserted twice, but done restarts at 0.
		boolean recorded = c != null && c.moveToFirst();
		if (recorded && file.exists())
			done = c.getLong(0);
		if (c != null)
			c.close();

		HttpURLConnection conn = open(updateUrl + apkFileName, done);
		// A server that ignores Range answers 200 with the whole file. done falls back to 0 and
		// the file is rewritten from the start.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
			done = 0;
		// On 206 the length is only the rest: done 4000 plus 6000 gives 10000. An unknown length
		// gives -1, and then the cut-off test below never fires.
		long total = conn.getContentLength() < 0 ? -1 : done + conn.getContentLength();
		ContentValues values = new ContentValues();
		values.put("path", file.getPath());
		values.put("threadid", 0);
		values.put("downloadlength", done);
		if (!recorded)
			resolver.insert(RECORDS, values);

		InputStream in = conn.getInputStream();
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		try {
			// Drops any bytes past done, so the file never keeps a tail beyond what is recorded.
			out.setLength(done);
			out.seek(done);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				values.put("downloadlength", done);
				// The record is written after its bytes, so it never runs ahead of the file and a
				// resume skips nothing.
				resolver.update(RECORDS, values, "path=?", path);
			}
		} finally {
			out.close();
			in.close();
		}
		// An early end leaves the row in place, so the next attempt resumes from done.
		if (done < total)
			throw new IOException("cut off at " + done + " of " + total);
		// The row goes only once the whole file is on disk.
		resolver.delete(RECORDS, "path=?", path);

		handler.post(new Runnable() {
			public void run() {
				// The package installer reads the file through a file:// uri.
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * A from above 0 asks for bytes from that offset to the end. Both timeouts are 10 s.
	 */
	private static HttpURLConnection open(String url, long from) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		if (from > 0)
			conn.setRequestProperty("Range", "bytes=" + from + "-");
		return conn;
	}

	private static byte[] read(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * A missing or non-numeric versionCode, which field turns into "", and an unknown package both
	 * count as not newer.
	 */
	private boolean isNewer(String info) {
		try {
			int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			return Integer.parseInt(field(info, "versionCode")) > installed;
		} catch (NumberFormatException e) {
			return false;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/** The text of the first element named tag, or "" when there is none. */
	static String field(String info, String tag) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(info));
			// Stops at the first start tag with this name. If that element holds child elements,
			// nextText throws and "" is returned.
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG && tag.equals(parser.getName()))
					return parser.nextText().trim();
			}
		} catch (Exception e) {
			Log.w("UpdateManager", "bad update file: " + e);
		}
		return "";
	}
}
