/*
 * Exercises MainActivity end to end through the Start harness. Each test launches the app with a
 * billing service from Start.billing, or with one that fails. It then plays page calls, presses
 * dialog buttons or advances the clock, and compares the exact text Start reports. Those lines
 * follow Start's formats: the loaded URL, the dialog's title, message and buttons, and the started
 * intent. Both Start's output and the app's dialog texts are therefore pinned here.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;

import com.android.vending.billing.InAppBillingService;

import jp.co.quadano.minnnanonihongosyokyuu2choukakutasuku25.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh harness with nothing yet
	 * reported.
	 */
	private final Start app = new Start();

	/**
	 * Builds the reply line the app is expected to load for a page callback: reply("cb1", "false",
	 * "true") gives loaded: javascript:window.onMessageReceive('cb1', false, true) plus a newline;
	 * the second argument is the error flag.
	 */
	private static String reply(String callbackId, String isError, String result) {
		return "loaded: javascript:window.onMessageReceive('" + callbackId + "', " + isError + ", " + result + ")\n";
	}

	@Test
	public void startLoadsTopPageWithBothBridgesAndBindsBilling() throws Exception {
		InAppBillingService billing = Start.billing();
		assertEquals("loaded: file:///android_asset/www/top.html\n", app.launch(billing));
		assertTrue(shadowOf(app.webView).getJavascriptInterface("_androidMediaPlayer") instanceof AudioPlayer);
		assertTrue(shadowOf(app.webView).getJavascriptInterface("_billing") instanceof StoreBridge);
		assertFalse(app.activity.getActionBar().isShowing());
		// The activity is expected to hold the very binder that launch registered.
		assertSame(billing, app.activity.billingService);
		app.controller.destroy();
		// Destroying the activity is expected to unbind the same connection it bound.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(app.activity.billingConnection));
	}

	@Test
	public void billingCheck() throws Exception {
		app.launch(Start.billing());
		// The service answers 0 for API 3 and inapp, which is expected to come back as no error
		// with result true.
		assertEquals(reply("cb1", "false", "true"), app.call("_billing.canAppPurchase cb1"));
	}

	@Test
	public void billingCheckServiceError() throws Exception {
		// This override throws instead, so the expected reply flags an error with result false.
		app.launch(new InAppBillingService(RuntimeEnvironment.getApplication()) {
			@Override
			public int a(int apiVersion, String packageName, String type) throws RemoteException {
				throw new RemoteException("service died");
			}
		});
		assertEquals(reply("cb1", "true", "false"), app.call("_billing.canAppPurchase cb1"));
	}

	@Test
	public void productsWithAndWithoutNetwork() throws Exception {
		app.launch(Start.billing());
		// Details are expected in catalog order, with prices formatted by the service as yen.
		assertEquals(reply("cb2", "false", "[{productId: \"unit1\",name: \"聴解タスク 第1回\",price: \"¥120\",description: \"第1回の聴解問題\"},"
				+ "{productId: \"unit2\",name: \"聴解タスク 第2回\",price: \"¥240\",description: \"第2回の聴解問題\"}]"),
				app.call("_billing.getProducts unit1,unit2 cb2"));
		ConnectivityManager connectivity = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a dialog is expected instead of any reply.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("dialog: ネットワーク | 接続が切れています\r\n接続を確認してください [OK]\n", app.call("_billing.getProducts unit1 cb3"));
	}

	@Test
	public void buyIsUnpaidAndUnverifiedResultFails() throws Exception {
		InAppBillingService billing = Start.billing();
		app.launch(billing);
		// Payment first asks for confirmation, showing the product's title and price.
		assertEquals("dialog: コンテンツの購入 | 聴解タスク 第1回を¥120購入しますか [購入する] [キャンセル]\n", app.call("_billing.payment unit1 cb4"));
		String failed = reply("cb4", "true", "''") + "dialog: コンテンツの購入 | 購入が失敗しました\n";
		// Pressing the button opens the purchase screen, which always cancels; Start hands that
		// result back, and the app is expected to reply with an error and show a failure dialog.
		assertEquals("purchase screen: result " + Activity.RESULT_CANCELED + "\n" + failed, app.call("press 購入する"));

		// Second half: a result marked OK that carries purchase data signed with the service's own
		// key, built by hand from its purchase list.
		billing.own("unit1");
		Bundle owned = billing.a(3, app.activity.getPackageName(), "inapp", (String) null);
		Intent signed = new Intent().putExtra("INAPP_PURCHASE_DATA", owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0))
				.putExtra("INAPP_DATA_SIGNATURE", owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").get(0));
		app.call("_billing.canAppPurchase cb5"); // another reply in between, so that the failure shows as loaded again
		// Delivered directly, so changes() runs no purchase screen; wait 0 only idles the looper
		// and reports.
		shadowOf(app.activity).callOnActivityResult(1001, Activity.RESULT_OK, signed);
		// The same failure is expected because the signature does not verify under the app's key.
		assertEquals(failed, app.call("wait 0"));
	}

	@Test
	public void buyOwnedItemIsOfferedAgain() throws Exception {
		InAppBillingService billing = Start.billing();
		// The item is owned before launch, so the service refuses a buy intent with code 7; the
		// app is expected to offer the item again rather than fail.
		billing.own("unit2");
		app.launch(billing);
		app.call("_billing.payment unit2 cb6");
		assertEquals("dialog: コンテンツの購入 | このアイテムは購入済みです。\r\n無料で再入手しますか？ [OK] [キャンセル]\n", app.call("press 購入する"));
		// OK is expected to answer with no error and an empty result, then show a completion
		// dialog.
		assertEquals(reply("cb6", "false", "''") + "dialog: コンテンツの購入 | 完了しました。 [OK]\n", app.call("press OK"));
	}

	@Test
	public void restoreLeavesOutUnverifiedPurchases() throws Exception {
		InAppBillingService billing = Start.billing();
		billing.own("unit1");
		app.launch(billing);
		// unit1 is owned but its signature does not verify, so the restored list is expected to be
		// empty while the dialog still reports success.
		assertEquals(reply("cb7", "false", "'[]'") + "dialog: 課金情報の復元 | 購入済みのコンテンツを復元しました。 [OK]\n", app.call("_billing.getPurchases cb7"));
	}

	@Test
	public void reviewOpensStorePage() throws Exception {
		app.launch(Start.billing());
		// The store link carries the package of the imported R class, not the test's package.
		assertEquals("started: android.intent.action.VIEW https://play.google.com/store/apps/details?id=jp.co.quadano.minnnanonihongosyokyuu2choukakutasuku25\n",
				app.call("_billing.showReview"));
	}

	@Test
	public void audioPlaysPausesResumesStopsAndMovesOn() throws Exception {
		// ASSERT makes any MediaPlayer call made in a wrong state fail the test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		app.launch(Start.billing());
		AudioPlayer audio = (AudioPlayer) shadowOf(app.webView).getJavascriptInterface("_androidMediaPlayer");
		String clip = "file:///android_asset/www/audio/clip1.wav";
		app.call("_androidMediaPlayer.play " + clip);
		assertTrue(audio.isPlaying());
		// The 3000 ms clip plays for 1000 ms; after that each pause call toggles, so the first
		// stops, the second resumes and the third stops again.
		app.call("wait 1000");
		app.call("_androidMediaPlayer.pause");
		assertFalse(audio.isPlaying());
		app.call("_androidMediaPlayer.pause");
		assertTrue(audio.isPlaying());
		app.call("_androidMediaPlayer.pause");
		// Play on the paused clip is expected to resume from 1000 ms: the clip ends only CLIP_MS -
		// 1000 = 2000 ms later, and the page's next button is then clicked.
		app.call("_androidMediaPlayer.play " + clip);
		assertEquals("loaded: javascript:$('#next').trigger('click');\n", app.call("wait " + (Start.CLIP_MS - 1000)));
		assertFalse(audio.isPlaying());
		app.call("_androidMediaPlayer.play " + clip);
		app.call("_androidMediaPlayer.stop");
		assertFalse(audio.isPlaying());
		// After stop, a whole clip length passes with no completion and nothing reported.
		assertEquals("", app.call("wait " + Start.CLIP_MS));
	}

	@Test
	public void leavingTheAppStopsTheClip() throws Exception {
		app.launch(Start.billing());
		app.call("_androidMediaPlayer.play file:///android_asset/www/audio/clip2.wav");
		// Pausing the activity is expected to stop playback.
		app.controller.pause();
		assertFalse(((AudioPlayer) shadowOf(app.webView).getJavascriptInterface("_androidMediaPlayer")).isPlaying());
	}

	@Test
	public void outsideLinksOpenInTheBrowserAndAssetLinksStay() throws Exception {
		app.launch(Start.billing());
		// A page outside the assets is expected to open as a VIEW intent, while an asset URL loads
		// in the WebView itself.
		assertEquals("started: android.intent.action.VIEW https://www.jlpt.jp/\n", app.call("open https://www.jlpt.jp/"));
		assertEquals("loaded: file:///android_asset/www/top.html#replies\n", app.call("open file:///android_asset/www/top.html#replies"));
	}

	@Test
	public void optionsMenuHasSettings() throws Exception {
		app.launch(Start.billing());
		Menu menu = new RoboMenu(app.activity);
		assertTrue(app.activity.onCreateOptionsMenu(menu));
		assertEquals(app.activity.getString(R.string.action_settings), menu.findItem(R.id.action_settings).getTitle());
		// Selecting the settings item is expected to be handled.
		assertTrue(app.activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}
}
