/*
 * Runs a rewarded-video screen that offers an AdColony video first, a Flurry video if AdColony has
 * nothing watchable, and otherwise the Tapjoy offer wall from Dependencies, after which the
 * activity finishes. onCreate reads the network settings from intent extras, wires the two
 * buttons, registers listeners, then calls prepareNextAd, which stores the chosen network's
 * launcher in watchVideoAction and relabels the watch button. Each finished or closed video calls
 * prepareNextAd again, so the screen moves to the next ad or to the offer wall. Rewards from both
 * networks go through awardCurrency to VideoAds, and closing the screen calls
 * VideoAds.onCloseVideoAds.
 */
package com.nordanix.plugins.aads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.nordanix.plugins.aads.amiscutils.ObjectUtils;
import com.nordanix.plugins.aads.dependencies.Dependencies;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VideoAdsActivity extends Activity {
	/**
	 * Filled by highlightStart with the colour as hex without alpha, e.g. 0xFFFF8800 becomes
	 * "<font color=#ff8800>".
	 */
	private static final String HIGHLIGHT_START = "<font color=#%x>";
	private static final String HIGHLIGHT_END = "</font>";

	/**
	 * Intent extra keys read once in onCreate.
	 */
	public static final String ARGUMENT_ADCOLONY_ENABLED = "adcolony_enabled";
	public static final String ARGUMENT_ADCOLONY_ZONES = "adcolony_zones";
	public static final String ARGUMENT_FLURRY_ENABLED = "flurry_enabled";
	public static final String ARGUMENT_FLURRY_AD_SPACE = "flurry_ad_space";
	public static final String ARGUMENT_FLURRY_REWARD_AMOUNT = "flurry_reward_amount";

	/**
	 * Static so a new instance can unregister a listener that an earlier instance left registered
	 * with AdColony.
	 */
	private static AdColonyV4VCListener staticAdColonyListener;

	private Logger log;

	private boolean adColonyEnabled;
	private List<String> adColonyZones;
	private AdColonyV4VCListener adColonyAwardListener;
	private AdColonyVideoListener adColonyVideoFinishedListener;

	private boolean flurryEnabled;
	private String flurryAdSpace;
	/**
	 * Must be zero or more; onCreate finishes the activity otherwise.
	 */
	private int flurryRewardAmount;
	/**
	 * Passed to both FlurryAds.fetchAd and FlurryAds.displayAd.
	 */
	private ViewGroup flurryViewGroup;

	private Button watchVideoButton;
	/**
	 * Null means no video is prepared; a tap then falls back to the offer wall.
	 */
	private Runnable watchVideoAction;
	/**
	 * Set after any button action so repeated taps do nothing until onResume clears it on return
	 * from the full-screen ad.
	 */
	private boolean ignoringButtons;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		log = Logger.getLogger(getClass().getName());

		setContentView(resourceID("activity_video_ads", "layout"));

		Intent intent = getIntent();
		adColonyEnabled = intent.getBooleanExtra(ARGUMENT_ADCOLONY_ENABLED, false);
		if (adColonyEnabled) {
			ArrayList<String> zones = intent.getStringArrayListExtra(ARGUMENT_ADCOLONY_ZONES);
			if (zones != null) {
				// A missing zone list leaves adColonyZones null, which makes prepareNextAdColonyAd
				// use the default zone.
				adColonyZones = new ArrayList<String>(zones);
			}
		}
		flurryEnabled = intent.getBooleanExtra(ARGUMENT_FLURRY_ENABLED, false);
		if (flurryEnabled) {
			flurryAdSpace = intent.getStringExtra(ARGUMENT_FLURRY_AD_SPACE);
			if (flurryAdSpace == null) {
				log.severe("Flurry ad space is not set");
				// Returning here skips UI and network setup, since the activity cannot offer
				// Flurry without an ad space.
				finish();
				return;
			}
			// The -1 default makes a missing extra fail the check below.
			flurryRewardAmount = intent.getIntExtra(ARGUMENT_FLURRY_REWARD_AMOUNT, -1);
			if (flurryRewardAmount < 0) {
				log.severe(String.format("Invalid reward amount %d", flurryRewardAmount));
				finish();
				return;
			}
			flurryViewGroup = new FrameLayout(this);
		}

		// Must come before prepareNextAd, which sets the watch button's text.
		initUI();

		if (adColonyEnabled) {
			initAdColony();
		}
		if (flurryEnabled) {
			initFlurry();
		}

		// May call showOfferWall and finish at once if no network has an ad.
		prepareNextAd();
	}

	@Override
	public void onDestroy() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("onDestroy()");
		}

		super.onDestroy();

		// Clearing the static reference stops the next instance from warning about a leftover
		// listener.
		if (adColonyEnabled) {
			AdColony.removeV4VCListener(adColonyAwardListener);
			adColonyAwardListener = null;
			staticAdColonyListener = null;
		}
		if (flurryEnabled) {
			FlurryAds.setAdListener(null);
		}

		VideoAds.onCloseVideoAds();
	}

	@Override
	public void onResume() {
		super.onResume();

		// AdColony is resumed and paused with the activity's lifecycle.
		AdColony.resume(this);

		ignoringButtons = false; // continue handling buttons on return from full screen ad
	}

	@Override
	public void onPause() {
		super.onPause();

		AdColony.pause();
	}

	private static Spanned prepareButtonText(String text) {
		// Parses the HTML markup, uppercases the plain text, then copies the spans back at the
		// same offsets so the highlight colour stays on the same characters.
		Spanned html = Html.fromHtml(text);
		SpannableString upperCaseString = new SpannableString(html.toString().toUpperCase(Locale.getDefault()));
		TextUtils.copySpansFrom(html, 0, html.length(), null, upperCaseString, 0);
		return upperCaseString;
	}

	private void initUI() {
		Button watchOfferWallButton = (Button) findViewById(resourceID("video_ads_button_tapjoy_offerwall", "id"));
		watchOfferWallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ignoringButtons) {
					if (log.isLoggable(Level.FINEST)) {
						log.finest("Ignore 'Offer wall' button");
					}
					return;
				}
				showOfferWall();
				ignoringButtons = true;
			}
		});
		// The resource string takes the highlight start and end tags as its first two format
		// arguments.
		Spanned buttonText = prepareButtonText(String.format(
				resourceString("video_ads_tapjoy_offer_wall"),
				highlightStart(), HIGHLIGHT_END));
		watchOfferWallButton.setText(buttonText);

		watchVideoButton = (Button) findViewById(resourceID("video_ads_button_watch_video", "id"));
		watchVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ignoringButtons) {
					if (log.isLoggable(Level.FINEST)) {
						log.finest("Ignore 'Watch video' button");
					}
					return;
				}
				// With no prepared action the tap falls back to the offer wall, which also
				// finishes the activity.
				if (watchVideoAction == null) {
					log.severe("No video to watch");
					showOfferWall();
					ignoringButtons = true;
				}
				else {
					watchVideoAction.run();
					ignoringButtons = true;
				}
			}
		});
	}

	private void initAdColony() {
		// A finished video calls prepareNextAd so the button shows the next available ad or the
		// screen moves on to the offer wall.
		adColonyVideoFinishedListener = new AdColonyVideoListener() {
			@Override
			public void onAdColonyVideoStarted() {
			}

			@Override
			public void onAdColonyVideoFinished() {
				prepareNextAd();
			}
		};

		// A non-null value means an earlier instance never reached onDestroy's cleanup; it is
		// removed so AdColony does not hold two listeners.
		if (staticAdColonyListener != null) {
			log.warning("Haven't unsubscribed from AdColony");
			AdColony.removeV4VCListener(staticAdColonyListener);
			staticAdColonyListener = null;
		}
		AdColonyV4VCListener listener = new AdColonyV4VCListener() {
			@Override
			public void onV4VCResult(boolean success, String currencyName, int amount) {
				// Only successful results award currency, and the currency name comes from
				// resources, not from AdColony's argument.
				if (success) {
					awardCurrency("adcolony", resourceString("video_ads_currency_name"), amount);
				}
			}
		};
		AdColony.addV4VCListener(listener);
		adColonyAwardListener = listener;
		staticAdColonyListener = listener;
	}

	private void initFlurry() {
	}

	private void prepareNextAd() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("prepareNextAd()");
		}
		// Cleared first so an action from an earlier ad can never run again.
		watchVideoAction = null;
		boolean isLoaded = false;
		if (adColonyEnabled) {
			isLoaded = prepareNextAdColonyAd();
		}
		// Flurry is tried only when AdColony found nothing, and is skipped once disableFlurry has
		// run.
		if ( ! isLoaded && flurryEnabled) {
			isLoaded = prepareNextFlurryAd();
		}
		if ( ! isLoaded) {
			if (log.isLoggable(Level.FINEST)) {
				log.finest("No more video ads - start offer wall");
			}
			showOfferWall();
			return;
		}
	}

	private boolean prepareNextAdColonyAd() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("prepareNextAdColonyAd()");
		}

		AdColonyVideoAd videoAd = null;
		// Zones are checked in list order and the first watchable one wins.
		if (adColonyZones != null) { // use given list of zones
			for (String zone : adColonyZones) {
				if (log.isLoggable(Level.FINEST)) {
					log.finest(String.format("Check AdColony zone %s", zone));
				}

				AdColonyVideoAd ad = new AdColonyVideoAd(zone);
				if (canWatchVideoAd(ad)) {
					if (log.isLoggable(Level.FINEST)) {
						log.finest(String.format("Use AdColony zone %s", zone));
					}

					videoAd = ad;

					break;
				}
			}
		}
		else { // no zones list --- use default zone
			if (log.isLoggable(Level.FINEST)) {
				log.finest("Check default AdColony zone");
			}

			AdColonyVideoAd ad = new AdColonyVideoAd();
			if (canWatchVideoAd(ad)) {
				if (log.isLoggable(Level.FINEST)) {
					log.finest("Use default AdColony zone");
				}

				videoAd = ad;
			}
		}

		if (videoAd == null) { // no watchable ads
			return false;
		}

		final AdColonyVideoAd finalAd = videoAd;

		// The amount fills the third format argument of the button text.
		int awardAmount = finalAd.getV4VCAmount();
		String coloredButtonText = String.format(
				resourceString("video_ads_watch_video_ad_for_award"),
				highlightStart(), HIGHLIGHT_END, awardAmount);
		final Spanned buttonText = prepareButtonText(coloredButtonText);
		watchVideoButton.setText(buttonText);

		watchVideoAction = new Runnable() {
			@Override
			public void run() {
				// Availability is checked again at tap time; if the reward is no longer available
				// the plain video is shown instead.
				if (finalAd.getV4VCAvailable()) {
					finalAd.showV4VC(adColonyVideoFinishedListener);
				}
				else {
					finalAd.show(adColonyVideoFinishedListener);
				}
			}
		};
		return true;
	}

	private boolean prepareNextFlurryAd() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("prepareNextFlurryAd()");
		}

		// Returns true before any ad is fetched; a fetch or render failure later arrives through
		// FlurryAdHandler.onFailed, which disables Flurry and prepares again.
		String coloredButtonText = String.format(
				resourceString("video_ads_watch_video_ad_for_award"),
				highlightStart(), HIGHLIGHT_END, flurryRewardAmount);
		final Spanned buttonText = prepareButtonText(coloredButtonText);
		watchVideoButton.setText(buttonText);

		FlurryAdHandler flurryAdHandler = new FlurryAdHandler();
		// Replaces any earlier listener so only the newest handler gets callbacks.
		FlurryAds.setAdListener(flurryAdHandler);
		FlurryAds.fetchAd(
				this,
				flurryAdSpace,
				flurryViewGroup,
				FlurryAdSize.FULLSCREEN);
		watchVideoAction = flurryAdHandler;
		return true;
	}

	/**
	 * Watchable only if the reward is available and plays remain, e.g. cap 5 with 4 plays is true,
	 * with 5 plays is false.
	 */
	private boolean canWatchVideoAd(AdColonyVideoAd ad) {
		int playsTotal = ad.getV4VCPlayCap();
		int playsDone = ad.getV4VCPlays();
		boolean isAvailable = ad.getV4VCAvailable();
		return isAvailable && (playsDone < playsTotal);
	}

	private void showOfferWall() {
		// The activity finishes right after opening the offer wall.
		Dependencies.tapjoy().showOfferWall();
		finish();
	}

	/**
	 * The message is logged for every amount, but the toast and VideoAds.onAwardCurrency run only
	 * for amounts of zero or more.
	 */
	private void awardCurrency(String network, String currencyName, final int amount) {
		final String message = String.format(
				resourceString("video_ads_award_received"),
				amount);
		log.info(message);

		if (amount < 0) {
			return;
		}

		Toast.makeText(VideoAdsActivity.this, message, Toast.LENGTH_LONG).show();
		VideoAds.onAwardCurrency(network, currencyName, amount);
	}

	private void disableFlurry() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("disableFlurry()");
		}
		flurryEnabled = false;
	}

	/**
	 * Looks resources up by name in the app's own package; getIdentifier returns 0 when no such
	 * resource exists.
	 */
	private int resourceID(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	private String resourceString(String name) {
		return getResources().getString(resourceID(name, "string"));
	}

	private String highlightStart() {
		int colorID = resourceID("video_ads_font_highlighted", "color");
		@SuppressWarnings("deprecation") int color = getResources().getColor(colorID);
		// Drops the alpha byte so the font tag gets a six-digit RGB value.
		color = color & 0xFFFFFF;
		return String.format(HIGHLIGHT_START, color);
	}

	/**
	 * Both Flurry listener and the watch button's action: the ad is displayed only once it has
	 * been fetched and the user has tapped, in either order, and never after a failure.
	 */
	private class FlurryAdHandler implements Runnable, FlurryAdListener {
		private boolean fetched;
		private boolean toShow;
		private boolean failed;
		private String adSpace;

		// region FlurryAdListener

		@Override
		public void onAdClicked(String adSpace) {
		}

		@Override
		public void onAdClosed(String adSpace) {
			prepareNextAd();
		}

		@Override
		public void onAdOpened(String adSpace) {
		}

		@Override
		public void onApplicationExit(String adSpace) {
		}

		@Override
		public void onRenderFailed(String adSpace) {
			String message = String.format(
					"FlurryAdListener.onRenderFailed(space=%s)",
					ObjectUtils.repr(adSpace));
			log.severe(message);

			onFailed();
		}

		@Override
		public void onVideoCompleted(String adSpace) {
			// Awards the configured reward amount, not a value from Flurry.
			awardCurrency("flurry", resourceString("video_ads_currency_name"), flurryRewardAmount);
		}

		@Override
		public boolean shouldDisplayAd(String adSpace, FlurryAdType type) {
			return false;
		}

		@Override
		public void spaceDidFailToReceiveAd(String adSpace) {
			String message = String.format(
					"FlurryAdListener.spaceDidFailToReceiveAd(space=%s)",
					ObjectUtils.repr(adSpace));
			log.severe(message);

			onFailed();
		}

		@Override
		public void spaceDidReceiveAd(String adSpace) {
			fetched = true;
			// Kept so run() can pass the space to displayAd; before this it is null, but
			// tryLaunchVideo will not display while fetched is false.
			this.adSpace = adSpace;
			tryLaunchVideo(adSpace);
		}

		// endregion

		// region Runnable

		@Override
		public void run() {
			toShow = true;
			tryLaunchVideo(adSpace);
		}

		// endregion

		private void onFailed() {
			// Disabling Flurry before preparing again makes the outer prepareNextAd skip Flurry
			// and fall to the offer wall if AdColony has nothing.
			failed = true;
			disableFlurry();
			prepareNextAd();
		}

		private void prepareNextAd() {
			// Detaches this handler before the outer prepareNextAd, which may register a new one.
			FlurryAds.setAdListener(null);
			VideoAdsActivity.this.prepareNextAd();
		}

		// shows the ad only once it is both fetched and requested by the user
		private void tryLaunchVideo(String adSpace) {
			if ( ! failed && fetched && toShow) {
				FlurryAds.displayAd(VideoAdsActivity.this, adSpace, flurryViewGroup);
			}
		}
	}
}
