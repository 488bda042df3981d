// Stand-in for Google Play's in-app billing service (v3), which is not rebuilt here. It answers the four
// calls the app makes from a catalog that its creator fills and the skus it owns (none unless a test's own
// call adds one). It answers unpaid: it signs with a key of its own, never the app's, and its purchase
// screen always comes back canceled.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends a.a.a.a.a_2.a_3 {
	private final Context context;
	private final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
	private final Set<String> owned = new LinkedHashSet<String>();
	private KeyPair key;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	/** Puts a product on sale, priced in yen. */
	public void sell(String sku, String title, int yen, String description) throws JSONException {
		catalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", "¥" + yen)
				.put("price_amount_micros", yen * 1000000L).put("price_currency_code", "JPY")
				.put("title", title).put("description", description));
	}

	/** Marks a sku as owned; only a test's own call does this. */
	public void own(String sku) {
		owned.add(sku);
	}

	@Override
	public int a(int apiVersion, String packageName, String type) throws RemoteException {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalog.containsKey(sku)) {
				details.add(catalog.get(sku).toString());
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
		// Lists every owned sku in one answer and ignores type and continuationToken, unlike Play,
		// which returns only purchases of the given type and pages long lists with a continuation
		// token.
		ArrayList<String> items = new ArrayList<String>(owned);
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		try {
			if (key == null) {
				key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			}
			for (String sku : items) {
				// purchaseTime is taken at each call, so every listing gives new data and a new
				// signature for the same purchase, whereas Play reports when the item was bought.
				String purchase = new JSONObject().put("productId", sku).put("packageName", packageName)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("purchaseToken", packageName + "." + sku).toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(key.getPrivate());
				signer.update(purchase.getBytes("UTF-8"));
				data.add(purchase);
				signatures.add(Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (owned.contains(sku)) {
			answer.putInt("RESPONSE_CODE", 7);
		} else if (!catalog.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 4);
		} else {
			Intent screen = new Intent(context, PurchaseScreen.class).putExtra("sku", sku);
			answer.putInt("RESPONSE_CODE", 0);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	/** The purchase screen: nothing is paid here, so it always comes back canceled. */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
