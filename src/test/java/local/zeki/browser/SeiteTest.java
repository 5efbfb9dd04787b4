/*
 * Tests page actions sent from the bar: sharing, handing the address to another app, deleting the
 * current site's cookies, and applying and keeping night mode and text zoom. Results are checked
 * through the started intents, a recording cookie manager and the UiModeManager.
 */
package local.zeki.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.webkit.RoboCookieManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;

public class SeiteTest extends Basis {

	@Test
	public void teilenUndInAppOeffnen() throws Exception {
		sende(1, "go", "https://a.de/");
		chrome(2).onReceivedTitle(view(2), "Seite A");
		// Sharing starts a chooser that wraps a send intent, with the page title as subject and
		// the address as text. app-oeffnen then hands the same address to ACTION_VIEW.
		sende(1, "teilen");
		var wahl = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, wahl.getAction());
		Intent senden = wahl.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Seite A", senden.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://a.de/", senden.getStringExtra(Intent.EXTRA_TEXT));
		sende(1, "app-oeffnen");
		var ansehen = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ansehen.getAction());
		assertEquals("https://a.de/", ansehen.getDataString());
	}

	@Test
	public void cookiesNurDieserSeiteLoeschen() throws Exception {
		// Robolectric's store ignores expired cookies where WebView deletes them: record what the app expires.
		var abgelaufen = new ArrayList<String>();
		var cm = new RoboCookieManager() {
			@Override
			public void setCookie(String url, String wert) {
				if (wert.contains("Max-Age=0")) abgelaufen.add(url + wert.substring(0, wert.indexOf('=')));
				super.setCookie(url, wert);
			}
		};
		// Replacing Robolectric's static field makes the app's CookieManager.getInstance() return
		// this recording manager.
		ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", cm);
		cm.setCookie("https://a.de/", "x=1");
		cm.setCookie("https://a.de/", "y=2");
		cm.setCookie("https://b.de/", "z=3");
		sende(1, "go", "https://a.de/");
		sende(1, "cookies-loeschen");
		// Only a.de's cookies x and y are expired; b.de's are left alone, and the tab reloads
		// exactly once.
		assertTrue(abgelaufen.containsAll(List.of("https://a.de/x", "https://a.de/y")));
		assertFalse(abgelaufen.toString().contains("b.de"));
		assertEquals(1, shadowOf(view(2)).getReloadInvocations());
	}

	@Test
	public void nachtUndZoomUeberstehenNeustart() throws Exception {
		var modus = app.getSystemService(UiModeManager.class);
		// Night value 2 gives MODE_NIGHT_YES, and zoom 150 applies to the open tab and to tabs
		// created later.
		sende(1, "nacht", "2");
		sende(1, "zoom", "150");
		sende(1, "tab-neu");
		assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(modus).getApplicationNightMode());
		assertEquals(150, view(2).getSettings().getTextZoom());
		assertEquals(150, view(3).getSettings().getTextZoom());
		// Night mode is reset before the restart, so the rebuilt activity must set it again from
		// the stored setting. The bar's state must report n:2,z:150.
		modus.setApplicationNightMode(UiModeManager.MODE_NIGHT_NO);
		lauf.pause().stop().destroy();
		app = Robolectric.buildActivity(MainActivity.class).setup().get();
		warte();
		assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(modus).getApplicationNightMode());
		assertEquals(150, view(2).getSettings().getTextZoom());
		assertTrue(js(1).contains(",n:2,z:150,"));
	}
}
