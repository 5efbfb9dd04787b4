/*
 * Tests the password vault kept in files/tresor.bin: adding entries, unlocking with an optional
 * device confirmation, listing, copying to the clipboard, opening, and picking up logins from
 * pages. Each command is posted from the bar, and the app's status comes back through ui.m("...")
 * in the bar.
 */
package local.zeki.browser;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;

public class TresorTest extends Basis {

	File datei() {
		return new File(app.getFilesDir(), "tresor.bin");
	}

	ClipboardManager ablage() {
		return app.getSystemService(ClipboardManager.class);
	}

	@Test
	public void leeresFeldUndKaputteDateiSpeichernNichts() throws Exception {
		// An empty user field is rejected before anything is written, so no vault file appears.
		sende(1, "tresor-neu", "https://a.de/", "", "geheim123");
		assertEquals("ui.m(\"Please fill in all fields\")", js(1));
		assertFalse(datei().exists());
		var kaputt = new byte[40];
		// A file that can't be decrypted makes both adding and opening fail with the same message,
		// and its bytes are left exactly as they were.
		Files.write(datei().toPath(), kaputt);
		sende(1, "tresor-neu", "https://a.de/", "anna", "geheim123");
		assertEquals("ui.m(\"The vault can't be decrypted\")", js(1));
		sende(1, "tresor-auf");
		assertEquals("ui.m(\"The vault can't be decrypted\")", js(1));
		assertArrayEquals(kaputt, Files.readAllBytes(datei().toPath()));
	}

	@Test
	public void abgelehntListetUndKopiertNichts() throws Exception {
		sende(1, "tresor-neu", "https://a.de/", "anna", "geheim123");
		// Once the device reports a secure lock, opening the vault first starts a confirmation
		// activity. A cancelled result gives "Not confirmed", and the list stays closed, so
		// copying index 0 puts nothing on the clipboard.
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
		sende(1, "tresor-auf");
		var frage = shadowOf(app).getNextStartedActivityForResult();
		shadowOf(app).receiveResult(frage.intent, Activity.RESULT_CANCELED, null);
		warte();
		assertEquals("ui.m(\"Not confirmed\")", js(1));
		sende(1, "tresor-kopieren", "0");
		assertFalse(ablage().hasPrimaryClip());
	}

	@Test
	public void kopiertesPasswortVerschwindetNach30Sekunden() throws Exception {
		sende(1, "tresor-neu", "https://a.de/", "anna", "geheim123");
		// Without a secure lock, the vault opens with no confirmation step.
		sende(1, "tresor-auf");
		sende(1, "tresor-kopieren", "0");
		var clip = ablage().getPrimaryClip();
		assertEquals("Zeki-Passwort", clip.getDescription().getLabel());
		// The password goes onto the clipboard under a fixed label, flagged sensitive.
		assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
		assertEquals("geheim123", clip.getItemAt(0).getText().toString());
		// After 30 seconds the app clears the clip it placed itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertFalse(ablage().hasPrimaryClip());
		sende(1, "tresor-kopieren", "0");
		// A clip set by the user in the meantime is not the app's own, so it survives the 30
		// seconds.
		ablage().setPrimaryClip(ClipData.newPlainText("x", "eigenes"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("eigenes", ablage().getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void gespeichertVerschluesseltEntsperrtGelistetGeoeffnet() throws Exception {
		sende(1, "tresor-neu", "https://a.de/", "anna", "geheim123");
		sende(1, "tresor-neu", "de.beispiel.app", "anna", "geheim123");
		sende(1, "tresor-auf");
		// Entries are listed in the order added, as [site, user] pairs without passwords.
		assertTrue(js(1).contains("v:[[\"https://a.de/\",\"anna\"],[\"de.beispiel.app\",\"anna\"]"));
		// ISO-8859-1 maps each byte to one char, so a text search shows no site, user or password
		// stored in plain form.
		var inhalt = new String(Files.readAllBytes(datei().toPath()), ISO_8859_1);
		assertFalse(inhalt.contains("anna") || inhalt.contains("geheim123") || inhalt.contains("a.de"));
		// A web address opens in a new tab 3. A package name opens its market details page
		// instead.
		sende(1, "tresor-oeffnen", "0");
		assertEquals("https://a.de/", url(3));
		sende(1, "tresor-oeffnen", "1");
		assertEquals("market://details?id=de.beispiel.app", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void anmeldungAusInhaltsTabWirdAngeboten() throws Exception {
		// When a page finishes in a content tab, a script mentioning anmeldung is evaluated there.
		// A login posted back from tab 2 is accepted, unlike other commands from content tabs, and
		// is offered to the bar as ui.a(host, user, password).
		client(2).onPageFinished(view(2), "https://a.de/");
		assertTrue(js(2).contains("anmeldung"));
		sende(2, "anmeldung", "a.de", "anna", "geheim123");
		assertEquals("ui.a(\"a.de\",\"anna\",\"geheim123\")", js(1));
	}
}
