package local.zeki.browser;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class DateienTest extends Basis {

	static WebResourceResponse hole(String url, String range) {
		// The Range header is added only when a range is given, so a null range asks for the whole
		// file.
		return client(2).shouldInterceptRequest(view(2), anfrage(url, range == null ? Map.of() : Map.of("Range", range)));
	}

	static String text(WebResourceResponse r) throws Exception {
		return new String(r.getData().readAllBytes(), UTF_8);
	}

	@Test
	public void gewaehltePdfOeffnetBetrachterMitFehlerseite() throws Exception {
		var uri = Uri.parse("content://test/kaputt.pdf");
		// The broken PDF content is registered under a content Uri, so the picked result can be
		// read back through the content resolver.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("%PDF-kaputt".getBytes()));
		sende(1, "pdf-oeffnen");
		var wahl = shadowOf(app).getNextStartedActivityForResult();
		assertEquals("application/pdf", wahl.intent.getType());
		shadowOf(app).receiveResult(wahl.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// The copy and the new tab arrive asynchronously, so bis waits for view 3. The file is
		// copied under its own name into files/Dateien, and tab 3 opens the viewer page with the
		// absolute path as pfad. Content that isn't a valid PDF yields an error page.
		bis(() -> app.views.get(3) != null);
		var datei = new File(app.getFilesDir(), "Dateien/kaputt.pdf");
		assertEquals("%PDF-kaputt", Files.readString(datei.toPath()));
		assertEquals("http://ui.localhost/pdf?pfad=" + datei.getAbsolutePath(), url(3));
		assertTrue(text(hole(url(3), null)).contains("The PDF can't be opened"));
	}

	@Test
	public void dateiGanzMitBereichUndNurAusErlaubtenOrdnern() throws Exception {
		var ordner = new File(app.getFilesDir(), "Dateien");
		ordner.mkdirs();
		Files.writeString(new File(ordner, "a.txt").toPath(), "0123456789");
		Files.writeString(new File(app.getFilesDir(), "geheim.txt").toPath(), "geheim");
		var url = "http://ui.localhost/datei?pfad=" + ordner + "/a.txt";
		var r = hole(url, null);
		// A whole file comes back as 200 with Accept-Ranges: bytes.
		assertEquals(200, r.getStatusCode());
		assertEquals("text/plain", r.getMimeType());
		assertEquals("bytes", r.getResponseHeaders().get("Accept-Ranges"));
		assertEquals("0123456789", text(r));
		// Range ends are inclusive: bytes=2-4 of the 10-byte file gives the 3 bytes "234" with
		// status 206 and Content-Range bytes 2-4/10.
		r = hole(url, "bytes=2-4");
		assertEquals(206, r.getStatusCode());
		assertEquals("bytes 2-4/10", r.getResponseHeaders().get("Content-Range"));
		assertEquals("234", text(r));
		// A path that climbs out of Dateien with .. gives 404 even though the target exists, the
		// same as a missing file. Another host gives null, so the WebView loads the request
		// itself.
		assertEquals(404, hole("http://ui.localhost/datei?pfad=" + ordner + "/../geheim.txt", null).getStatusCode());
		assertEquals(404, hole("http://ui.localhost/datei?pfad=" + ordner + "/fehlt.txt", null).getStatusCode());
		assertNull(hole("https://example.org/datei?pfad=" + ordner + "/a.txt", null));
	}
}
