/*
 * Stand-in for China Mobile's game billing SDK (a billing service, not rebuilt here). Billing
 * answers unpaid (BILLING_FAILURE) unless a test's own answerNextBilling call set the next answer;
 * a paid one-time (not repeated) index stays activated in the app's preferences. Music is on unless
 * a test's own setMusicEnabled call turns it off.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class GameInterface {
	public static final String TAG = "GameInterface";
	public static final int BILLING_SUCCESS = 1;
	public static final int BILLING_FAILURE = 2;
	public static final int BILLING_CANCELLED = 3;

	private static SharedPreferences activated;
	private static int nextAnswer = BILLING_FAILURE;
	private static boolean musicEnabled = true;

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	/** For tests: the answer of the next billing only. */
	public static void answerNextBilling(int resultCode) {
		nextAnswer = resultCode;
	}

	/** For tests: the SDK's own music setting. */
	public static void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
	}

	public static void initializeApp(Activity activity) {
		activated = activity.getSharedPreferences("cmgame_billing", Context.MODE_PRIVATE);
	}

	public static boolean getActivateFlag(String billingIndex) {
		return activated.getBoolean(billingIndex, false);
	}

	public static void doBilling(Context context, boolean showUi, boolean repeated, String billingIndex, IPayCallback callback) {
		int answer = nextAnswer;
		nextAnswer = BILLING_FAILURE;
		if (answer == BILLING_SUCCESS && !repeated) {
			activated.edit().putBoolean(billingIndex, true).apply();
		}
		callback.onResult(answer, billingIndex, null);
	}

	public static boolean isMusicEnabled() {
		return musicEnabled;
	}

	public static void viewMoreGames(Context context) {
		Log.i(TAG, "viewMoreGames");
	}

	public static void exit(Context context, final GameExitCallback callback) {
		new AlertDialog.Builder(context).setMessage("Exit?")
				.setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onConfirmExit())
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onCancelExit())
				.show();
	}
}
