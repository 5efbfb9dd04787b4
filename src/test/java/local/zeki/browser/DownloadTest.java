/*
 * Tests downloads against a local HTTP server on loopback. The server logs each request's Cookie
 * and User-Agent and answers "Inhalt", or 404 for /fehlt. Downloads start through tab 2's
 * DownloadListener. Their progress is read from the download list in the bar's last state script,
 * where state 1 marks a finished file and 2 a failed one.
 */
package local.zeki.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest extends Basis {
	HttpServer server;
	/**
	 * The handler runs on the server's threads while the test reads the list, hence a thread-safe
	 * list.
	 */
	final List<String> gesehen = new CopyOnWriteArrayList<>();
	File ordner;

	@Before
	public void server() throws Exception {
		// Port 0 lets the system pick a free port; adresse reads back the one actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", x -> {
			gesehen.add(x.getRequestHeaders().getFirst("Cookie") + " | " + x.getRequestHeaders().getFirst("User-Agent"));
			var b = "Inhalt".getBytes();
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/fehlt") ? 404 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		ordner = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	String adresse(String pfad) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + pfad;
	}

	int lade(String pfad) {
		// Returns the index the new entry will take, which is the number of entries before the
		// start.
		int nr = eintraege().length;
		shadowOf(view(2)).getDownloadListener().onDownloadStart(adresse(pfad), "ZekiTest", "attachment; filename=\"b.txt\"", "text/plain", 6);
		return nr;
	}

	static String[] eintraege() {
		// Cuts out everything between ",d:[" and "],v:[", then splits at "]" or "],". For example,
		// ["b.txt",1,6],["b (1).txt",1,6] gives the entries ["b.txt",1,6 and ["b (1).txt",1,6.
		var d = js(1).replaceAll(".*,d:\\[|\\],v:\\[.*", "");
		return d.isEmpty() ? new String[0] : d.split("\\],?");
	}

	void bisZustand(int nr, int zustand) throws Exception {
		// Waits until the entry at index nr exists and its second field equals the wanted state.
		bis(() -> eintraege().length > nr && eintraege()[nr].matches("\\[\".*\"," + zustand + ",\\d+"));
	}

	@Test
	public void dateiKommtMitKeksUndKennungUndOeffnetSich() throws Exception {
		// The cookie set for the server's origin and the listener's user agent must both reach the
		// server with the download request. Sending download with the entry's index then opens the
		// saved file in tab 3.
		CookieManager.getInstance().setCookie(adresse("/"), "sitzung=42");
		int nr = lade("/b.txt");
		bisZustand(nr, 1);
		var datei = new File(ordner, "b.txt");
		assertEquals("Inhalt", Files.readString(datei.toPath()));
		assertEquals(List.of("sitzung=42 | ZekiTest"), gesehen);
		sende(1, "download", "" + nr);
		assertEquals("http://ui.localhost/datei?pfad=" + datei.getAbsolutePath(), url(3));
	}

	@Test
	public void fehlerZeigtFehlgeschlagenOhneDatei() throws Exception {
		bisZustand(lade("/fehlt"), 2);
		assertFalse(new File(ordner, "b.txt").exists());
	}

	@Test
	public void gleicherNameBehaeltBeide() throws Exception {
		bisZustand(lade("/b.txt"), 1);
		// A second download of the same name is saved as "b (1).txt" rather than overwriting the
		// first.
		bisZustand(lade("/b.txt"), 1);
		assertTrue(new File(ordner, "b.txt").exists());
		assertTrue(new File(ordner, "b (1).txt").exists());
	}
}
