package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public class SandboxedPurchaseActivity extends Activity {
	public static final String SKU_EXTRA = "sku";
	public static final String DEVELOPER_PAYLOAD_EXTRA = "payload";
	public static final String TYPE_EXTRA = "type";
	public static final String TOKEN_EXTRA = "token";
	public static final String DATA_EXTRA = "data";
	public static final String SIGNATURE_EXTRA = "signature";
	public static final String MESSAGE_EXTRA = "message";
	public static final int REQUEST_CODE_PURCHASE = 2345;
	/**
	 * Result codes read by AInAppPurchase.onActivityResult: 0 for success, and 1 and 2 for cancel
	 * and error.
	 */
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_CANCEL = RESULT_FIRST_USER;
	public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;

	/**
	 * Built in onCreate and filled further by whichever button finishes the activity, so the
	 * caller always gets sku, type and payload back.
	 */
	private Intent resIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		String packageName = getPackageName();
		Intent intent = getIntent();
		final String sku = intent.getStringExtra(SKU_EXTRA);
		final String payload = intent.getStringExtra(DEVELOPER_PAYLOAD_EXTRA);
		final int type = intent.getIntExtra(TYPE_EXTRA, 0);

		resIntent = new Intent();
		resIntent.putExtra(SKU_EXTRA, sku);
		resIntent.putExtra(TYPE_EXTRA, type);
		resIntent.putExtra(DEVELOPER_PAYLOAD_EXTRA, payload);

		// getIdentifier looks resources up by name because they belong to the host app's package
		// rather than to a compiled R class.
		setContentView(res.getIdentifier("sandboxed_purchase", "layout", packageName));
		((TextView) findViewById(res.getIdentifier("sandbox_purchase_sku_text", "id", packageName)))
				.setText(String.format("SKU: %s", sku));
		((TextView) findViewById(res.getIdentifier("sandbox_purchase_payload_text", "id", packageName)))
				.setText(String.format("Payload: %s", payload));

		Button b;
		b = (Button) findViewById(res.getIdentifier("sandbox_purchase_buy_button", "id", packageName));
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only productId and developerPayload come from the request, quoted by
				// JSONObject.quote so quotes in them stay valid JSON; every other field is a fixed
				// sample value.
				String purchaseData = String.format("{ \"orderId\": \"123456789.987654321\", \"packageName\": \"com.nordanix.test\", \"productId\": %s, \"purchaseTime\": 1352756432000, \"purchaseState\": 0, \"developerPayload\": %s, \"purchaseToken\": \"sandbox.12345-67890-ABCDE\" }",
						JSONObject.quote(sku), JSONObject.quote(payload));
				// The token is empty and the signature is a fixed string; these are passed to
				// onReceiptPending as they are.
				success("", purchaseData, "signature");
			}
		});

		b = (Button) findViewById(res.getIdentifier("sandbox_purchase_cancel_button", "id", packageName));
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		b = (Button) findViewById(res.getIdentifier("sandbox_purchase_error_button", "id", packageName));
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				error("");
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back is treated exactly like the cancel button.
		cancel();
	}

	private void success(String token, String purchaseData, String signature) {
		resIntent.putExtra(TOKEN_EXTRA, token);
		resIntent.putExtra(DATA_EXTRA, purchaseData);
		resIntent.putExtra(SIGNATURE_EXTRA, signature);
		setResultAndClose(RESULT_SUCCESS);
	}

	private void error(String message) {
		resIntent.putExtra(MESSAGE_EXTRA, message);
		setResultAndClose(RESULT_ERROR);
	}

	private void cancel() {
		setResultAndClose(RESULT_CANCEL);
	}

	/**
	 * The result must be set before finish so the caller receives it.
	 */
	private void setResultAndClose(int response) {
		setResult(response, resIntent);
		finish();
	}
}
