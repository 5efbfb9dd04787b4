/*
 * Runs an Activity whose WebViews are created, placed, scripted and destroyed by native code
 * through static methods that reach the live instance via self, so onCreate must run before any of
 * them. Each view is described by a Spec kept in a SparseArray under an int id, and that id goes
 * back with every native callback: page loads, titles, ipc messages, intercepted requests,
 * downloads and new windows. A Spec outlives its WebView, so a crashed renderer is rebuilt from
 * it. Native code starts only once the root layout first has a nonzero size. The class also serves
 * file picking, sharing, clipboard, device-lock confirmation, a keystore-wrapped vault key and PDF
 * page rendering.
 */
package local.zeki.browser;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

public class MainActivity extends Activity {

	private static final String TAG = "ZekiBrowser";

	/** A WebView spec is either a rendered ui view or a content view (a website). */
	static final class Spec {
		/**
		 * Key in views and the id passed to every native callback for this view.
		 */
		int id;
		/**
		 * In build, html wins over url; script is evaluated up to three times per page load (page
		 * start, progress of at least 20, page finish), so it runs more than once per page.
		 */
		String url, html, script;
		/**
		 * content selects the layer (content below, ui above) and the zoom and viewport settings
		 * in build.
		 */
		boolean visible, content;
		int x, y, w, h;
		/**
		 * Null between a renderer crash and the rebuild, and after onDestroy; view(id) then yields
		 * null.
		 */
		WebView view;
		/**
		 * Reset at each page start and set by onProgressChanged, so the mid-load injection happens
		 * once per load.
		 */
		boolean injected;
		/**
		 * Crash back-off state used by onRenderProcessGone; lastCrash is in elapsedRealtime
		 * milliseconds.
		 */
		long lastCrash; int crashes;
	}

	static {
		// Runs at class initialization, so the library is loaded before any native method of this
		// class can be called.
		System.loadLibrary("zeki_browser");
	}

	/**
	 * Posts to the main looper; every native callback below that goes through ui runs on the main
	 * thread, after the current call returns.
	 */
	static final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Set in onCreate; most static methods dereference it without a check, only view() tolerates
	 * null.
	 */
	static MainActivity self;

	FrameLayout root, contentLayer, uiLayer;
	final SparseArray<Spec> views = new SparseArray<>();
	/**
	 * Guards the single nativeStart call in the layout listener.
	 */
	boolean started;

	// API called from native code.

	static void wake() {
		// Posting instead of calling directly means the native pump never runs re-entrantly inside
		// the native call that asked for it.
		ui.post(MainActivity::nativePump);
	}

	static void wakeAt(long ms) {
		// Earlier timers are not cancelled, so each call yields its own nativeTimer callback after
		// ms milliseconds.
		ui.postDelayed(MainActivity::nativeTimer, ms);
	}

	static void createView(int id, String url, String html, String script, boolean visible, boolean content,
			int x, int y, int w, int h) {
		var s = new Spec();
		s.id = id; s.url = url; s.html = html; s.script = script;
		s.visible = visible; s.content = content;
		s.x = x; s.y = y; s.w = w; s.h = h;
		// The spec is registered before build, so view(id) in callbacks fired during building
		// already finds it.
		self.views.put(id, s);
		self.build(s);
	}

	static WebView view(int id) {
		// Returns null for a missing activity, an unknown id or a view awaiting rebuild; the
		// wrappers below then do nothing.
		var s = self == null ? null : self.views.get(id);
		return s == null ? null : s.view;
	}

	static void eval(int id, String script) {
		var v = view(id);
		if (v != null) v.evaluateJavascript(script, null);
	}

	static void loadUrl(int id, String url) {
		var v = view(id);
		if (v != null) v.loadUrl(url);
	}

	static void reload(int id) {
		var v = view(id);
		if (v != null) v.reload();
	}

	static void focus(int id) {
		var v = view(id);
		if (v != null) v.requestFocus();
	}

	static boolean canGoBack(int id) {
		var v = view(id);
		return v != null && v.canGoBack();
	}

