/*
 * Checks the asset-bundle unpacking path. UnpackerService reads uncompressed bundles, loose or
 * zipped in an OBB, into per-bundle folders under the cache's _fixups, and AssetBundlesManager
 * tracks those folders against a version and a build tag. UnityUnpacker.fixup later moves one
 * folder into Unity's Shared cache. Bundles are built in memory by Bundles.bundle, so the offsets
 * in the error messages follow its header layout. The service is driven synchronously and its
 * local broadcasts are compared as whole lists; the manager is used directly, with validateCache
 * called before it unpacks.
 */
package com.nordanix.plugins.assetbundles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetBundlesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The root used by the service, the manager and Unity's cache alike; the tests read _fixups
	 * and Shared beneath it.
	 */
	private final File cache = UnityUnpacker.cachePath(context);

	private File bundleFile(String name, String... files) throws Exception {
		File file = new File(context.getCacheDir(), name);
		Files.write(file.toPath(), Bundles.bundle("UnityRaw", files));
		return file;
	}

	/** Runs UnpackerService as the launcher starts it; returns its broadcasts as "status ..." and "progress n/total". */
	private List<String> unpack(File path, String version, String buildTag) {
		List<String> events = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// A status broadcast carries a code and an optional needsunpacking flag, printed
				// as null when absent. In these tests 0 opens a run, 1 ends it and 2 reports a
				// failure.
				events.add(UnpackerService.ACTION_STATUS_CHANGED.equals(intent.getAction())
						? "status " + intent.getIntExtra("status", -1) + " " + intent.getExtras().get("needsunpacking")
						: "progress " + intent.getLongExtra("currentsize", -1) + "/" + intent.getLongExtra("totalsize", -1));
			}
		};
		IntentFilter filter = new IntentFilter(UnpackerService.ACTION_STATUS_CHANGED);
		filter.addAction(UnpackerService.ACTION_UPDATE_PROGRESS);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		Intent intent = new Intent(context, UnpackerService.class).putExtra("path", path.toString())
				.putExtra("cachepath", cache.toString()).putExtra("version", version).putExtra("buildtag", buildTag);
		// handleIntent does the service's work on this thread, so every broadcast has been sent by
		// the time it returns.
		Robolectric.buildIntentService(UnpackerService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers sendBroadcast calls through the main looper, so without
		// idling here the receiver would see nothing.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Unregistering keeps a later unpack in the same test from adding to this list.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		return events;
	}

	/** Unity's cache folder for a bundle: Shared/ and the SHA-1 of its name (with "@version" when not 0). */
	private File shared(String name) throws Exception {
		return new File(cache, "Shared/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
				.digest(name.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void fixupMovesTheUnpackedBundleIntoUnitysCache() throws Exception {
		File bundle = bundleFile("a.unity3d", "CAB-a", "alpha");
		unpack(bundle, "1.0", "b1");
		File fixup = new File(cache, "_fixups/a.unity3d");
		String url = bundle.toURI().toString();

		UnityUnpacker.fixup(url, 3); // before init: ignored
		assertTrue(fixup.isDirectory());

		Robolectric.buildActivity(UnityLauncherActivity.class).create(); // the launcher starts Unity
		UnityUnpacker.init(context);
		// Version 3 puts the files under the SHA-1 of "a.unity3d@3", and the move takes the
		// _fixups folder and its database row with it.
		UnityUnpacker.fixup(url, 3);
		UnityUnpacker.destroy();

		assertEquals("alpha", Files.readString(new File(shared("a.unity3d@3"), "CAB-a").toPath()));
		assertFalse(fixup.exists());
		AssetBundlesDatabaseImpl db = new AssetBundlesDatabaseImpl(context);
		assertNull(db.getFixup("a.unity3d"));
		db.close();
		AssetBundlesManager manager = new AssetBundlesManager(context, cache);
		// The manager still reports the URL as valid after the move, although neither the folder
		// nor the row remains in _fixups.
		assertTrue(manager.validateFixup(new URI(url)));
		manager.close();

		File b = bundleFile("b.unity3d", "CAB-b", "beta");
		unpack(b, "2.0", "b1"); // a new version clears the whole cache, Unity's Shared folder too
		UnityUnpacker.init(context);
		// With version 0 the Shared folder is named from the plain name, without "@0".
		UnityUnpacker.fixup(b.toURI().toString(), 0);
		UnityUnpacker.destroy();
		assertEquals("beta", Files.readString(new File(shared("b.unity3d"), "CAB-b").toPath()));
	}

	@Test
	public void headersAreReadInTheirLayoutAndTruncatedDataIsReported() throws Exception {
		byte[] bundle = Bundles.bundle("UnityRaw", "CAB-a", "alpha", "b", "xy");
		InputStream input = new ByteArrayInputStream(bundle);
		StreamHeader stream = StreamHeader.read(input);
		assertFalse(stream.isCompressed());
		assertEquals("3.5.7f6", stream.getUnityRevision());
		assertEquals(1, stream.getLevelCount());
		assertEquals(0, stream.getFileInfoHeaderSize());
		DirectoryHeader directory = DirectoryHeader.read(input);
		assertEquals(2, directory.getFileCount());
		assertEquals("b", directory.getFileName(1));
		assertEquals(2, directory.getSize(1));
		// Reading both headers leaves the stream at the first file's bytes, so what remains is the
		// two contents back to back.
		assertEquals("alphaxy", new String(input.readAllBytes(), StandardCharsets.US_ASCII));

		assertTrue(StreamHeader.read(new ByteArrayInputStream(Bundles.bundle("UnityWeb"))).isCompressed());
		// The first 5 bytes hold only "Unity" of the terminated magic, so the string read fails at
		// its start, offset 0.
		assertEquals("Incomplete string: [Unity] at 0", assertThrows(BadDataException.class,
				() -> StreamHeader.read(new ByteArrayInputStream(Arrays.copyOf(bundle, 5)))).getMessage());
		// The magic and its terminator fill bytes 0 to 8, so in an 11-byte copy the version
		// integer at 9 has only 2 of its 4 bytes.
		assertEquals("Incomplete integer at 9", assertThrows(BadDataException.class,
				() -> StreamHeader.read(new ByteArrayInputStream(Arrays.copyOf(bundle, 11)))).getMessage());
		// After the magic, the version, two revision strings and four integers, the reader stands
		// at 43 and skips the single 8-byte level entry; a 47-byte copy leaves only 4 of those
		// bytes.
		assertEquals("Failed to skip 8 bytes at 43", assertThrows(BadDataException.class,
				() -> StreamHeader.read(new ByteArrayInputStream(Arrays.copyOf(bundle, 47)))).getMessage());
	}

	@Test
	public void shortSkipsOfTheStreamAreCompleted() throws Exception {
		byte[] bundle = Bundles.bundle("UnityRaw", "CAB-a", "alpha");
		AssetBundlesManager manager = new AssetBundlesManager(context, cache);
		manager.validateCache("1.0", "b1");
		// A buffered stream skips at most what its buffer holds: 45 bytes end within the level
		// entries, 60 within the header's padding.
		for (int size : new int[] {45, 60}) {
			manager.unpack(new URI("file:/a" + size + ".unity3d"), new BufferedInputStream(new ByteArrayInputStream(bundle), size));
			assertEquals("alpha", Files.readString(new File(cache, "_fixups/a" + size + ".unity3d/CAB-a").toPath()));
		}
		manager.close();
	}

	@Test
	public void entriesOutsideTheirFolderAndTruncatedDataFailTheUnpacking() throws Exception {
		File bundle = bundleFile("c.unity3d", "CAB-c", "gamma", "../d", "delta");
		// "../d" would resolve to _fixups/d, beside the bundle's own folder; the run fails with
		// status 2 and nothing is written there.
		assertEquals(List.of("status 0 true", "status 2 null"), unpack(bundle, "1.0", "b1"));
		assertFalse(new File(cache, "_fixups/d").exists());

		byte[] whole = Bundles.bundle("UnityRaw", "CAB-c", "gamma");
		// Cutting off the last content byte fails the run the same way.
		Files.write(bundle.toPath(), Arrays.copyOf(whole, whole.length - 1));
		assertEquals(List.of("status 0 true", "status 2 null"), unpack(bundle, "1.0", "b1"));
	}

	@Test
	public void buildTagChangeDropsTheFixupsAndVersionChangeTheWholeCache() throws Exception {
		File bundle = bundleFile("a.unity3d", "CAB-a", "alpha");
		URI url = bundle.toURI();
		File shared = new File(cache, "Shared/cached");
		AssetBundlesManager manager = new AssetBundlesManager(context, cache);
		manager.validateCache("1.0", "b1");
		manager.unpack(bundle);
		// A folder under Shared shows which cache changes reach Unity's own entries.
		shared.mkdirs();

		manager.validateCache("1.0", "b1");
		assertTrue(manager.validateFixup(url));
		// A new build tag drops every fixup and the _fixups folder itself, but leaves Shared
		// alone.
		manager.validateCache("1.0", "b2");
		assertFalse(manager.validateFixup(url));
		assertFalse(new File(cache, "_fixups").exists());
		assertTrue(shared.isDirectory());

		manager.unpack(bundle);
		// A new version removes the cache root itself.
		manager.validateCache("2.0", "b2");
		assertFalse(manager.validateFixup(url));
		assertFalse(cache.exists());
		manager.close();
	}

	@Test
	public void fixupCountsOnlyForItsOwnUrlAndAnExistingDirectory() throws Exception {
		File bundle = bundleFile("a.unity3d", "CAB-a", "alpha");
		File fixup = new File(cache, "_fixups/a.unity3d");
		AssetBundlesManager manager = new AssetBundlesManager(context, cache);
		manager.validateCache("1.0", "b1");

		// The triple-slash jar URI and its single-slash form name the same file and match, while
		// another APK's URL does not. This unpack is also expected not to create
		// _fixups/a.unity3d.
		manager.unpack(new URI("jar:file:///data/app/game.apk!/assets/a.unity3d"), Files.newInputStream(bundle.toPath()));
		assertTrue(manager.validateFixup(new URI("jar:file:/data/app/game.apk!/assets/a.unity3d")));
		assertFalse(manager.validateFixup(new URI("jar:file:/data/app/other.apk!/assets/a.unity3d")));
		assertFalse(fixup.exists());

		manager.unpack(bundle);
		// Files.delete only removes an empty directory, so the folder's two entries, __info and
		// CAB-a, go first.
		Files.delete(new File(fixup, "__info").toPath());
		Files.delete(new File(fixup, "CAB-a").toPath());
		Files.delete(fixup.toPath());
		assertFalse(manager.validateFixup(bundle.toURI()));
		fixup.mkdirs(); // the record went with the directory
		assertFalse(manager.validateFixup(bundle.toURI()));
		manager.close();
	}

	@Test
	public void progressTotalsCountTheBundlesThatNeedUnpacking() throws Exception {
		byte[] a = Bundles.bundle("UnityRaw", "CAB-a", "alpha");
		byte[] b = Bundles.bundle("UnityRaw", "CAB-b", "beta");
		File obb = Bundles.zip(new File(context.getCacheDir(), "main.obb"), "a.unity3d", a, "b.unity3d", b);
		// The total is the size of the bundles that still need unpacking, and each progress step
		// adds one bundle: a.length, then a.length + b.length.
		int total = a.length + b.length;

		assertEquals(List.of("status 0 true", "progress " + a.length + "/" + total, "progress " + total + "/" + total,
				"status 1 null"), unpack(obb, "1.0", "b1"));
		// File.delete cannot remove a non-empty directory, hence the files first.
		for (File file : new File(cache, "_fixups/b.unity3d").listFiles()) {
			file.delete();
		}
		new File(cache, "_fixups/b.unity3d").delete();
		// Only b is missing now, so the total shrinks to b.length.
		assertEquals(List.of("status 0 true", "progress " + b.length + "/" + b.length, "status 1 null"),
				unpack(obb, "1.0", "b1"));
		// With both fixups present, needsunpacking is false and no progress is sent.
		assertEquals(List.of("status 0 false", "status 1 null"), unpack(obb, "1.0", "b1"));
		// Without a build tag the run fails at once, with no opening status.
		assertEquals(List.of("status 2 null"), unpack(obb, "1.0", null));
	}
}
