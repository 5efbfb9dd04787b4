/*
 * Runs the app with commands taken from the zeki.ipc property, for example
 * "go|example.org;tab-neu". Each is posted to the bar, then every view's id, role, place,
 * visibility and content is printed.
 */
package local.zeki.browser;

import android.view.View;

import org.junit.Test;

/** The README's start. */
public class Start extends Basis {

	@Test
	public void start() throws Exception {
		for (var line : System.getProperty("zeki.ipc", "").split(";"))
			if (!line.isEmpty()) sende(1, line.split("\\|", -1));
		for (int i = 0; i < app.views.size(); i++) {
			var s = app.views.valueAt(i);
			System.out.printf("View %d: %s, %d,%d %dx%d, %s, %s%n", s.id, s.content ? "Inhalt" : "Oberfläche",
				s.x, s.y, s.w, s.h, s.view.getVisibility() == View.VISIBLE ? "sichtbar" : "verborgen",
				s.html != null ? "Seite http://ui.localhost/ (" + s.html.length() + " Zeichen)" : url(s.id));
		}
	}
}
