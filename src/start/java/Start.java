/*
 * Registers StandInBillingService for the billing bind intent and launches the manifest's launcher
 * activity with AsyncTasks held in a paused executor. It then drains the main looper and that
 * executor until nothing is queued. Next it builds the activity the launcher started, makes the
 * plug-in init calls in script order, and reads back the log entries under UnityPlayer.TAG.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.nordanix.plugins.ASocial;
import com.nordanix.plugins.AStats;
import com.nordanix.plugins.ChartBoostGlu;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivityHelper;
import com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.CM.GlucnIap_CM;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * Starts the app as Android and Unity would, with Robolectric as the host, and prints every
 * message sent to Unity. Run it with the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the host's part: the Play Store's billing service (a stand-in) answers the billing intent
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), new StandInBillingService(context));
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class comes from the manifest by name, so the run follows whatever activity
		// the app declares.
		Class<? extends Activity> entry = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		PausedExecutorService background = new PausedExecutorService();
		// AsyncTasks now wait in this executor until runAll, so the loop below decides when
		// background work runs.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Activity launcher = Robolectric.buildActivity(entry, launch).setup().get();
		// the launcher checks properties and upgrades in the background (without a server both fail
		// softly), then starts Unity
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
		// The intent the launcher started names the Unity activity class to build.
		Intent unity = shadowOf(launcher).getNextStartedActivity();
		Robolectric.buildActivity((Class<? extends Activity>) Class.forName(unity.getComponent().getClassName()), unity).setup();
		System.out.println("started " + UnityPlayer.currentActivity);

		// what Unity's scripts do at start
		AStats.Init(true);
		// Listeners are registered by class name, before the matching plug-in's Init.
		UnityLauncherActivityHelper.addStaticListener("com.nordanix.plugins.ASocial");
		ASocial.Init(true);
		new GlucnIap_CM().Init(UnityPlayer.currentActivity);
		ChartBoostGlu.Init("start-app", "start-signature");
		UnityLauncherActivityHelper.addStaticListener(AInAppPurchase.class.getName());
		// the dynamic properties file that the launcher downloads
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		AInAppPurchase.init("IAP", "google", false, StandInBillingService.PUBLIC_KEY,
				new File(context.getFilesDir(), "properties-" + versionCode + ".dat").getPath());
		// Delivers main-thread work that the init calls posted before the log is read.
		shadowOf(Looper.getMainLooper()).idle();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			System.out.println("Unity message " + item.msg);
		}
	}
}
