/*
 * Drives the app's update check and apk download end to end over HTTPS. For each test, serve()
 * starts a server that gives the update XML with version offered, and the apk with Range resume
 * and an optional cut. On its first call it also opens a local proxy whose tunnel() thread answers
 * CONNECT and pipes bytes both ways to whichever server is current. The tests start the app and
 * wait with waitFor() while idling the main looper. They then check dialogs, the started install
 * intent, the proxy log, preferences and the download records provider. stop() closes the server
 * and proxy after each test.
 */
package com.lemon.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The update check and download, against an HTTPS server on this machine for www.update-host.example,
 * reached through a proxy that the HTTPS proxy settings point at. The JDK's own TLS serves both ends, as
 * Conscrypt's EC parameters fail its handshake.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
	static final Uri RECORDS = Uri.parse("content://downloadjd/downloadjd");
	static final String MESSAGE = "新版本：电脑更聪明了";
	/**
	 * Built once by certificate() and kept static, so later tests in the run reuse the key and the
	 * default socket factory it set.
	 */
	static SSLContext tls;
	HttpsServer server;
	ServerSocket proxy;
	/**
	 * First line of each CONNECT request the proxy received, in arrival order.
	 */
	List<String> tunnels = new ArrayList<>();
	/**
	 * versionCode the server offers; the test that leaves the default 52 expects no dialog, while
	 * the tests that set 53 expect the update to be offered.
	 */
	String offered = "52";
	byte[] apk = new byte[200000];
	int cutAt = -1; // the apk's connection breaks after this many bytes
	/**
	 * Range header of each apk request in order, null when a request had none.
	 */
	List<String> ranges = new ArrayList<>();

	/** A certificate for the update host, which the connections trust alone. */
	static SSLContext certificate() throws Exception {
		// A name unique to this call, so no earlier keystore file is reused; the file is deleted
		// once loaded.
		File keys = new File(System.getProperty("java.io.tmpdir"), "update-host-" + System.nanoTime() + ".p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "EC", "-alias", "host", "-dname", "CN=www.update-host.example", "-ext",
				"SAN=dns:www.update-host.example", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				keys.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, "secret".toCharArray());
		}
		keys.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust store holds the same self-signed key, so this certificate is the only one the
		// client accepts.
		tmf.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		return context;
	}

	/** Answers each CONNECT and joins the connection to the server that runs now. */
	void tunnel() {
		new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					InputStream in = client.getInputStream();
					StringBuilder head = new StringBuilder();
					// Reads one byte at a time so nothing past the blank line is buffered here;
					// the client's TLS handshake that follows stays in the stream for pipe.
					for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0;)
						head.append((char) c);
					tunnels.add(head.substring(0, head.indexOf("\r\n")));
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					// Reads server at each CONNECT, so after serve() restarts the server on a new
					// port, new tunnels reach that port.
					Socket host = new Socket("127.0.0.1", server.getAddress().getPort());
					pipe(in, host);
					pipe(host.getInputStream(), client);
				}
			} catch (IOException e) {
				// the proxy is closed
			}
		}).start();
	}

	static void pipe(InputStream from, Socket to) {
		new Thread(() -> {
			try {
				from.transferTo(to.getOutputStream());
			} catch (IOException e) {
				// either side dropped
			}
			// Closing the destination passes end of stream on, so the peer and the opposite pipe
			// finish too.
			try {
				to.close();
			} catch (IOException e) {
			}
		}).start();
	}

	@Before
	public void serve() throws Exception {
		// The bytes vary by block as well as by position: byte 0 is 0, while byte 256 is (byte)
		// 1793, which is 1. So a resume joined at the wrong offset fails the comparison.
		for (int i = 0; i < apk.length; i++)
			apk[i] = (byte) (i * 7 + i / 256);
		if (tls == null)
			tls = certificate();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/update/up_jdprajnachess.xml", ex -> {
			byte[] b = ("<update><versionCode>" + offered + "</versionCode><versionName>4.3.0</versionName><message>"
					+ MESSAGE + "</message></update>").getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.createContext("/update/ANDPrajnaChessJD.apk", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			// Keeps only the digits, so "bytes=120000-" gives 120000 and the reply is a 206 with
			// 80000 bytes declared.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
			OutputStream out = ex.getResponseBody();
			// With cutAt set, only the bytes up to cutAt go out, though the header promised the
			// rest: from 0 with cutAt 120000 declares 200000 bytes and sends 120000.
			out.write(apk, from, (cutAt > 0 ? cutAt : apk.length) - from);
			out.flush();
			if (cutAt > 0)
				ex.getHttpContext().getServer().stop(0); // the line drops
			else
				ex.close();
		});
		server.start();
		// Skipped on a second serve() within one test, so the proxy and the port in the system
		// property stay as they are.
		if (proxy == null) {
			proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			tunnel();
			System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
		}
	}

	@After
	public void stop() throws IOException {
		server.stop(0);
		proxy.close();
		// Points the proxy setting away from the port of the proxy just closed.
		System.setProperty("https.proxyPort", "9");
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about 10 seconds. Each round runs queued main-looper
		// work, so dialogs and activity starts posted from background threads take effect.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	ChessMain start() {
		return new Game().main;
	}

	/**
	 * Rows of the download records provider, which hold how far each download has got.
	 */
	Cursor records(ChessMain main) {
		return main.getContentResolver().query(RECORDS, null, null, null, null);
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		offered = "53";
		ChessMain main = start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(MESSAGE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("CONNECT www.update-host.example:443 HTTP/1.1", tunnels.get(0)); // over TLS to the update host

		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertTrue(install.getData().getPath().contains("/downloadjd/"));
		// The record is removed once the download completes.
		assertEquals(0, records(main).getCount());
		assertTrue(main.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE).getString("softupdate", "").contains(MESSAGE));
		// The saved date must be today's, as a yyyyMMdd string.
		assertEquals(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()), main.Lemon.getSavedDate());
	}

	@Test
	public void cutDownloadResumesWhereItStopped() throws Exception {
		offered = "53";
		cutAt = 120000;
		ChessMain main = start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> {
			Cursor c = records(main);
			// Waits until the record shows the download stopped at the cut, 120000 bytes.
			return c.moveToFirst() && c.getLong(c.getColumnIndex("downloadlength")) == 120000;
		});
		// Leaves time for a late install start before checking that none came.
		Thread.sleep(200);
		assertNull(shadowOf(main).peekNextStartedActivity());

		cutAt = -1;
		serve(); // the server is back, on a new port
		// Clears the first run's dialog, so the wait below only succeeds on the new one.
		ShadowAlertDialog.reset();
		ChessMain again = start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		// The first apk request had no Range header; the second resumed at byte 120000.
		assertEquals(Arrays.asList(null, "bytes=120000-"), ranges);
		assertArrayEquals(apk, Files.readAllBytes(new File(shadowOf(again).getNextStartedActivity().getData().getPath()).toPath()));
		assertEquals(0, records(again).getCount());
	}

	@Test
	public void sameVersionShowsNoDialog() throws Exception {
		ChessMain main = start();
		// Waits until the check has stored the fetched XML, then runs pending main work before
		// checking that no dialog appeared.
		waitFor(() -> !main.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE).getString("softupdate", "").isEmpty());
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withNoNetworkTheKeptInfoIsShown() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, the app can only use the XML kept in preferences.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.getSharedPreferences(ChessMain.StrPublishID, Context.MODE_PRIVATE).edit().putString("softupdate",
				"<update><versionCode>60</versionCode><message>留着的消息</message></update>").commit();
		// No wait is needed: the kept message's dialog is up once start returns.
		start();
		assertEquals("留着的消息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void providerKeepsRecordsOnItsUriOnly() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("path", "/a.apk");
		v.put("threadid", 0);
		v.put("downloadlength", 10);
		Uri row = resolver.insert(RECORDS, v);
		// The returned row URI is RECORDS followed by a numeric id.
		assertEquals(RECORDS, Uri.parse(row.toString().replaceAll("/\\d+$", "")));
		v.put("downloadlength", 20);
		assertEquals(1, resolver.update(RECORDS, v, "path=?", new String[] { "/a.apk" }));
		Cursor c = resolver.query(RECORDS, null, "path=?", new String[] { "/a.apk" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(20, c.getLong(c.getColumnIndex("downloadlength")));
		// A null selection deletes every row, and only the row inserted above exists.
		assertEquals(1, resolver.delete(RECORDS, null, null));

		// Another path under the same authority is refused: null from insert and query, 0 from
		// update and delete.
		Uri wrong = Uri.parse("content://downloadjd/other");
		assertNull(resolver.insert(wrong, v));
		assertNull(resolver.query(wrong, null, null, null, null));
		assertEquals(0, resolver.update(wrong, v, null, null));
		assertEquals(0, resolver.delete(wrong, null, null));
	}
}
