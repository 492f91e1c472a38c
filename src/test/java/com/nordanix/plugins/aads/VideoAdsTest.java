/*
 * Robolectric tests of the video-ads flow. A Unity activity is set up and VideoAds is given the
 * Unity object and method, which shows in every message as "Ads.OnVideoAds". launch captures the
 * intent VideoAds starts and builds VideoAdsActivity from it. Each test sets up ad zones or spaces
 * in the ad SDK classes, then drives the activity and checks the button text, the toast, the last
 * Unity message and whether the activity finishes.
 */
package com.nordanix.plugins.aads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.flurry.android.FlurryAds;
import com.jirbo.adcolony.AdColony;
import com.nordanix.plugins.AUnityInstaller.UnityLauncherActivity;
import com.nordanix.plugins.R;
import com.nordanix.plugins.UnityMessages;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
	private UnityLauncherActivity unity;

	@Before
	public void setUp() {
		unity = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
		// Every test starts from this init, and tearDown's destroy undoes it.
		VideoAds.init("Ads", "OnVideoAds");
	}

	@After
	public void tearDown() {
		VideoAds.destroy();
	}

	private ActivityController<VideoAdsActivity> launch() {
		VideoAds.launch();
		// VideoAds.launch only starts an intent from the Unity activity, so the test builds the
		// ads activity itself from that intent.
		Intent intent = shadowOf(unity).getNextStartedActivity();
		ActivityController<VideoAdsActivity> ads = Robolectric.buildActivity(VideoAdsActivity.class, intent).setup();
		// Runs the work the activity posted while being set up, such as choosing which ad to
		// offer.
		idle();
		return ads;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Button watchButton(ActivityController<VideoAdsActivity> ads) {
		return ads.get().findViewById(R.id.video_ads_button_watch_video);
	}

	@Test
	public void watchedAdColonyAdAwardsUnityAndClosingTellsIt() {
		// The zone's third argument is the reward, which shows up as 5 in the button text, the
		// toast and the award message.
		AdColony.setZone("job-zone", "gems", 5, 2);
		VideoAds.initAdColony("app", "1.0", new String[] {"job-zone"});
		ActivityController<VideoAdsActivity> ads = launch();
		assertEquals("WATCH A VIDEO FOR 5 COINS", watchButton(ads).getText().toString());

		watchButton(ads).performClick();
		idle();
		assertEquals("You received 5 coins!", ShadowToast.getTextOfLatestToast());
		assertEquals("Ads.OnVideoAds: award|adcolony|coins|5", UnityMessages.last());

		// Tearing down the ads activity is what sends the "close" message.
		ads.pause().stop().destroy();
		assertEquals("Ads.OnVideoAds: close", UnityMessages.last());
	}

	@Test
	public void flurryIsTriedWithoutAnAdColonyAd() {
		AdColony.setZone("unused-zone", "gems", 5, 2);
		FlurryAds.addAd("flurry-space");
		// The only AdColony zone listed has no ad, so the offer falls to the Flurry space and its
		// reward of 3.
		VideoAds.initAdColony("app", "1.0", new String[] {"empty-zone"});
		VideoAds.initFlurry("flurry-space", 3);
		ActivityController<VideoAdsActivity> ads = launch();
		assertEquals("WATCH A VIDEO FOR 3 COINS", watchButton(ads).getText().toString());

		watchButton(ads).performClick();
		idle();
		assertEquals("Ads.OnVideoAds: award|flurry|coins|3", UnityMessages.last());
		// A Flurry award leaves the activity open.
		assertFalse(ads.get().isFinishing());
	}

	@Test
	public void withoutAnyAdTheOfferWallOpensAndTheActivityFinishes() {
		VideoAds.initAdColony("app", "1.0", new String[] {"empty-zone"});
		VideoAds.initFlurry("empty-space", 3);
		ActivityController<VideoAdsActivity> ads = launch();

		// With neither network holding an ad, the activity finishes during launch, and the Tapjoy
		// log shows that the offer wall opened over the Unity activity.
		assertTrue(ads.get().isFinishing());
		assertEquals("offer wall shown over UnityLauncherActivity", ShadowLog.getLogsForTag(Tapjoy.TAG).get(0).msg);
	}

	@Test
	public void zonesAreTriedInOrderWithinTheirPlayCaps() {
		// With a cap of 1 on each zone, the first zone is spent after one play, so the button then
		// offers the second zone's 7 coins.
		AdColony.setZone("first-zone", "gems", 5, 1);
		AdColony.setZone("second-zone", "gems", 7, 1);
		VideoAds.initAdColony("app", "1.0", new String[] {"first-zone", "second-zone"});
		ActivityController<VideoAdsActivity> ads = launch();

		watchButton(ads).performClick();
		idle();
		assertEquals("Ads.OnVideoAds: award|adcolony|coins|5", UnityMessages.last());
		assertEquals("WATCH A VIDEO FOR 7 COINS", watchButton(ads).getText().toString());

		// back from the full-screen ad
		ads.pause().resume();
		watchButton(ads).performClick();
		idle();
		assertEquals("Ads.OnVideoAds: award|adcolony|coins|7", UnityMessages.last());
		// Once both zones are spent, the second award also finishes the activity.
		assertTrue(ads.get().isFinishing());
	}

	@Test
	public void callsOutOfOrderAndBadRewardsAreRefused() {
		// A negative reward is refused, and so are null zones, while an empty zone array is
		// accepted once; a second initAdColony throws IllegalStateException.
		assertThrows(IllegalArgumentException.class, () -> VideoAds.initFlurry("space", -1));
		assertThrows(IllegalArgumentException.class, () -> VideoAds.initAdColony("app", "1.0", null));
		VideoAds.initAdColony("app", "1.0", new String[0]);
		assertThrows(IllegalStateException.class, () -> VideoAds.initAdColony("app", "1.0", new String[0]));

		// a Flurry launch without its reward amount
		Intent intent = new Intent(unity, VideoAdsActivity.class).putExtra("flurry_enabled", true)
				.putExtra("flurry_ad_space", "space");
		// Without a reward amount, the activity finishes in onCreate.
		assertTrue(Robolectric.buildActivity(VideoAdsActivity.class, intent).create().get().isFinishing());

		VideoAds.destroy();
		// After destroy, launch throws until init is called again.
		assertThrows(IllegalStateException.class, VideoAds::launch);
		// This restores the setUp state before tearDown calls destroy.
		VideoAds.init("Ads", "OnVideoAds");
	}
}
