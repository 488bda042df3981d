/*
 * Hosts a full-screen WebView that runs the bundled HTML pages and connects them to native audio
 * playback and Play in-app billing. onCreate starts an asynchronous bind to the billing service,
 * whose interface arrives later in billingConnection, and exposes AudioPlayer and StoreBridge
 * objects, each holding a reference back to this activity, to page scripts. The public billing
 * methods answer the page by loading a javascript: URL that calls
 * window.onMessageReceive(callbackId, isError, payload), with isError true on failure. A purchase
 * spans two calls: buyProduct stores pendingRequestCode and pendingCallbackId, and
 * onActivityResult reads them when the purchase screen returns.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.quadano.minnnanonihongosyokyuu2choukakutasuku25.R;
import jp.co.quadano.nihongonouryokukenteishiken2014.billing.Purchase;
import jp.co.quadano.nihongonouryokukenteishiken2014.billing.SignatureVerifier;
import jp.co.quadano.nihongonouryokukenteishiken2014.billing.SkuDetails;

import org.json.JSONException;

public class MainActivity extends Activity {

	private WebView webView;
	private AudioPlayer mediaPlayerBridge;
	private StoreBridge billingBridge;
	private Handler uiHandler = new Handler();
	/**
	 * Stays null until billingConnection's onServiceConnected runs after the asynchronous bind in
	 * onCreate, and again after a disconnect; the billing methods below dereference it without a
	 * null check, so they need the connection to be up.
	 */
	a.a.a.a.a_2 billingService;
	/**
	 * Shared between buyProduct and onActivityResult: buyProduct records the request code and page
	 * callback id just before starting a purchase, and onActivityResult drops results whose
	 * request code differs and reports to the stored callback id.
	 */
	int pendingRequestCode;
	private String pendingCallbackId;


	/**
	 * Key text handed to SignatureVerifier.verifyPurchase together with each purchase's data and
	 * signature; only purchases that pass are reported to the page as bought or restored.
	 */
	private String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq5c8ZD+PkaDvRYm/saNrLxngxvZNG5/kTF/HPRPuF3KAN5/4wBi+c4d0SQDJ1dw7Vtq7lHEP/BHnX8JUDPx6XyJKHvNa7cdb9fu6R6q4vRmQmAJll0AWyy953AZSFQmLxr5mY9Ob2wnf1HNjtQ7FQHIGLmM6zatl5yOdKJkIK5TnvEFY+ycErZUK8uKzbBoIz6bExt/fuffEKwTOfvuWWEmbmFHQocAFyMJeVV7MqaZrxqKNvRy2nnFDcrRYB0BLKh+90aQYUYmLjtjiabI+xkO48UqIXsiDbCqedjLZEt94ouYCu8QSbbCqdYGd7ea8TaFAkfhBEmR1XBUZsK941QIDAQAB";

	/**
	 * Returns the builder unshown so the caller decides when to call show(); the OK button has no
	 * listener and only closes the dialog.
	 */
	private AlertDialog.Builder buildMessageDialog(String title,
			String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		return builder;
	}

	/**
	 * Sends the SKU list under ITEM_ID_LIST through billingService and returns the DETAILS_LIST
	 * strings, one JSON text per product that SkuDetails parses; Bundle.getStringArrayList gives
	 * null when that key is absent.
	 */
	private ArrayList<String> querySkuDetails(ArrayList<String> skuList)
					throws RemoteException {

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = this.billingService.a(3,
				this.getPackageName(), "inapp", querySkus);

		ArrayList<String> resultList = skuDetails.getStringArrayList("DETAILS_LIST");
		
		return resultList;
	}

	/**
	 * True only when an active network exists and is connected; with no active network
	 * getActiveNetworkInfo returns null and the result is false. Every billing entry point except
	 * checkBillingSupport checks this first and shows buildNetworkErrorDialog instead of calling
	 * the service.
	 */
	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			return info.isConnected();
		}
		return false;
	}

	private AlertDialog.Builder buildPurchaseSuccessDialog() {
		AlertDialog.Builder purchaseWasSuccessfulDilog = new AlertDialog.Builder(this);
		purchaseWasSuccessfulDilog.setTitle("コンテンツの購入");
		purchaseWasSuccessfulDilog.setMessage("完了しました。");
		purchaseWasSuccessfulDilog.setPositiveButton("OK", null);
		return purchaseWasSuccessfulDilog;
	}

	private AlertDialog.Builder buildNetworkErrorDialog() {
		AlertDialog.Builder networkNotConnectedErrorDilog = new AlertDialog.Builder(this);
		networkNotConnectedErrorDilog.setTitle("ネットワーク");
		networkNotConnectedErrorDilog.setMessage("接続が切れています\r\n接続を確認してください");
		networkNotConnectedErrorDilog.setPositiveButton("OK", null);
		return networkNotConnectedErrorDilog;
	}

	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the inflated layout picks up the theme.
		this.setTheme(R.style.AppTheme);
		setContentView(R.layout.activity_main);

		// Binding is asynchronous: billingService stays null until onServiceConnected, so billing
		// calls made by the page before then have no service to use.
		Intent serviceIntent = new Intent(
		"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		this.bindService(serviceIntent, billingConnection,
		Context.BIND_AUTO_CREATE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().hide();

		webView = findViewById(R.id.webView);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// JavaScript must be on for pages to reach the _androidMediaPlayer and _billing bridges
		// added below and to run the javascript: URLs this class loads; database and DOM storage
		// let the pages keep data inside the WebView.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url,
					String message, final JsResult result) {
				result.confirm();
				return false;
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(
					WebView view, String url) {
				Pattern pattern = Pattern.compile("^http://");
				Matcher matcher = pattern.matcher(url);
				if (matcher.find()) {
					Uri uri = Uri.parse(url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					MainActivity.this.startActivity(i);
					view.loadUrl("file:///android_asset/www/player.html");
					return null;
				}

				// On API 14-15, "page.html?key=value" is loaded as "pagevalue.html"
				int apiLevel = Build.VERSION.SDK_INT;
				if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= apiLevel && apiLevel <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					int index = url.indexOf('?');

					if (index > 0) {
						String param = url.substring(index + 1,
								url.length());

						String[] query = param.split("=");
						
						String baseUrl = url.substring(0, index);
						StringBuilder sb = new StringBuilder();
						
						Pattern p1 = Pattern.compile("(.+)\\.html");
						Matcher m1 = p1.matcher(baseUrl);

						String isFile = ".html";
						if(m1.find()){
							
							sb.append(m1.group(1));
							sb.append(query[1]);
							baseUrl = isFile;
						}
						
						view.loadUrl(sb.append(baseUrl).toString());
					}
				}
				return null;
			}
		});

		// Each bridge gets a back-reference to this activity and is exposed to page scripts under
		// the given global name; both are added before top.html loads, since an interface added
		// with addJavascriptInterface only appears to pages loaded afterwards.
		this.mediaPlayerBridge = new AudioPlayer();
		this.mediaPlayerBridge.activity = this;
		this.webView.addJavascriptInterface(mediaPlayerBridge, "_androidMediaPlayer");
		
		this.billingBridge = new StoreBridge();
		this.billingBridge.activity = this;
		this.webView.addJavascriptInterface(billingBridge, "_billing");

		webView.setWebViewClient(new ExternalLinkWebViewClient());
		webView.loadUrl("file:///android_asset/www/top.html");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.webView.stopLoading();
		this.webView.setWebChromeClient(null);
    this.webView.setWebViewClient(null);
    this.webView.destroy();
    // The unbind is guarded by billingService, which is non-null only while the connection is up.
    if (this.billingService != null) {
		unbindService(billingConnection);
    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action; any other item gets the default handling.
		if (id == R.id.action_settings) {

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// isPlaying is read before stop() so it still reflects playback; only when audio was
		// running does the page's next button get clicked through clickNextButton.
		boolean wasPlaying = this.mediaPlayerBridge.isPlaying();
		this.mediaPlayerBridge.stop();
		if (wasPlaying) {
			this.clickNextButton();
		}
	}

	/**
	 * Any URL outside the bundled asset folder is handed to an external app through ACTION_VIEW,
	 * and returning true keeps the WebView on its current page; asset URLs return false and load
	 * in place.
	 */
	private class ExternalLinkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith("file:///android_asset/")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(url));
				MainActivity.this.startActivity(intent);
				return true;
			}
			return false;
		}
	}

	/**
	 * Reads RESPONSE_CODE from a billing reply: a missing key counts as 0, an Integer is returned
	 * as is, a Long is cast to int (keeping its low 32 bits), and any other type throws.
	 * buyProduct uses it on the purchase reply.
	 */
	public int getResponseCode(Bundle bundle) {
		Object responseCode = bundle.get("RESPONSE_CODE");
		if (responseCode == null) {
			return 0;
		} else if (responseCode instanceof Integer) {
			return ((Integer) responseCode).intValue();
		} else if (responseCode instanceof Long) {
			return (int) ((Long) responseCode).longValue();
		} else {
			throw new RuntimeException(
					"Unexpected type for bundle response code: "
							+ responseCode.getClass().getName());
		}
	}

	/**
	 * Created at construction with no Looper argument, so it posts to the thread that built the
	 * activity, which for an Activity is the main thread.
	 */
	protected Handler getUiHandler() {
		return this.uiHandler;
	}

	/**
	 * Stores the interface obtained from the binder on connect and clears it on disconnect;
	 * onDestroy uses the resulting null check to decide whether to unbind.
	 */
	ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = a.a.a.a.a_2.a_3.a(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	};

	/**
	 * Runs jQuery inside the loaded page to click the element with id next, so it relies on the
	 * current page defining $ and such an element.
	 */
	public void clickNextButton() {
		String jsCode;

		jsCode = "javascript:$('#next').trigger('click');";

		this.webView.loadUrl(jsCode);
	}

	public void restorePurchases(final String callbackId) {
		String errorMessage = null;

		if (!isNetworkAvailable(this)) {
			AlertDialog.Builder networkNotConnectedErrorDilog = this
					.buildNetworkErrorDialog();
			networkNotConnectedErrorDilog.show();
			return;
		}

		ArrayList<String> skuList = new ArrayList<String> ();
		ArrayList<String> purchasedSkuList = new ArrayList<String>();
		ArrayList<String> productList = new ArrayList<String> ();

		Bundle ownedItems = null;

		try {
			ownedItems = this.billingService.a(3, this.getPackageName(), "inapp", (String) null);
			// Bundle.getInt yields 0 when the key is missing, so a reply without RESPONSE_CODE
			// counts as success; any non-zero code sends an error to the page, shows a dialog and
			// stops.
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response != 0) {
				String jsCode = "javascript:window.onMessageReceive('"
						+ callbackId + "', true, 'リストの取得に失敗しました')";
				this.webView.loadUrl(jsCode);
				AlertDialog.Builder dialog = this.buildMessageDialog("",
						"リストの取得に失敗しました");
				dialog.show();
				return;
			}
			// The three lists are read in parallel by index in the loop below, so the signature
			// and SKU lists must be at least as long as the purchase-data list.
			ArrayList<String> ownedSkus = ownedItems
					.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems
					.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems
					.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				String sku = ownedSkus.get(i);
				SignatureVerifier.verifyPurchase(
						this.publicKey, purchaseData, signature);
				// Only entries whose data and signature verify against publicKey are kept; despite
				// its name, purchasedSkuList holds the raw purchase-data JSON, and product ids are
				// pulled out of it afterwards.
				if (SignatureVerifier.verifyPurchase(this.publicKey,
						purchaseData, signature)) {
					purchasedSkuList.add(purchaseData);
				}
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			String jsCode = "javascript:window.onMessageReceive('"
					+ callbackId + "', true, 'リストの取得に失敗しました')";
			this.webView.loadUrl(jsCode);
			errorMessage = "リストの取得に失敗しました";
			AlertDialog.Builder dialog = this.buildMessageDialog("",
					errorMessage);
			dialog.show();
			return;
		}

		// Builds an array of quoted product ids: two verified purchases with ids p1 and p2 give
		// ["p1","p2"], and an entry Purchase cannot parse still adds an empty pair of quotes.
		// Unlike sendSkuDetails, this array reaches the page wrapped in single quotes, as a
		// string.
		StringBuilder jsonProduct = new StringBuilder();
		jsonProduct.append("[");
		for (int i = 0; i < purchasedSkuList.size(); i++) {
			String purchaseData = purchasedSkuList.get(i);
			jsonProduct.append("\"");
			try {
				Purchase purchase = new Purchase("inapp", purchaseData, "");
				jsonProduct.append(purchase.getProductId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonProduct.append("\"");
			if (i < purchasedSkuList.size() - 1) {
				jsonProduct.append(",");
			}
		}
		jsonProduct.append("]");

		String jsCode = "javascript:window.onMessageReceive('"
				+ callbackId + "', false, '" + jsonProduct.toString()
				+ "')";
		this.webView.loadUrl(jsCode);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("課金情報の復元");
		dialog.setMessage("購入済みのコンテンツを復元しました。");
		dialog.setPositiveButton("OK", null);
		dialog.show();
	}

	public void buyProduct(final String sku, final int requestCode,
			final String callbackId) {
		String errorMessage = null;
		
		if (!isNetworkAvailable(this)) {
			final AlertDialog.Builder networkNotConnectedErrorDilog = this
					.buildNetworkErrorDialog();
			networkNotConnectedErrorDilog.show();
			return;
		}

		final ArrayList<String> skuList = new ArrayList<String> ();
		ArrayList<String> responseList = new ArrayList<String> ();

		// Details are fetched for this one SKU, and only the first returned entry feeds the
		// confirmation text; an empty reply makes get(0) throw IndexOutOfBoundsException.
		skuList.add(sku);

		final AlertDialog.Builder inAppPurchaseDialog;
		SkuDetails item;
		try {
			responseList = this.querySkuDetails(skuList);
			item = new SkuDetails(
					"inapp", responseList.get(0));

		} catch (RemoteException e) {
			e.printStackTrace();
			String jsCode = "javascript:window.onMessageReceive('"
					+ callbackId + "', true, 'リストの取得に失敗しました')";
			this.webView.loadUrl(jsCode);
			errorMessage = "リストの取得に失敗しました";
			AlertDialog.Builder dialog = this.buildMessageDialog("",
					errorMessage);
			dialog.show();
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			String jsCode = "javascript:window.onMessageReceive('"
					+ callbackId + "', true, 'リストの取得に失敗しました')";
			this.webView.loadUrl(jsCode);
			errorMessage = "リストの取得に失敗しました";
			AlertDialog.Builder dialog = this.buildMessageDialog("",
					errorMessage);
			dialog.show();
			return;
		}

		inAppPurchaseDialog = new AlertDialog.Builder(this);

		inAppPurchaseDialog.setTitle("コンテンツの購入");
		inAppPurchaseDialog.setMessage(item.getTitle()+"を" + item.getPrice() + "購入しますか");
		inAppPurchaseDialog.setPositiveButton("購入する",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PendingIntent buyIntent;

						Bundle buyIntentBundle;
						try {
							// The pending fields are set before the service call because both the
							// early failure path and the later purchase result go through
							// onActivityResult, which matches pendingRequestCode and answers
							// pendingCallbackId.
							pendingRequestCode = requestCode;
							pendingCallbackId = callbackId;
							buyIntentBundle = billingService
									.a(3,
											getPackageName(), sku, "inapp",
											"you need write this developerPayload");

							// A non-zero code skips the purchase screen and goes to
							// onActivityResult as the result code. For example, 7 lands in its
							// already-owned branch; any other code, even -1, ends in the failure
							// branch, because an empty Intent has no purchase extras to verify.
							int response = getResponseCode(buyIntentBundle);
							if (response != 0) {
								onActivityResult(requestCode, response,
										new Intent());
								return;
							}

							buyIntent = buyIntentBundle
									.getParcelable("BUY_INTENT");
							// The purchase screen reports back through onActivityResult with this
							// requestCode; the three zeros are the flag mask, flag values and
							// extra flags for the fill-in Intent.
							startIntentSenderForResult(buyIntent
									.getIntentSender(), requestCode,
									new Intent(), Integer.valueOf(0),
									Integer.valueOf(0), Integer.valueOf(0));
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						}
					}
				});
		inAppPurchaseDialog.setNegativeButton("キャンセル", null);
		inAppPurchaseDialog.show();
	}

	public void sendSkuDetails(ArrayList<String> skuList, final String callbackId) {
		String errorMessage = null;
		
		if (!isNetworkAvailable(this)) {
			AlertDialog.Builder networkNotConnectedErrorDilog = this.buildNetworkErrorDialog();
			networkNotConnectedErrorDilog.show();
			return;
		}

		ArrayList<String> productDetailsList;
		
		try {
			productDetailsList = this.querySkuDetails(skuList);
		} catch (RemoteException e) {
			e.printStackTrace();
			String jsCode = "javascript:window.onMessageReceive('"
					+ callbackId + "', true, 'リストの取得に失敗しました')";
			this.webView.loadUrl(jsCode);
			errorMessage = "リストの取得に失敗しました";
			AlertDialog.Builder dialog = this.buildMessageDialog("",
					errorMessage);
			dialog.show();
			return;
		}


		// Builds a JavaScript array literal of objects with unquoted keys, e.g. [{productId:
		// "x",name: "T",price: "P",description: "D"}]. It is spliced into the call without quotes,
		// so the page receives objects rather than a string; an entry SkuDetails fails to parse is
		// logged and its object left out.
		StringBuilder jsonProducts = new StringBuilder();
		jsonProducts.append("[");
		for (int i = 0; i < productDetailsList.size(); i++) {
			try {
				SkuDetails details = new SkuDetails("inapp",
						productDetailsList.get(i));
				jsonProducts.append("{");
				jsonProducts.append("productId: \"");
				jsonProducts.append(details.getProductId());
				jsonProducts.append("\",");
				jsonProducts.append("name: \"");
				jsonProducts.append(details.getTitle());
				jsonProducts.append("\",");
				jsonProducts.append("price: \"");
				jsonProducts.append(details.getPrice());
				jsonProducts.append("\",");
				jsonProducts.append("description: \"");
				jsonProducts.append(details.getDescription());
				jsonProducts.append("\"");
				jsonProducts.append("}");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (i < productDetailsList.size() - 1) {
				jsonProducts.append(",");
			}
		}
		jsonProducts.append("]");

		String jsCode = "javascript:window.onMessageReceive('" + callbackId
				+ "', false, " + jsonProducts.toString() + ")";
		this.webView.loadUrl(jsCode);
	}


	public void checkBillingSupport(String callbackId) {
		String jsCode;

		// Answers with isError false and true only when the service returns 0, otherwise false; a
		// RemoteException answers isError true with false. Unlike the other billing methods, no
		// network check comes first.
		try {
			int response = this.billingService.a(3,
					this.getPackageName(), "inapp");
			if (response != 0) {
				jsCode = "javascript:window.onMessageReceive('" + callbackId
						+ "', false, false)";
			} else {
				jsCode = "javascript:window.onMessageReceive('" + callbackId
						+ "', false, true)";
			}
			this.webView.loadUrl(jsCode);
		} catch (RemoteException e) {
			e.printStackTrace();
			jsCode = "javascript:window.onMessageReceive('" + callbackId
					+ "', true, false)";
			this.webView.loadUrl(jsCode);
		}
	}
	/**
	 * The store page id comes from getPackageName, so it follows the package the app is installed
	 * as.
	 */
	public void openPlayStore() {
		Intent storeIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id="
						+ this.getPackageName()));
		this.startActivity(storeIntent);
	}

	/**
	 * Needs both INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE on the result Intent; a null Intent
	 * or a missing extra gives false without calling the verifier.
	 */
	private boolean isVerifiedPurchase(Intent data) {
		if (data == null) {
			return false;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (purchaseData == null || signature == null) {
			return false;
		}
		return SignatureVerifier.verifyPurchase(this.publicKey, purchaseData,
				signature);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code most recently stored by buyProduct is handled; any other result is
		// dropped without telling the page.
		if (requestCode != this.pendingRequestCode) {
			return;
		}

		AlertDialog.Builder dialog;
		// Success needs both RESULT_OK (-1) and a verified signature, so a RESULT_OK with missing
		// or unverifiable data falls through to the failure branch. Success reports isError false
		// with an empty payload to pendingCallbackId.
		if (resultCode == Activity.RESULT_OK && isVerifiedPurchase(data)) {
			String jsCode;

			jsCode = "javascript:window.onMessageReceive('"
					+ this.pendingCallbackId + "', false, '')";
			this.webView.loadUrl(jsCode);
			dialog = buildPurchaseSuccessDialog();
		} else if (resultCode == 7) {
			// The item is already owned: offer to hand it out again
			dialog = new AlertDialog.Builder(this);
			dialog.setTitle("コンテンツの購入");
			dialog.setMessage("このアイテムは購入済みです。\r\n無料で再入手しますか？");
			// The page is told of success only if the user presses OK; cancel just closes the
			// dialog and the page gets no callback.
			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							String jsCode;

							jsCode = "javascript:window.onMessageReceive('"
									+ pendingCallbackId + "', false, '')";
							webView.loadUrl(jsCode);
							buildPurchaseSuccessDialog().show();
						}
					});
			dialog.setNegativeButton("キャンセル", null);

		} else {
			String jsCode;

			jsCode = "javascript:window.onMessageReceive('"
					+ this.pendingCallbackId + "', true, '')";
			this.webView.loadUrl(jsCode);
			dialog = new AlertDialog.Builder(this);
			dialog.setTitle("コンテンツの購入");
			dialog.setMessage("購入が失敗しました");
		}
		dialog.show();
	}
}
