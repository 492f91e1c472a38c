/*
 * Runs the launcher activity under Robolectric against a loopback HTTP server and checks the
 * requests it makes, the dialogs and texts it shows, and whether it starts Unity. setUp writes a
 * debug file pointing the launcher at the server, makes AsyncTasks wait in a paused executor, and
 * binds a freshly created download service for anyone who connects. Each test fills served,
 * launches through the app's launch intent and calls settle. The server answers 404 for unknown
 * paths and takes Last-Modified from modified, so bumping that makes served content look new.
 */
package com.google.android.vending.expansion.downloader_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.assetbundles.Bundles;
import com.nordanix.plugins.assetbundles.UnityUnpacker;
import com.nordanix.plugins.assetbundles.UnpackerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTasks queue here and run only when settle calls runAll.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/** What the loopback server serves, by path, and the Last-Modified date it gives (seconds). */
	private final Map<String, byte[]> served = new ConcurrentHashMap<>();
	/**
	 * Tests add one to move Last-Modified forward by a second.
	 */
	private volatile long modified = 1_500_000_000L;
	/**
	 * Synchronized because the server's handler thread appends while the test thread reads.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;
	private ServiceController<GDownloaderService> downloader;

	@Before
	public void setUp() throws IOException {
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String method = exchange.getRequestMethod();
			// Recorded as method and path, e.g. "HEAD /properties.dat", the form the tests compare
			// against.
			requests.add(method + " " + exchange.getRequestURI().getPath());
			byte[] body = served.get(exchange.getRequestURI().getPath());
			if (body == null) {
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// Uses the RFC 1123 format in UTC, the form HTTP uses for Last-Modified.
				exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
						.format(Instant.ofEpochSecond(modified).atOffset(ZoneOffset.UTC)));
				// HEAD gets the headers and no body, while GET gets the bytes with their exact
				// length.
				exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : body.length);
				exchange.getResponseBody().write(method.equals("HEAD") ? new byte[0] : body);
			}
			exchange.close();
		});
		server.start();
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		// The launcher reads the server URLs from this file in the app's external files directory;
		// a test below shows that a copy elsewhere is not used.
		Files.writeString(new File(app.getExternalFilesDir(null), ".gludebug").toPath(),
				"PROPERTIES_URL=" + address + "/properties.dat\nUPGRADE_URL=" + address + "/upgrade.xml\n");
		// the host binds the app's download service for whoever connects to it
		downloader = Robolectric.buildService(GDownloaderService.class).create();
		// Any bindService for the download service now receives the binder of the service created
		// above, so the launcher and the test share one instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GDownloaderService.class),
				new ComponentName(app, GDownloaderService.class), downloader.get().onBind(null));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Starts the app as the launcher icon does, then lets its background work and main thread settle. */
	private DownloaderActivity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails early if the manifest's launcher is not DownloaderActivity.
		assertEquals(DownloaderActivity.class.getName(), intent.getComponent().getClassName());
		// setup drives the activity through create, start and resume, and settle then runs what
		// those steps queued.
		DownloaderActivity launcher = Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
		settle();
		return launcher;
	}

	private void settle() {
		// Background work may post to the main thread and the other way round, so the loop repeats
		// until a pass runs no background task.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	private static void assertUnityStarted(DownloaderActivity launcher) {
		// getNextStartedActivity removes the intent it returns, so later calls see only activities
		// started after it.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(UnityLauncherActivity.class.getName(), started.getComponent().getClassName());
		// The launcher finishes itself once it hands over to Unity.
		assertTrue(launcher.isFinishing());
	}

	/** A properties file in the launcher's format (AES as PropertiesHelper reads it). */
	private static byte[] properties(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"),
				new IvParameterSpec(new byte[] { (byte) 0xFB, 0x31, 0x04, (byte) 0xBF, (byte) 0xC8, (byte) 0xDB, 0x4D,
						(byte) 0xDB, (byte) 0xBB, (byte) 0xCE, 0x2C, 0x38, (byte) 0xE7, (byte) 0x80, (byte) 0xD6, 0x7E }));
		// ISO-8859-1 turns each char into one byte, and PKCS5 padding rounds up to whole 16-byte
		// blocks, so 30 bytes of text encrypt to 32.
		return cipher.doFinal(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	private void serveUpgrade(String obsolete) {
		// Puts the entries inside an upgrades root element and serves them at /upgrade.xml.
		served.put("/upgrade.xml", ("<upgrades>" + obsolete + "</upgrades>").getBytes(StandardCharsets.UTF_8));
	}

	private static String text(DownloaderActivity launcher, String id) {
		// Resolves the id by name at run time, e.g. "statusText"; an unknown name gives id 0.
		return ((TextView) launcher.findViewById(launcher.getResources().getIdentifier(id, "id", launcher.getPackageName())))
				.getText().toString();
	}

	private static View view(DownloaderActivity launcher, String id) {
		return launcher.findViewById(launcher.getResources().getIdentifier(id, "id", launcher.getPackageName()));
	}

	private String string(String name) {
		// Expected texts come from the app's own string resources, so the tests don't depend on
		// the wording.
		return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
	}

	@Test
	public void launchesUnityWhenNoServerHasPropertiesOrUpgrades() {
		DownloaderActivity launcher = launch();

		assertUnityStarted(launcher);
		// Each file gets only a HEAD, answered with 404, properties first, and nothing is
		// downloaded.
		assertEquals(List.of("HEAD /properties.dat", "HEAD /upgrade.xml"), requests);
	}

	@Test
	public void debugFileThatAnotherAppCanWriteRedirectsNothing() throws IOException {
		// Moving the file to shared external storage leaves the app's own directory without one,
		// and then no request reaches the server at all.
		Files.move(new File(app.getExternalFilesDir(null), ".gludebug").toPath(),
				new File(Environment.getExternalStorageDirectory(), ".gludebug").toPath());

		assertUnityStarted(launch());
		assertEquals(List.of(), requests);
	}

	@Test
	public void dynamicPropertiesAreDownloadedOnceAndReusedWhileTheirDateStays() throws Exception {
		served.put("/properties.dat", properties("OBB_ENABLED=true\nBUILD_TAG=b1\n"));

		launch();
		// BUILD_TAG from the downloaded file is visible through Helpers.GetProperty.
		assertEquals("b1", Helpers.GetProperty(app, "BUILD_TAG"));
		// OBB is enabled and no expansion file exists, so the download service is started.
		assertEquals(GDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		launch();
		assertEquals(GDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Two launches make one GET: with Last-Modified unchanged, the second launch reuses the
		// stored copy.
		assertEquals(1, requests.stream().filter("GET /properties.dat"::equals).count());

		served.put("/properties.dat", properties("OBB_ENABLED=false\n"));
		// A newer Last-Modified makes the next launch download again.
		modified++;
		assertUnityStarted(launch());
		assertEquals(2, requests.stream().filter("GET /properties.dat"::equals).count());
		// The new file lacks BUILD_TAG, so the old value is gone rather than merged.
		assertNull(Helpers.GetProperty(app, "BUILD_TAG"));
	}

	@Test
	public void forcedUpgradeOffersUpdateOrExit() {
		// versionCode 1 matches this build, so the force nag applies.
		serveUpgrade("<obsolete versionCode=\"1\" nag=\"force\" upgradeURL=\"http://m.example/game\" message=\"Version 2 is out\"/>");
		DownloaderActivity launcher = launch();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 2 is out", shadowOf(dialog).getMessage().toString());
		assertEquals(string("upgrade_button_exit"), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The positive button opens upgradeURL with ACTION_VIEW, and the launcher finishes.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		Intent browse = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://m.example/game", browse.getDataString());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void alwaysNagLetsThePlayerGoOnAndWififorceDoesSoOnlyOffWifi() {
		// Each case gives the nag value, the expected message string and the expected negative
		// button string; wififorce acts as always off Wi-Fi and as force on it.
		String[][] cases = { { "always", "upgrade_always", "upgrade_button_launch" },
				{ "wififorce", "upgrade_always", "upgrade_button_launch" },
				{ "wififorce", "upgrade_force", "upgrade_button_exit" } }; // on Wi-Fi
		for (String[] nag : cases) {
			// Wi-Fi is connected only before the last case and stays connected, so that case must
			// remain last.
			if (nag[1].equals("upgrade_force")) {
				shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
						ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
								ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			}
			// Clears the aui preferences so that one case's stored state doesn't carry into the
			// next.
			app.getSharedPreferences("aui", Context.MODE_PRIVATE).edit().clear().commit();
			serveUpgrade("<obsolete versionName=\"1.0\" nag=\"" + nag[0] + "\"/>");
			launch();

			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The nag value labels the assertion, naming the failing case.
			assertEquals(nag[0], string(nag[1]), shadowOf(dialog).getMessage().toString());
			assertEquals(nag[0], string(nag[2]), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		}
	}

	@Test
	public void onceNagIsShownOnceAndLaunchGoesOn() {
		serveUpgrade("<obsolete versionCode=\"1\" nag=\"once\"/>");
		DownloaderActivity launcher = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("upgrade_once"), shadowOf(dialog).getMessage().toString());
		// Dismissing a once nag lets the launch go on to Unity.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertUnityStarted(launcher);

		assertUnityStarted(launch());
		// The second launch shows no dialog, so the total stays at the one from the first launch.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void enforcedNagComesFromTheCacheWhenTheUpgradeFileIsGone() {
		serveUpgrade("<obsolete versionCode=\"1\" nag=\"enforce\"/>");
		launch();
		// With the upgrade file gone and the request log cleared, the next launch must show the
		// nag from what it stored.
		served.remove("/upgrade.xml");
		requests.clear();

		DownloaderActivity launcher = launch();
		// Only the properties file is checked, and no request for the upgrade file is made.
		assertEquals(List.of("HEAD /properties.dat"), requests);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("upgrade_force"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		// Exit starts nothing and finishes the launcher.
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void versionNotListedLaunchesStraightOn() {
		// Neither versionCode 0 nor versionName 0.9 matches this build, so no dialog is shown.
		serveUpgrade("<obsolete versionCode=\"0\" versionName=\"0.9\" nag=\"force\"/>");
		assertUnityStarted(launch());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void expansionFileOfTheRightSizeIsVerifiedThenUnityStarts() throws Exception {
		File obb = Bundles.zip(new File(Helpers.getSaveFilePath(app), "main.obb"), "a.txt", "a");
		// The declared size equals the file's real length, so validation passes without a
		// download.
		served.put("/properties.dat", properties("OBB_ENABLED=true\nOBB_MAIN_FILESIZE=" + obb.length()));
		DownloaderActivity launcher = launch();

		assertEquals(string("text_validation_complete"), text(launcher, "statusText"));
		assertUnityStarted(launcher);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void wrongSizedExpansionFileStartsTheDownloadWhichTheLicenceRefuses() throws Exception {
		File obb = new File(Helpers.getSaveFilePath(app), "main.1.obb");
		obb.getParentFile().mkdirs();
		Files.writeString(obb.toPath(), "short");
		// The file holds 5 bytes against a declared 100, so the launcher deletes it and starts the
		// download.
		served.put("/properties.dat", properties("OBB_ENABLED=true\nOBB_MAIN_FILENAME=main.1.obb\nOBB_MAIN_FILESIZE=100"));
		DownloaderActivity launcher = launch();

		assertFalse(obb.exists());
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(GDownloaderService.class.getName(), start.getComponent().getClassName());
		assertEquals(string("state_idle"), text(launcher, "statusText"));
		// Pausing before the service runs changes the status and relabels the button to resume.
		view(launcher, "pauseButton").performClick();
		settle();
		assertEquals(string("state_paused_by_request"), text(launcher, "statusText"));
		assertEquals(string("text_button_resume"), text(launcher, "pauseButton"));

		// Robolectric doesn't run started services, so the test delivers the recorded intent to
		// the service bound in setUp.
		downloader.get().onStartCommand(start, 0, 1); // on mobile data: waits for approval
		settle();
		assertEquals(View.VISIBLE, view(launcher, "approveCellular").getVisibility());
		// The cellular approval panel replaces the download dashboard.
		assertEquals(View.GONE, view(launcher, "downloaderDashboard").getVisibility());
		view(launcher, "wifiSettingsButton").performClick();
		// This consumes the settings intent, so the null check at the end sees only later
		// activities.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
		// Approving mobile data resumes the download, which then fails the licence check; the
		// dashboard returns and Unity is not started.
		view(launcher, "resumeOverCellular").performClick();
		settle();

		assertEquals(string("state_failed_unlicensed"), text(launcher, "statusText"));
		assertEquals(View.GONE, view(launcher, "approveCellular").getVisibility());
		assertEquals(View.VISIBLE, view(launcher, "downloaderDashboard").getVisibility());
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	public void assetBundlesAreUnpackedAtLaunchWithProgressThenUnityStarts() throws Exception {
		// The test expects the raw bundle's CAB-a to unpack with content alpha and the web bundle
		// to be skipped.
		File obb = Bundles.zip(new File(Helpers.getSaveFilePath(app), "main.obb"),
				"assets/a.unity3d", Bundles.bundle("UnityRaw", "CAB-a", "alpha"),
				"assets/web.unity3d", Bundles.bundle("UnityWeb"), "assets/readme.txt", "not a bundle");
		served.put("/properties.dat", properties("OBB_ENABLED=true\nOBB_MAIN_FILENAME=main.obb\nOBB_MAIN_FILESIZE="
				+ obb.length() + "\nUNPACK_ASSET_BUNDLES=true\nBUILD_TAG=b1\n"));
		DownloaderActivity launcher = launch();
		// The launcher starts UnpackerService, and the test builds it from that intent and runs
		// its work on the test thread.
		Robolectric.buildIntentService(UnpackerService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		settle();

		File fixups = new File(UnityUnpacker.cachePath(app), "_fixups");
		// Unpacked content lands at _fixups/<bundle name>/<CAB name>.
		File unpacked = new File(fixups, "a.unity3d/CAB-a");
		assertEquals("alpha", Files.readString(unpacked.toPath()));
		// The fourth line (index 3) of the bundle's __info names its CAB.
		assertEquals("CAB-a", Files.readAllLines(new File(fixups, "a.unity3d/__info").toPath()).get(3));
		// The web bundle gets no __info, so it was not unpacked.
		assertFalse(new File(fixups, "web.unity3d/__info").exists());
		assertEquals(string("state_unpacking_resources_completed"), text(launcher, "statusText"));
		assertEquals("100%", text(launcher, "progressAsPercentage"));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(string("state_unpacking_resources_completed"), notification.extras.getString(Notification.EXTRA_TEXT));
		assertUnityStarted(launcher);

		// same version and build tag: nothing to unpack
		Files.writeString(unpacked.toPath(), "kept");
		launcher = launch();
		Robolectric.buildIntentService(UnpackerService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		settle();
		assertEquals("kept", Files.readString(unpacked.toPath()));
		assertUnityStarted(launcher);
	}
}
