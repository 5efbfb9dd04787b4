/*
 * Checks the shell's layout, address handling, tabs, back button, title updates, translation and
 * command source. Each test sends bar messages or calls the WebView callbacks directly. It then
 * reads what the views loaded, their placement, and the state script last evaluated in the bar.
 */
package local.zeki.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.Test;

public class BrowserTest extends Basis {

	@Test
	public void startBautLeisteUndErstenTabInFenstergroesse() {
		// The bar takes a fixed 56-pixel strip at the top and the first tab gets the rest: a
		// 500x800 root gives 0,0 500x56 and 0,56 500x744.
		int w = app.root.getWidth(), h = app.root.getHeight();
		assertEquals("0,0 " + w + "x56", lage(1));
		assertEquals("0,56 " + w + "x" + (h - 56), lage(2));
		assertTrue(app.views.get(2).content);
		assertEquals("about:blank", url(2));
		assertTrue(app.views.get(1).html.contains(">Back<"));
		assertEquals("http://ui.localhost/", view(1).getUrl());
	}

	@Test
	public void groesseAendern() {
		// Re-laying out the root must resize both views once the looper has run.
		app.root.layout(0, 0, 500, 800);
		warte();
		assertEquals("0,0 500x56", lage(1));
		assertEquals("0,56 500x744", lage(2));
	}

	@Test
	public void adresseOderSuche() throws Exception {
		sende(1, "go", "example.org");
		assertEquals("https://example.org", url(2));
		sende(1, "go", "http://a.de/x y");
		assertEquals("http://a.de/x y", url(2));
		sende(1, "go", "zeki browser");
		assertEquals("https://duckduckgo.com/?q=zeki%20browser", url(2));
	}

	@Test
	public void tabsNeuWechselnSchliessen() throws Exception {
		// A new tab takes the next id, 3, and hides tab 2. Closing the shown tab brings the
		// remaining one back, and the bar's state then lists tabs as t:[[3,... After the last tab
		// is closed, a fresh blank tab 4 appears.
		sende(1, "tab-neu");
		assertTrue(lage(2).endsWith("verborgen"));
		assertFalse(lage(3).endsWith("verborgen"));
		sende(1, "tab", "2");
		assertTrue(lage(3).endsWith("verborgen"));
		sende(1, "tab-zu", "2");
		assertNull(view(2));
		assertFalse(lage(3).endsWith("verborgen"));
		assertTrue(js(1).contains("t:[[3,"));
		sende(1, "tab-zu", "3");
		assertEquals("about:blank", url(4));
	}

	@Test
	public void fensterOeffnenGibtTab() throws Exception {
		var transport = view(2).new WebViewTransport();
		// onCreateWindow hands a new WebView back through the transport. It becomes tab 3 once its
		// first page starts, and tab 2 is then hidden.
		chrome(2).onCreateWindow(view(2), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
		WebView neu = transport.getWebView();
		shadowOf(neu).getWebViewClient().onPageStarted(neu, "https://a.de/", null);
		warte();
		assertEquals("https://a.de/", url(3));
		assertTrue(lage(2).endsWith("verborgen"));
		// A second window opened from tab 3 never starts a page. Closing tab 3 must still destroy
		// it.
		chrome(3).onCreateWindow(view(3), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
		sende(1, "tab-zu", "3");
		assertTrue(shadowOf(transport.getWebView()).wasDestroyCalled());
	}

	@Test
	public void zurueckSchliesstPanelDannVerlaufDannHintergrund() throws Exception {
		// The menu panel stretches the bar to full height. Back first shrinks the bar to 56 again,
		// then steps the tab's history with history.back(). Only when there is no history does it
		// move the task to the background.
		sende(1, "menue");
		assertEquals(app.root.getHeight(), app.views.get(1).h);
		app.onBackPressed();
		assertEquals(56, app.views.get(1).h);
		shadowOf(view(2)).setCanGoBack(true);
		app.onBackPressed();
		assertEquals("history.back()", js(2));
		assertFalse(shadowOf(app).isTaskMovedToBack());
		shadowOf(view(2)).setCanGoBack(false);
		app.onBackPressed();
		assertTrue(shadowOf(app).isTaskMovedToBack());
	}

	@Test
	public void titelUndAdresseErreichenLeiste() {
		// The bar's tab entry carries the id, title and address, and the a: field carries the
		// current address.
		client(2).onPageStarted(view(2), "https://a.de/", null);
		chrome(2).onReceivedTitle(view(2), "Seite A");
		assertTrue(js(1).contains("[2,\"Seite A\",\"https://a.de/\",1]"));
		assertTrue(js(1).contains("a:\"https://a.de/\""));
	}

	@Test
	public void uebersetzung() {
		// Under the default US locale, nativeTr maps German strings to English and returns unknown
		// ones unchanged. Under a German locale it keeps the German. The default locale is global
		// JVM state, so the test sets it back to US.
		assertEquals("Back", MainActivity.nativeTr("Zurück"));
		assertEquals("Quatsch", MainActivity.nativeTr("Quatsch"));
		Locale.setDefault(Locale.GERMANY);
		assertEquals("Zurück", MainActivity.nativeTr("Zurück"));
		Locale.setDefault(Locale.US);
	}

	@Test
	public void befehlAusInhaltWirdIgnoriert() throws Exception {
		// Commands count only from the bar: a tab-neu posted from content tab 2 must not create
		// view 3.
		sende(2, "tab-neu");
		assertNull(app.views.get(3));
	}
}
