package local.zeki.browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the real MainActivity, plays each line of -Dzeki.ipc (`;` between lines, `|` for a
 * tab) into view 1's ipc interface, as the page's buttons would, and prints every view. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		keystore.AndroidKeyStore.register();
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		var ipc = shadowOf(MainActivity.view(1)).getJavascriptInterface("ipc");
		var post = ipc.getClass().getMethod("postMessage", String.class);
		post.setAccessible(true);
		for (var line : System.getProperty("zeki.ipc", "").split(";")) {
			if (line.isEmpty()) continue;
			post.invoke(ipc, line.replace('|', '\t'));
			shadowOf(Looper.getMainLooper()).idle();
		}
		var views = MainActivity.self.views;
		for (int i = 0; i < views.size(); i++) {
			var s = views.valueAt(i);
			System.out.printf("View %d: %s, %d,%d %dx%d, %s, %s%n", s.id, s.content ? "Inhalt" : "Oberfläche",
				s.x, s.y, s.w, s.h, s.view.getVisibility() == View.VISIBLE ? "sichtbar" : "verborgen",
				s.html != null ? "Seite http://ui.localhost/ (" + s.html.length() + " Zeichen)"
					: shadowOf(s.view).getLastLoadedUrl());
		}
	}
}
