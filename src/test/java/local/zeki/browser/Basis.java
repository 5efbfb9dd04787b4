/*
 * Base class for the Robolectric tests. Before each test it registers the in-memory key store
 * provider, takes MainActivity through its full setup lifecycle and drains the main looper. The
 * helpers then drive the app the way its pages would: sende posts a message through a view's "ipc"
 * JavaScript interface. js, url, lage, client and chrome read back what the app did to a view,
 * which is looked up by the app's numeric id. In these tests, id 1 is the bar page and id 2 the
 * first content tab.
 */
package local.zeki.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs MainActivity with the keystore stand-in; talks to its views as their pages would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Basis {
	ActivityController<MainActivity> lauf;
	MainActivity app;

	@Before
	public void starte() {
		// The provider is registered before the activity is built, so any key store lookup made
		// while it starts finds it. register skips when a provider of that name is already
		// installed, so repeated tests don't stack copies.
		keystore.AndroidKeyStore.register();
		lauf = Robolectric.buildActivity(MainActivity.class).setup();
		app = lauf.get();
		warte();
	}

	static void warte() {
		// Runs every task queued on the main looper, so that posted UI work and evaluated
		// JavaScript show up before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void bis(BooleanSupplier fertig) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart (about 10 seconds). It drains the looper each round
		// so results posted back from worker threads get delivered. The final assert fails the
		// test if the condition never became true.
		for (int i = 0; i < 200 && !fertig.getAsBoolean(); i++) {
			Thread.sleep(50);
			warte();
		}
		assertTrue(fertig.getAsBoolean());
	}

	static void sende(int id, String... felder) throws Exception {
		// getJavascriptInterface gives a plain Object, so postMessage is reached by reflection.
		// setAccessible lets the call through even if the interface class is not public.
		var ipc = shadowOf(MainActivity.view(id)).getJavascriptInterface("ipc");
		var post = ipc.getClass().getMethod("postMessage", String.class);
		post.setAccessible(true);
		// The fields are joined with tabs, so sende(1, "go", "example.org") posts
		// "go\texample.org".
		post.invoke(ipc, String.join("\t", felder));
		warte();
	}

	static WebView view(int id) {
		return MainActivity.view(id);
	}

	static String js(int id) {
		return shadowOf(view(id)).getLastEvaluatedJavascript();
	}

	static String url(int id) {
		return shadowOf(view(id)).getLastLoadedUrl();
	}

	String lage(int id) {
		var s = app.views.get(id);
		// Gives strings such as "0,56 500x744", with " verborgen" appended when the view is
		// hidden.
		return s.x + "," + s.y + " " + s.w + "x" + s.h + (s.visible ? "" : " verborgen");
	}

	static MainActivity.Client client(int id) {
		return (MainActivity.Client) shadowOf(view(id)).getWebViewClient();
	}

	static MainActivity.Chrome chrome(int id) {
		return (MainActivity.Chrome) shadowOf(view(id)).getWebChromeClient();
	}

	/**
	 * A main-frame GET request with the given headers, used to call shouldInterceptRequest and
	 * shouldOverrideUrlLoading directly.
	 */
	static WebResourceRequest anfrage(String url, Map<String, String> kopf) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return kopf; }
		};
	}
}