	static void setVisible(int id, boolean visible) {
		var s = self.views.get(id);
		if (s == null) return;
		// Stored in the Spec even without a live view, so a rebuild after a crash keeps the latest
		// visibility.
		s.visible = visible;
		if (s.view != null) s.view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	static void setBounds(int id, int x, int y, int w, int h) {
		var s = self.views.get(id);
		if (s == null) return;
		// Kept in the Spec for the same reason; params turns them into size and margins.
		s.x = x; s.y = y; s.w = w; s.h = h;
		if (s.view != null) s.view.setLayoutParams(params(s));
	}

	static void setTextZoom(int id, int zoom) {
		var v = view(id);
		// Not stored in the Spec, so a view rebuilt after a crash starts from its build settings
		// again.
		if (v != null) v.getSettings().setTextZoom(zoom);
	}

	static void destroyView(int id) {
		Spec s = self.views.get(id);
		if (s == null) return;
		// Removed before destroying, so a postMessage already queued for this id finds no view and
		// is dropped.
		self.views.remove(id);
		if (s.view != null) {
			((ViewGroup) s.view.getParent()).removeView(s.view);
			s.view.destroy();
		}
	}

	static String getCookies(String url) {
		// Returns what CookieManager stores for that URL, null when it holds none.
		return CookieManager.getInstance().getCookie(url);
	}

	/** Expires a cookie of the given host. */
	static void expireCookie(String domain, String name) {
		var cm = CookieManager.getInstance();
		var base = "https://" + domain + "/";
		// Set with Path=/ plus Max-Age=0, also with Domain, .Domain and
		// over http://.
		var kill = name + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/";
		cm.setCookie(base, kill);
		cm.setCookie(base, kill + "; Domain=" + domain);
		cm.setCookie(base, kill + "; Domain=." + domain);
		cm.setCookie("http://" + domain + "/", kill);
		// flush writes the expiry to persistent storage right away instead of waiting for onPause.
		cm.flush();
	}

	static void toBackground() {
		// true moves the task back even when this activity is not its root.
		self.moveTaskToBack(true);
	}

	// File picker and sharing

	private static final int REQ_PICK = 1, REQ_CHOOSER = 2, REQ_AUTH = 3;
	/**
	 * Permission request code matched in onRequestPermissionsResult.
	 */
	static final int REQ_MIC = 5;
	/**
	 * One slot only: a second pickFile before the first result overwrites the purpose reported for
	 * it.
	 */
	String pickPurpose;
	/**
	 * At most one page request waits for the Android permission dialog; it is always answered and
	 * cleared there.
	 */
	PermissionRequest pendingMic;

	/** Grants microphone capture, asking for the Android permission first if needed. */
	void grantMic(PermissionRequest request) {
		// Three cases: permission already held grants at once; another request already waiting
		// denies this one; otherwise it is parked and the system dialog is shown.
		if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
				== android.content.pm.PackageManager.PERMISSION_GRANTED) {
			request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
		} else if (pendingMic != null) {
			request.deny();
		} else {
			pendingMic = request;
			requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_MIC);
		}
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
		super.onRequestPermissionsResult(code, perms, results);
		if (code == REQ_MIC && pendingMic != null) {
			// An empty results array (interrupted dialog) counts as refusal.
			if (results.length > 0
					&& results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
				pendingMic.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
			} else {
				pendingMic.deny();
			}
			// Cleared so the next page request can trigger the dialog again.
			pendingMic = null;
		}
	}

	static void pickFile(String purpose, String mime) {
		self.pickPurpose = purpose;
		// CATEGORY_OPENABLE limits the picker to documents that openInputStream can read, which
		// onActivityResult relies on.
		var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.setType(mime);
		try {
			self.startActivityForResult(intent, REQ_PICK);
		} catch (ActivityNotFoundException e) {
			// With no picker app nothing is reported back to native code for this purpose.
			Log.w(TAG, e);
		}
	}

	static void shareText(String subject, String text) {
		var send = new Intent(Intent.ACTION_SEND)
			.setType("text/plain")
			.putExtra(Intent.EXTRA_SUBJECT, subject)
			.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser title comes from native translation of the fixed text.
		self.startActivity(Intent.createChooser(send, nativeTr("Teilen")));
	}

	/**
	 * Opens a URL with another app. If no app handles it, only a warning is
	 * logged.
	 */
	static void viewUrl(String url) {
		try {
			self.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Keine App für " + url);
		}
	}

	/** Launches an installed app, otherwise its store page. */
	static void openApp(String packageName) {
		var pm = self.getPackageManager();
		// Null when the package is not installed or has no launcher activity.
		var intent = pm.getLaunchIntentForPackage(packageName);
		if (intent == null) {
			intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + packageName));
		}
		try {
			self.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			// No store app handles the market link, so the web store page is tried; viewUrl only
			// logs if that fails too.
			viewUrl("https://play.google.com/store/apps/details?id=" + packageName);
		}
	}

	/** Puts text on the clipboard; with secret=true additionally flagged
	 * EXTRA_IS_SENSITIVE. */
	static boolean setClipboard(String text, boolean secret) {
		try {
			var clipboard = self.getSystemService(ClipboardManager.class);
			// The label is the marker clearClipboard later matches, so only clips made with
			// secret=true can be auto-cleared.
			var clip = ClipData.newPlainText(secret ? CLIP_SECRET : "Zeki", text);
			if (secret) {
				var extra = new PersistableBundle();
				extra.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
				// The flag asks the system to hide the clip content in clipboard previews.
				clip.getDescription().setExtras(extra);
			}
			clipboard.setPrimaryClip(clip);
			return true;
		} catch (RuntimeException e) {
			Log.w(TAG, e);
			return false;
		}
	}

	/** Clipboard label of passwords; only these are auto-cleared. */
	private static final String CLIP_SECRET = "Zeki-Passwort";

	/**
	 * Clipboard auto-clear: empties the clipboard only if it still holds
	 * such a password (anything copied in the meantime is kept).
	 */
	static void clearClipboard() {
		// Runs later on the main thread regardless of the caller's thread.
		ui.post(() -> {
			var clipboard = self.getSystemService(ClipboardManager.class);
			var desc = clipboard.getPrimaryClipDescription();
			// The label is a CharSequence, hence contentEquals; unlabeled or other clips are left
			// alone.
			if (desc != null && desc.getLabel() != null && CLIP_SECRET.contentEquals(desc.getLabel())) {
				clipboard.clearPrimaryClip();
			}
		});
	}

	/**
	 * Asks for the device lock (PIN/Pattern/Biometrics). Without a set lock,
	 * it is confirmed immediately. The result goes to native code in any case.
	 */
	static void confirm(String title) {
		var km = self.getSystemService(KeyguardManager.class);
		if (!km.isDeviceSecure()) {
			// Without a device lock there is nothing to confirm, so success is reported
			// synchronously.
			nativeAuthResult(true);
			return;
		}
		var intent = km.createConfirmDeviceCredentialIntent("Zeki Browser", title);
		if (intent == null) {
			nativeAuthResult(true);
			return;
		}
		// The outcome reaches native code from onActivityResult under REQ_AUTH.
		self.startActivityForResult(intent, REQ_AUTH);
	}

	/**
	 * Sets the app's night mode: 0 = follow the system, 1 = light, 2 = dark.
	 * Only on Android 12+.
	 */
	static void setNightMode(int mode) {
		// setApplicationNightMode exists only from API level 31.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
		int[] modes = {
			UiModeManager.MODE_NIGHT_AUTO,
			UiModeManager.MODE_NIGHT_NO,
			UiModeManager.MODE_NIGHT_YES,
		};
		// Out-of-range modes are clamped: −1 follows the system, 7 means dark.
		self.getSystemService(UiModeManager.class).setApplicationNightMode(modes[Math.max(0, Math.min(2, mode))]);
	}

	/**
	 * The symmetric key of the vault as a hex string. Generated on demand.
	 * It is encrypted with an Android Keystore key and only stored that way
	 * as a file. No clear text key on disk.
	 */
	private static final String KEY_ALIAS = "zeki-tresor";

	/**
	 * synchronized so two callers cannot both find no file and each write a different key.
	 */
	static synchronized String vaultKey() {
		try {
			var ks = KeyStore.getInstance("AndroidKeyStore");
			// The Android keystore needs load(null) before use; there is no password or stream.
			ks.load(null);
			// The wrapping AES-GCM key is created once and never leaves the keystore.
			if (!ks.containsAlias(KEY_ALIAS)) {
				var gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
				gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
				gen.generateKey();
			}
			var secret = ks.getKey(KEY_ALIAS, null);

			var file = new File(self.getFilesDir(), "tresor-schluessel.bin");
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			byte[] material;
			// Existing file: unwrap. Missing file: create and wrap a new key.
			if (file.exists()) {
				// [0..12)=IV, then ciphertext + tag.
				var raw = readAll(new FileInputStream(file));
				cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, raw, 0, 12));
				// doFinal checks the tag; a changed file or a lost keystore key throws and ends in
				// the null return below.
				material = cipher.doFinal(raw, 12, raw.length - 12);
			} else {
				// 32 random bytes give a 256-bit key, returned as 64 hex characters.
				material = new byte[32];
				new SecureRandom().nextBytes(material);
				// No IV is passed, so the keystore picks a random one; getIV returns it (12 bytes
				// for GCM), matching the read path.
				cipher.init(Cipher.ENCRYPT_MODE, secret);
				byte[] iv = cipher.getIV();
				byte[] ct = cipher.doFinal(material);
				try (var out = new FileOutputStream(file)) {
					out.write(iv);
					out.write(ct);
				}
			}
			var hex = new StringBuilder();
			// %02x renders a negative byte as its unsigned value, so −1 becomes "ff".
			for (byte b : material) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			Log.e(TAG, "Tresor-Schlüssel", e);
			// Any failure yields null, so callers must handle a missing key.
			return null;
		}
	}

	// Native PDF rendering: pages are returned as JPEG. The last opened
	// document stays open for the following calls.

	private static PdfRenderer pdf;
	/**
	 * Path of the open renderer; null forces openPdf to reopen on the next call.
	 */
	private static String pdfPath;

	static synchronized int pdfPageCount(String path) {
		try {
			// Returns −1 when the file cannot be opened or read.
			return openPdf(path).getPageCount();
		} catch (Exception e) {
			Log.w(TAG, e);
			// Resetting the path makes the next call reopen instead of reusing a renderer that may
			// be broken.
			pdfPath = null;
			return -1;
		}
	}

	static synchronized byte[] pdfPage(String path, int index, int width) {
		try {
			var r = openPdf(path);
			// An out-of-range index returns null but keeps the document open.
			if (index < 0 || index >= r.getPageCount()) return null;
			try (var page = r.openPage(index)) {
				// Height keeps the page aspect ratio: a 612×792 page at width 1000 gives
				// round(1294.1) = 1294.
				int height = Math.round((float) width * page.getHeight() / page.getWidth());
				var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				// White base because unpainted PDF areas stay transparent and JPEG has no alpha.
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				var out = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
				// The pixels are freed once the JPEG bytes are in the stream.
				bitmap.recycle();
				return out.toByteArray();
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			pdfPath = null;
			return null;
		}
	}

	private static PdfRenderer openPdf(String path) throws IOException {
		if (!path.equals(pdfPath)) {
			if (pdf != null) pdf.close();
			// Cleared before opening, so a failed open leaves no closed renderer behind; pdfPath
			// still names the old file until the catch resets it.
			pdf = null;
			pdf = new PdfRenderer(ParcelFileDescriptor.open(
				new File(path), ParcelFileDescriptor.MODE_READ_ONLY));
			pdfPath = path;
		}
		return pdf;
	}

	@Override
	public void onBackPressed() {
		// A fullscreen custom view takes back first: the page is told it was hidden, then it is
		// removed.
		if (customView != null) {
			if (customCallback != null) customCallback.onCustomViewHidden();
			hideCustomView();
		} else {
			// Otherwise native code decides what back means.
			nativeBack();
		}
	}

	static FrameLayout.LayoutParams params(Spec s) {
		// Width and height become the layout size, and x and y become margins inside the
		// FrameLayout layer.
		var p = new FrameLayout.LayoutParams(s.w, s.h);
		p.leftMargin = s.x;
		p.topMargin = s.y;
		return p;
	}

	/** Creates the WebView and loads it. */
	void build(Spec s) {
		// Also used to rebuild a crashed view; Spec fields then decide the new view's state.
		var v = new WebView(this);
		s.view = v;

		var settings = v.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// window.open lands in onCreateWindow and is forwarded to native code.
		settings.setSupportMultipleWindows(true);
		// Multiple windows are on so window.open reaches onCreateWindow, but scripts cannot open
		// them without a gesture.
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		// Drop the WebView marker "; wv" from the user agent.
		settings.setUserAgentString(
			settings.getUserAgentString().replace("; wv)", ")"));

		if (s.content) {
			// Content views get pinch zoom without on-screen buttons and desktop-style viewport
			// handling.
			settings.setBuiltInZoomControls(true);
			settings.setDisplayZoomControls(false);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		} else {
			// UI views keep a fixed text size and are transparent so the content layer shows
			// through.
			settings.setTextZoom(100);
			v.setBackgroundColor(Color.TRANSPARENT);
		}

		// The id, not the WebView, is captured, so messages after a rebuild go to the new view and
		// after destroyView are dropped.
		int id = s.id;
		v.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void postMessage(String message) {
				// Bridge methods run on a WebView background thread, so the call is moved to the
				// main thread before touching the view.
				ui.post(() -> {
					var wv = view(id);
					// The page's current URL is sent, or "" when there is none, so native code
					// knows which page spoke.
					if (wv != null) nativeIpc(id, wv.getUrl() == null ? "" : wv.getUrl(), message);
				});
			}
		}, "ipc");

		v.setWebViewClient(new Client(s));
		v.setWebChromeClient(new Chrome(s));
		// Downloads are handed to native code with a guessed file name, the URL's cookies and the
		// page's user agent.
		v.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) ->
			nativeDownload(id, url,
				URLUtil.guessFileName(url, contentDisposition, mimeType),
				CookieManager.getInstance().getCookie(url), userAgent));

		v.setVisibility(s.visible ? View.VISIBLE : View.GONE);
		(s.content ? contentLayer : uiLayer).addView(v, params(s));

		if (s.html != null) {
			v.loadDataWithBaseURL("http://ui.localhost/", s.html, "text/html", "utf-8", "http://ui.localhost/");
		} else if (s.url != null) {
			v.loadUrl(s.url);
		}
	}

	/** Runs the spec's script in the page, if it has one. */
	void inject(Spec s, WebView v) {
		// Called from page start, progress and page finish, so the script must cope with running
		// repeatedly.
		if (s.script != null) v.evaluateJavascript(s.script, null);
	}

	/** Requests, navigation and page events, routed to the native side. */
	final class Client extends WebViewClient {
		final Spec spec;

		Client(Spec spec) {
			this.spec = spec;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			String url = request.getUrl().toString();
			// Only http and https reach native code; other schemes return null and WebView handles
			// them itself.
			if (!url.startsWith("http")) return null;
			String range = null;
			// Header names are matched case-insensitively; with duplicates, the last one wins.
			for (var header : request.getRequestHeaders().entrySet()) {
				if (header.getKey().equalsIgnoreCase("range")) {
					range = header.getValue();
				}
			}
			byte[] reply = nativeIntercept(spec.id, url, request.getMethod(), range,
				request.isForMainFrame());
			// Null from native code means the request goes to the network as usual.
			return reply == null ? null : response(reply);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// String.valueOf turns a missing scheme into "null", which falls to the default
			// branch.
			var scheme = String.valueOf(request.getUrl().getScheme()).toLowerCase();
			switch (scheme) {
				case "http", "https", "data", "blob", "javascript", "about" -> {
					// These schemes stay inside the WebView.
					return false;
				}
				default -> {
					// mailto:, maps:, googlechrome:
					try {
						// intent: URIs pick their app
						// based on package and action.
						Intent intent = scheme.equals("intent")
							? Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME)
							: new Intent(Intent.ACTION_VIEW, request.getUrl());
						// BROWSABLE plus cleared component and selector means a link can only
						// reach activities that accept browsable intents, not a named component.
						intent.addCategory(Intent.CATEGORY_BROWSABLE)
							.setComponent(null).setSelector(null);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// No app: load browser_fallback_url if it is http(s).
							String fallback = intent.getStringExtra("browser_fallback_url");
							if (fallback != null && fallback.startsWith("http")) {
								view.loadUrl(fallback);
							}
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					// Non-web schemes are always consumed so the WebView never tries to load them.
					return true;
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			spec.injected = false;
			// The first of the three script injections for this load.
			inject(spec, view);
			nativePageLoad(spec.id, true, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			inject(spec, view);
			nativePageLoad(spec.id, false, url);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			Log.w(TAG, "WebView " + spec.id + " beendet (Absturz: " + detail.didCrash() + ")");
			// A late callback for a view this spec no longer owns is swallowed.
			if (spec.view != view) return true;
			// Read before destroy, as the view is unusable afterwards.
			String url = view.getUrl();

			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			view.destroy();
			spec.view = null;
			// No rebuild once the activity is gone.
			if (isDestroyed()) return true;

			// The view is rebuilt; a content view resumes at its last URL.
			if (spec.content && url != null) spec.url = url;

			// Back-off against loops: after more than three crashes, each within
			// a minute of the last, a content view gets about:blank instead.
			long now = SystemClock.elapsedRealtime();
			// Example: crashes at 0 s, 20 s, 50 s and 70 s count 1, 2, 3, 4; the fourth loads
			// about:blank. A gap of over 60 s resets the count to 1.
			spec.crashes = now - spec.lastCrash < 60000 ? spec.crashes + 1 : 1;
			spec.lastCrash = now;
			if (spec.content && spec.crashes > 3) {
				spec.url = "about:blank";
				// html is cleared because build would otherwise prefer it over the url.
				spec.html = null;
			}
			build(spec);
			// true tells WebView the loss was handled, so the app process is not killed.
			return true;
		}
	}

	/** Title, permissions, creating windows and the file picker. */
	final class Chrome extends WebChromeClient {
		final Spec spec;

		Chrome(Spec spec) {
			this.spec = spec;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			nativeTitle(spec.id, title);
		}

		@Override
		public void onPermissionRequest(PermissionRequest request) {
			// Only the microphone, and only for http/https origins. The answer
			// is asked once per origin and remembered.
			boolean mic = true;
			// mic stays true only if every requested resource is audio capture.
			for (String resource : request.getResources()) {
				if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) mic = false;
			}
			final String origin = String.valueOf(request.getOrigin());
			if (!mic || !origin.startsWith("http")) {
				request.deny();
				return;
			}
			// Per-origin answers persist in private preferences under the origin string.
			var prefs = getSharedPreferences("mikrofon", MODE_PRIVATE);
			if (prefs.contains(origin)) {
				if (prefs.getBoolean(origin, false)) {
					grantMic(request);
				} else {
					request.deny();
				}
				return;
			}
			new AlertDialog.Builder(MainActivity.this)
				.setTitle(nativeTr("Mikrofon verwenden?"))
				.setMessage(nativeTr("%s möchte auf dein Mikrofon zugreifen.")
					.replace("%s", String.valueOf(Uri.parse(origin).getHost())))
				.setPositiveButton(nativeTr("Erlauben"), (d, w) -> {
					// The choice is saved before granting, so the next request from this origin
					// skips the dialog.
					prefs.edit().putBoolean(origin, true).apply();
					grantMic(request);
				})
				.setNegativeButton(nativeTr("Ablehnen"), (d, w) -> {
					prefs.edit().putBoolean(origin, false).apply();
					request.deny();
				})
				.setOnCancelListener(d -> request.deny())
				.show();
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Early injection, once per page load (see Client).
			if (progress >= 20 && !spec.injected) {
				spec.injected = true;
				inject(spec, view);
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message msg) {
			// The popup gets an off-screen WebView used only to learn its first real URL, which
			// opens in native code.
			var tmp = new WebView(MainActivity.this);
			tmp.setWebViewClient(new WebViewClient() {
				boolean done;

				void take(WebView v, String url) {
					// about:blank is skipped because popups often start there before navigating;
					// done keeps it to one report.
					if (done || url == null || url.equals("about:blank")) return;
					done = true;
					nativeNewWindow(spec.id, url);
					// Destroy is posted so the view is not torn down inside its own callback.
					ui.post(v::destroy);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
					take(v, r.getUrl().toString());
					return true;
				}

				@Override
				public void onPageStarted(WebView v, String url, Bitmap favicon) {
					take(v, url);
					v.stopLoading();
				}
			});
			// If the opener leaves the window first, the temporary view is destroyed with it.
			view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {}

				@Override
				public void onViewDetachedFromWindow(View v) {
					tmp.destroy();
				}
			});
			((WebView.WebViewTransport) msg.obj).setWebView(tmp);
			// Sending the message hands the new WebView to the opener; without it the popup is
			// never attached.
			msg.sendToTarget();
			return true;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Any earlier custom view is removed first, so at most one is shown.
			hideCustomView();
			customView = view;
			customCallback = callback;
			// Added to root above both layers, so it covers everything.
			root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		}

		@Override
		public void onHideCustomView() {
			hideCustomView();
		}

		@Override
		public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
				FileChooserParams params) {
			// A pending callback is answered with null before being replaced, since WebView
			// expects every chooser callback to be answered.
			if (chooserCallback != null) chooserCallback.onReceiveValue(null);
			chooserCallback = callback;
			try {
				startActivityForResult(params.createIntent(), REQ_CHOOSER);
				return true;
			} catch (ActivityNotFoundException e) {
				chooserCallback = null;
				// false tells WebView no chooser was shown.
				return false;
			}
		}
	}

	ValueCallback<Uri[]> chooserCallback;
	View customView;
	WebChromeClient.CustomViewCallback customCallback;

	void hideCustomView() {
		// Does not call the callback; onBackPressed does that itself, while onHideCustomView comes
		// from the page side.
		if (customView == null) return;
		root.removeView(customView);
		customView = null;
		customCallback = null;
	}

	/** Builds a response from the native reply: status line, Content-Type,
	 * header lines, a blank line, then the body. */
	static WebResourceResponse response(byte[] reply) {
		// Example: "200\ntext/html; charset=utf-8\nCache-Control: no-store\n\n<p>" gives status
		// 200, mime text/html, encoding utf-8, one header and body "<p>".
		int split = 0;
		while (split + 1 < reply.length && !(reply[split] == '\n' && reply[split + 1] == '\n')) split++;
		var head = new String(reply, 0, split, StandardCharsets.UTF_8).split("\n");
		// The first line must be an integer or parseInt throws.
		int status = Integer.parseInt(head[0].trim());
		// Without a type line the body is treated as generic binary data.
		String type = head.length > 1 ? head[1] : "application/octet-stream";
		String mime = type, encoding = null;
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			mime = type.substring(0, semicolon).trim();
			int charset = type.indexOf("charset=");
			// Everything after "charset=" becomes the encoding: "text/html; charset=utf-8" gives
			// "utf-8".
			if (charset >= 0) encoding = type.substring(charset + 8).trim();
		}
		var headers = new HashMap<String, String>();
		for (int i = 2; i < head.length; i++) {
			int colon = head[i].indexOf(':');
			// Lines without a name before the colon are skipped.
			if (colon > 0) {
				headers.put(head[i].substring(0, colon).trim(),
					head[i].substring(colon + 1).trim());
			}
		}
		// Pages may read these replies from any origin.
		headers.put("Access-Control-Allow-Origin", "*");
		// Without an empty line bodyStart equals the reply length, so the body is empty.
		int bodyStart = Math.min(reply.length, split + 2);
		var body = new ByteArrayInputStream(reply, bodyStart, reply.length - bodyStart);
		return new WebResourceResponse(mime, encoding, status,
			status < 300 ? "OK" : "Fehler", headers, body);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onActivityResult(int code, int result, Intent data) {
		super.onActivityResult(code, result, data);
		// Chooser results go to the page, even on cancel, through parseResult.
		if (code == REQ_CHOOSER) {
			if (chooserCallback != null) {
				chooserCallback.onReceiveValue(
					WebChromeClient.FileChooserParams.parseResult(result, data));
			}
			// Cleared even when no callback was waiting, so a stale one is never reused.
			chooserCallback = null;
			return;
		}
		if (code == REQ_AUTH) {
			nativeAuthResult(result == RESULT_OK);
			return;
		}
		// Only a successful pick that returned a URI continues.
		if (code != REQ_PICK || result != RESULT_OK || data == null || data.getData() == null) return;

		final Uri uri = data.getData();
		// Captured now because a later pickFile could overwrite the field before the thread
		// finishes.
		final String purpose = pickPurpose;
		// Copy off the UI thread, the stream can be large.
		new Thread(() -> {
			try {
				var dir = new File(getFilesDir(), "Dateien");
				dir.mkdirs();
				// Slashes become underscores so the name stays inside Dateien; a file of the same
				// name is overwritten.
				var dest = new File(dir, displayName(uri).replace('/', '_'));
				try (var in = getContentResolver().openInputStream(uri);
						var out = new FileOutputStream(dest)) {
					byte[] buf = new byte[65536];
					for (int read; (read = in.read(buf)) > 0;) out.write(buf, 0, read);
				}
				// Native code sees the path only after a complete copy, on the main thread;
				// failures are only logged.
				ui.post(() -> nativeFilePicked(purpose, dest.getAbsolutePath()));
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}).start();
	}

	String displayName(Uri uri) {
		try (var c = getContentResolver().query(uri,
				new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			// Uses the provider's display name; otherwise the URI's last segment, then "datei".
			if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
		} catch (Exception ignored) {}
		var path = uri.getLastPathSegment();
		return path == null ? "datei" : path;
	}

	/** Reads the stream to the end and closes it. */
	static byte[] readAll(InputStream in) throws IOException {
		// try (in) closes the caller's stream even when reading fails.
		try (in) {
			var out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int read; (read = in.read(buf)) > 0;) out.write(buf, 0, read);
			return out.toByteArray();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists cookies whenever the app leaves the foreground.
		CookieManager.getInstance().flush();
	}

	@Override
	protected void onDestroy() {
		// Views are destroyed but specs stay in the map.
		for (int i = 0; i < views.size(); i++) {
			var s = views.valueAt(i);
			if (s.view != null) {
				if (s.view.getParent() != null) {
					((ViewGroup) s.view.getParent()).removeView(s.view);
				}
				s.view.destroy();
				s.view = null;
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		// Must happen before native code or any static helper runs.
		self = this;

		// The window resizes for the keyboard so content is not hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().setStatusBarColor(0xFF24287A);
		getWindow().setNavigationBarColor(0xFF1E2170);

		// Two layers: content below, rendered ui views above.
		root = new FrameLayout(this);
		contentLayer = new FrameLayout(this);
		uiLayer = new FrameLayout(this);
		root.addView(contentLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		root.addView(uiLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		// Android 15+ draws edge-to-edge: the root is padded by what the
		// system bars, the display cutout and the keyboard cover.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			var inset = new FrameLayout(this);
			// The padding area uses the same colour value as the status bar.
			inset.setBackgroundColor(0xFF24287A);
			inset.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
			inset.setOnApplyWindowInsetsListener((v, insets) -> {
				var bars = insets.getInsets(WindowInsets.Type.systemBars()
					| WindowInsets.Type.displayCutout()
					| WindowInsets.Type.ime());
				v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				// Consumed so the inner layers never apply the same insets again.
				return WindowInsets.CONSUMED;
			});
			setContentView(inset);
		} else {
			setContentView(root);
		}
		// Cookies must be accepted for sessions to work in every WebView.
		CookieManager.getInstance().setAcceptCookie(true);

		// Native code starts with the first known size; later size changes
		// are reported to it.
		root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or_, ob) -> {
			int w = r - l, h = b - t;
			// Empty layouts are ignored, so nativeStart never gets a zero size.
			if (w <= 0 || h <= 0) return;
			// After start, layouts that keep the size report nothing.
			if (w == or_ - ol && h == ob - ot && started) return;

			if (!started) {
				started = true;
				var downloads = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS);
				var external = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				// The app-specific download folder is preferred; without external storage a
				// Download folder in internal storage is used.
				var downloadDir = external != null ? external.getAbsolutePath()
					: new File(getFilesDir(), "Download").getAbsolutePath();
				float density = getResources().getDisplayMetrics().density;
				// Posted so native start runs after this layout pass.
				ui.post(() -> nativeStart(getFilesDir().getAbsolutePath(),
					downloads.getAbsolutePath(), downloadDir, w, h, density));
				return;
			}
			// Size changed, e.g. by rotation.
			ui.post(() -> nativeResized(w, h));
		});
	}

	// Natives.

	static native void nativeStart(String filesDir, String downloads, String downloadDir, int w, int h, float density);
	static native void nativePump();
	static native void nativeTimer();
	static native void nativeResized(int w, int h);
	/**
	 * started is true from onPageStarted and false from onPageFinished.
	 */
	static native void nativePageLoad(int id, boolean started, String url);
	static native void nativeTitle(int id, String title);
	static native void nativeIpc(int id, String url, String message);
	static native void nativeNewWindow(int id, String url);
	static native void nativeBack();
	static native void nativeFilePicked(String purpose, String path);
	static native void nativeAuthResult(boolean ok);
	/** Translates a German UI text. */
	static native String nativeTr(String text);
	/** @return the reply (status line, Content-Type, header lines, body; see
	 * response) or null to load it from the network. */
	static native byte[] nativeIntercept(int id, String url, String method, String range, boolean mainFrame);
	static native void nativeDownload(int id, String url, String fileName, String cookies, String userAgent);
}
