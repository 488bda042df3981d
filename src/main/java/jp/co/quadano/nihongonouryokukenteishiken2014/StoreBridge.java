/*
 * Passes store and review requests from JavaScript to the activity. Each method posts its work to
 * the activity's UI handler and returns at once, so the billing calls run on the main thread
 * rather than the JavaScript bridge thread. Results go back to the page through the activity,
 * keyed by the callbackId the page supplied. activity must be set before any call.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;

public class StoreBridge {
	public MainActivity activity;
	
	@JavascriptInterface
	public void canAppPurchase(final String callbackId) {
		(this.activity.getUiHandler()).post(new Runnable() {
			public void run() {
				StoreBridge.this.activity.checkBillingSupport(callbackId);
			}
		});
	}
	
	@JavascriptInterface
	public void getProducts(final String[] skuList, final String callbackId) {
		Handler handler = this.activity.getUiHandler();
		// Copies the SKUs into a list the posted runnable owns. A null array throws here, on the
		// bridge thread, before anything is posted.
		final ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(skuList));
		handler.post(new Runnable() {
			public void run() {
				StoreBridge.this.activity.sendSkuDetails(arrayList, callbackId);
			}
		});
	}
	
	@JavascriptInterface
	public void getPurchases(final String callbackId) {
		(this.activity.getUiHandler()).post(new Runnable() {
			public void run() {
				StoreBridge.this.activity.restorePurchases(callbackId);
			}
		});
	}
	
	@JavascriptInterface
	public void payment(final String sku, final String callbackId) {
		(this.activity.getUiHandler()).post(new Runnable() {
			public void run() {
				StoreBridge.this.activity.buyProduct(sku, 1001, callbackId);
			}
		});
	}
	
	@JavascriptInterface
	public void showReview() {
		(this.activity.getUiHandler()).post(new Runnable() {
			public void run() {
				StoreBridge.this.activity.openPlayStore();
			}
		});
	}
}
