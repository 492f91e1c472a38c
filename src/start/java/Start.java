import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nordanix.plugins.ASocial;
import com.nordanix.plugins.AStats;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivityHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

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
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> entry = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Robolectric.buildActivity(entry, launch).setup();
		System.out.println("started " + UnityPlayer.currentActivity);

		// what Unity's scripts do at start
		AStats.Init(true);
		UnityLauncherActivityHelper.addStaticListener("com.nordanix.plugins.ASocial");
		ASocial.Init(true);

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			System.out.println("Unity message " + item.msg);
		}
	}
}
