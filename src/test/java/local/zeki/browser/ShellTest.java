/*
 * Tests how the shell answers WebView callbacks. This covers links to other apps, microphone and
 * camera requests, the file chooser, full-screen views, renderer crashes, cookie flushing on
 * pause, and destroying views at the end. Most tests call tab 2's client or chrome directly and
 * inspect started intents, dialogs and view state.
 */
package local.zeki.browser;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.RoboCookieManager;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ShellTest extends Basis {

	static class Frage extends PermissionRequest {
		final String was;
		String antwort = "";
		Frage(String was) { this.was = was; }
		public Uri getOrigin() { return Uri.parse("https://a.de/"); }
		public String[] getResources() { return new String[]{was}; }
		public void grant(String[] r) { antwort = "erlaubt"; }
		public void deny() { antwort = "abgelehnt"; }
	}

	@Test
	public void linksZuApps() {
		// Web links stay in the WebView (false). A mailto link is taken over (true) and sent out
		// as ACTION_VIEW.
		assertFalse(client(2).shouldOverrideUrlLoading(view(2), anfrage("https://a.de/", Map.of())));
		assertTrue(client(2).shouldOverrideUrlLoading(view(2), anfrage("mailto:a@b.de", Map.of())));
		var mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:a@b.de", mail.getDataString());
		shadowOf(app.getApplication()).checkActivities(true);
		client(2).shouldOverrideUrlLoading(view(2),
			anfrage("intent://x#Intent;scheme=zeki;S.browser_fallback_url=https%3A%2F%2Fa.de%2Fhilfe;end", Map.of()));
		assertEquals("https://a.de/hilfe", url(2));
	}

	@Test
	public void mikrofonFragtEinmalUndMerktSich() {
		var a = new Frage(RESOURCE_AUDIO_CAPTURE);
		chrome(2).onPermissionRequest(a);
		var dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Use the microphone?", shadowOf(dialog).getTitle());
		// The first request shows a dialog, and saying no denies the page.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		warte();
		assertEquals("abgelehnt", a.antwort);
		// Clearing the "mikrofon" preferences makes the app forget the answer, so b asks again.
		app.getSharedPreferences("mikrofon", 0).edit().clear().commit();
		var b = new Frage(RESOURCE_AUDIO_CAPTURE);
		chrome(2).onPermissionRequest(b);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		warte();
		chrome(2).onPermissionRequest(new Frage(RESOURCE_AUDIO_CAPTURE));
		// Accepting while RECORD_AUDIO is not held starts a runtime request. b is granted only
		// once onRequestPermissionsResult reports the permission granted under REQ_MIC.
		app.onRequestPermissionsResult(MainActivity.REQ_MIC, new String[]{RECORD_AUDIO},
			new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("erlaubt", b.antwort);
		shadowOf(app.getApplication()).grantPermissions(RECORD_AUDIO);
		var c = new Frage(RESOURCE_AUDIO_CAPTURE);
		// Once the answer is remembered and the permission is held, c is granted without a dialog.
		// That leaves two dialogs in total.
		chrome(2).onPermissionRequest(c);
		assertEquals("erlaubt", c.antwort);
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		var kamera = new Frage(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
		// A camera request is denied outright, with no dialog.
		chrome(2).onPermissionRequest(kamera);
		assertEquals("abgelehnt", kamera.antwort);
	}

	@Test
	public void dateiauswahlGibtUriAnSeite() {
		var erhalten = new Uri[1][];
		chrome(2).onShowFileChooser(view(2), u -> erhalten[0] = u, new FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[]{"*/*"}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
		});
		// Robolectric has no WebView provider: this one hands the picked Uri on as the device's does.
		ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[]{WebViewFactoryProvider.class, WebViewFactoryProvider.Statics.class},
			(p, m, a) -> a == null ? p : new Uri[]{((Intent) a[1]).getData()}));
		// The proxy installed above answers argument-free calls, such as getStatics, with itself,
		// since it also implements Statics. Every other call returns the result Intent's data as a
		// one-element array, which the app hands to the page's callback.
		var wahl = shadowOf(app).getNextStartedActivityForResult();
		var datei = Uri.parse("content://dateien/a.txt");
		shadowOf(app).receiveResult(wahl.intent, Activity.RESULT_OK, new Intent().setData(datei));
		assertArrayEquals(new Uri[]{datei}, erhalten[0]);
	}

	@Test
	public void vollbildVerschwindetMitZurueck() throws Exception {
		var bild = new View(app);
		boolean[] versteckt = {false};
		sende(1, "menue");
		// The full-screen view goes straight onto the root. Back removes it and runs its hide
		// callback, but leaves the menu panel open, so the bar keeps its full height.
		chrome(2).onShowCustomView(bild, () -> versteckt[0] = true);
		assertSame(app.root, bild.getParent());
		app.onBackPressed();
		assertNull(bild.getParent());
		assertTrue(versteckt[0]);
		assertEquals(app.root.getHeight(), app.views.get(1).h);
	}

	@Test
	public void absturzBautNeuNachDemViertenLeer() throws Exception {
		sende(1, "go", "https://a.de/");
		// Each renderer crash destroys the old view and builds tab 2 anew. The first three
		// rebuilds reload the last address, and the fourth starts empty at about:blank.
		for (int i = 1; i <= 4; i++) {
			var alt = view(2);
			client(2).onRenderProcessGone(alt, new RenderProcessGoneDetail() {
				public boolean didCrash() { return true; }
				public int rendererPriorityAtExit() { return 0; }
			});
			assertTrue(shadowOf(alt).wasDestroyCalled());
			assertEquals(i < 4 ? "https://a.de/" : "about:blank", url(2));
		}
	}

	@Test
	public void pauseSpeichertCookiesEndeZerstoertViews() {
		boolean[] gespeichert = {false};
		ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
			@Override
			public void flush() { gespeichert[0] = true; }
		});
		// The views are collected first because the app drops them from its map when they are
		// destroyed.
		var alle = List.of(view(1), view(2));
		lauf.pause();
		assertTrue(gespeichert[0]);
		lauf.stop().destroy();
		for (var v : alle) assertTrue(shadowOf(v).wasDestroyCalled());
	}
}
