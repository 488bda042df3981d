/*
 * Keeps what it has already reported between calls: lastUrl, dialogs and lastBuy hold the last
 * loaded URL, the number of dialogs shown so far and the last buy request, so changes() returns
 * only what is new. launch must run first. Each call then parses one text command, acts on the
 * page's behalf, idles the main looper and returns changes(). When a bridge call sent a buy
 * intent, changes() builds the purchase screen itself and hands its result to the activity before
 * reporting.
 */
package jp.co.quadano.nihongonouryokukenteishiken2014;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import com.android.vending.billing.InAppBillingService;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.quadano.minnnanonihongosyokyuu2choukakutasuku25.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric hosts the app, and this class does the host's part (Play's billing service,
 * clip lengths, activity results) and plays the page's, one call of -Dcalls at a time:
 *   mvn -q test -Dtest=Start -Dcalls="_billing.canAppPurchase cb1; _billing.payment unit1 cb2; press 購入する"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Duration in milliseconds that every media source reports; tests time clip completion by it.
	 */
	static final int CLIP_MS = 3000;
	/**
	 * Fixed order in which dialog buttons are searched and printed.
	 */
	private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};

	ActivityController<MainActivity> controller;
	MainActivity activity;
	WebView webView;
	private String lastUrl;
	private int dialogs;
	private ShadowActivity.IntentSenderRequest lastBuy;

	/** The billing stand-in, selling the page's products. */
	static InAppBillingService billing() throws Exception {
		InAppBillingService billing = new InAppBillingService(RuntimeEnvironment.getApplication());
		billing.sell("unit1", "聴解タスク 第1回", 120, "第1回の聴解問題");
		billing.sell("unit2", "聴解タスク 第2回", 240, "第2回の聴解問題");
		return billing;
	}

	/** Binds the service to the activity's billing intent, sets the clip length and starts MainActivity. */
	String launch(IBinder service) {
		// Robolectric hands this binder only to a bindService call whose intent equals this one.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), service);
		// Every source reports a duration of CLIP_MS and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView);
		// Runs work the activity posted while starting, so the first report includes the initial
		// page load.
		shadowOf(Looper.getMainLooper()).idle();
		return changes();
	}

	/** Plays one call of the page and answers what the app did in return, a line each. */
	String call(String call) throws Exception {
		// For _billing.getProducts unit1,unit2 cb2 the verb is _billing.getProducts and args is
		// [unit1,unit2, cb2]; with no arguments, args holds one empty string.
		String verb = call.trim().split("\\s+")[0];
		String[] args = call.trim().substring(verb.length()).trim().split("\\s+");
		if (verb.equals("press")) {
			// Clicks every shown button of the latest dialog whose label equals the argument.
			for (Button button : buttons((AlertDialog) ShadowDialog.getLatestDialog())) {
				if (button.getText().toString().equals(args[0])) {
					button.performClick();
				}
			}
		} else if (verb.equals("wait")) {
			// Advances the main looper's clock, running delayed work such as a clip's completion.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(args[0])));
		} else if (verb.equals("open")) {
			// Acts as a WebView does for a clicked link: the URL is loaded only when the client
			// does not take it over.
			if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, args[0])) {
				webView.loadUrl(args[0]);
			}
		} else {
			String[] bridgeAndMethod = verb.split("\\.");
			Object bridge = shadowOf(webView).getJavascriptInterface(bridgeAndMethod[0]);
			// Invokes every public method of that name marked @JavascriptInterface, passing
			// arguments in order. A String[] parameter takes one argument split on commas, so
			// unit1,unit2 becomes two values. Arguments beyond the parameter count are ignored.
			for (Method method : bridge.getClass().getMethods()) {
				if (method.getName().equals(bridgeAndMethod[1]) && method.isAnnotationPresent(JavascriptInterface.class)) {
					Object[] values = new Object[method.getParameterCount()];
					for (int i = 0; i < values.length; i++) {
						values[i] = method.getParameterTypes()[i] == String[].class ? args[i].split(",") : args[i];
					}
					method.invoke(bridge, values);
				}
			}
		}
		// Lets posted work finish before reporting.
		shadowOf(Looper.getMainLooper()).idle();
		return changes();
	}

	/** The dialog's shown buttons: positive, negative, neutral. */
	private static List<Button> buttons(AlertDialog dialog) {
		List<Button> buttons = new ArrayList<Button>();
		for (int which : BUTTONS) {
			Button button = dialog.getButton(which);
			// Hidden buttons are left out, so a one-button dialog prints only that button.
			if (button != null && button.getVisibility() == View.VISIBLE) {
				buttons.add(button);
			}
		}
		return buttons;
	}

	/** Runs the purchase screen that a new buy intent started and hands its answer back, then tells what changed. */
	private String changes() {
		StringBuilder out = new StringBuilder();
		ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
		// Compared by identity so that each buy request runs its screen only once.
		if (buy != null && buy != lastBuy) {
			lastBuy = buy;
			Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			try {
				Class<? extends Activity> screenClass = Class.forName(screenIntent.getComponent().getClassName()).asSubclass(Activity.class);
				// setup runs the screen's onCreate, where the screen sets its result.
				ShadowActivity screen = shadowOf(Robolectric.buildActivity(screenClass, screenIntent).setup().get());
				out.append("purchase screen: result ").append(screen.getResultCode()).append('\n');
				// The result goes back under the request's own code.
				shadowOf(activity).callOnActivityResult(buy.requestCode, screen.getResultCode(), screen.getResultIntent());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Processes what the activity posted while handling the result, before reporting.
			shadowOf(Looper.getMainLooper()).idle();
		}
		String url = shadowOf(webView).getLastLoadedUrl();
		// Loading the same URL again is not reported unless another URL was loaded in between.
		if (url != null && !url.equals(lastUrl)) {
			lastUrl = url;
			out.append("loaded: ").append(url).append('\n');
		}
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// dialogs indexes every dialog ever shown, so only new ones are printed.
		for (; dialogs < shown.size(); dialogs++) {
			AlertDialog dialog = (AlertDialog) shown.get(dialogs);
			out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" | ").append(shadowOf(dialog).getMessage());
			for (Button button : buttons(dialog)) {
				out.append(" [").append(button.getText()).append(']');
			}
			out.append('\n');
		}
		Intent started;
		// Drains all started intents, printing each one's action and data.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			out.append("started: ").append(started.getAction()).append(' ').append(started.getData()).append('\n');
		}
		return out.toString();
	}

	@Test
	public void run() throws Exception {
		System.out.print(launch(billing()));
		// Calls are separated by semicolons; blank ones are skipped, and each call is echoed after
		// > before its report.
		for (String call : System.getProperty("calls", "").split(";")) {
			if (!call.trim().isEmpty()) {
				System.out.print("> " + call.trim() + "\n" + call(call));
			}
		}
	}
}
