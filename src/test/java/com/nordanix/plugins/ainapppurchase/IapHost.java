/*
 * Test support that plays both Unity and the host app for the purchase tests. start clears
 * AInAppPurchase's static fields and the read counters, then opens the Unity activity with the
 * plug-in registered. next and messages read the plug-in's replies to the "IAP" object out of the
 * captured Unity messages. await polls a condition with a 20-second limit, and the main looper is
 * drained meanwhile so posted callbacks can run. bindBillingService and properties set up the
 * billing service binding and the encrypted build properties the plug-in reads.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivityHelper;
import com.nordanix.plugins.UnityMessages;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Plays Unity's and the host's part in the purchase tests. */
public final class IapHost {
	public static final String OBJECT = "IAP";
	private static final byte[] PROPERTIES_IV = { (byte) 0xFB, 0x31, 0x04, (byte) 0xBF, (byte) 0xC8, (byte) 0xDB, 0x4D,
			(byte) 0xDB, (byte) 0xBB, (byte) 0xCE, 0x2C, 0x38, (byte) 0xE7, (byte) 0x80, (byte) 0xD6, 0x7E };
	/**
	 * Counts, for each Unity method, how many messages next has already returned; the map is
	 * static and shared by all tests.
	 */
	private static final Map<String, Integer> read = new HashMap<>();

	private IapHost() {
	}

	/** Starts the Unity activity with AInAppPurchase registered; forgets an earlier test's store. */
	public static UnityLauncherActivity start() throws Exception {
		// getDeclaredField throws NoSuchFieldException if AInAppPurchase no longer has one of
		// these fields.
		for (String name : new String[] { "iap", "sprefs", "unityGameObject" }) {
			Field field = AInAppPurchase.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Without this, next would carry an earlier test's counts and skip the new test's first
		// messages.
		read.clear();
		UnityLauncherActivity activity = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
		UnityLauncherActivityHelper.addStaticListener(AInAppPurchase.class.getName());
		return activity;
	}

	/** Binds a Play Store billing stand-in for the billing intent, as the host does. */
	public static StandInBillingService bindBillingService() {
		Application app = RuntimeEnvironment.getApplication();
		StandInBillingService service = new StandInBillingService(app);
		// Only a bind intent with this action and package gets the returned service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), service);
		return service;
	}

	/** Writes the build properties in PropertiesHelper's AES format and returns the file's path. */
	public static String properties(String content) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(PROPERTIES_IV));
		File file = File.createTempFile("properties", null, RuntimeEnvironment.getApplication().getFilesDir());
		// ISO-8859-1 turns each character below 256 into exactly one byte before encryption.
		Files.write(file.toPath(), cipher.doFinal(content.getBytes("ISO-8859-1")));
		return file.getPath();
	}

	/** Waits for the condition, running the main looper meanwhile. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		await(condition, true);
	}

	public static void await(BooleanSupplier condition, boolean runMainLooper) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails the test once the 20 seconds from the first check have passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (runMainLooper) {
				// With false, the loop only sleeps, and the condition must come true on another
				// thread.
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(5);
		}
	}

	/** The next message to Unity's method, after those that this returned before. */
	public static String next(String method) throws InterruptedException {
		// The first call for a method stores 1 and gets index 0; the second gets index 1, and so
		// on.
		int index = read.merge(method, 1, Integer::sum) - 1;
		await(() -> messages(method).size() > index);
		return messages(method).get(index);
	}

	public static List<String> messages(String method) {
		// For example, "IAP.onPurchaseResponse: " is stripped, leaving only the reply fields.
		String prefix = OBJECT + "." + method + ": ";
		return UnityMessages.all().stream().filter(m -> m.startsWith(prefix)).map(m -> m.substring(prefix.length()))
				.collect(Collectors.toList());
	}
}
