// The native core behind MainActivity.
#include <jni.h>
#include <curl/curl.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <fcntl.h>
#include <sys/stat.h>
#include <unistd.h>
#include <cerrno>
#include <chrono>
#include <cstring>
#include <fstream>
#include <mutex>
#include <regex>
#include <sstream>
#include <string>
#include <thread>
#include <vector>
#include "ui.h"
using namespace std;

static JavaVM* vm;
static jclass cls;

static JNIEnv* env() {
	JNIEnv* e;
	if (vm->GetEnv((void**) &e, JNI_VERSION_1_6) != JNI_OK) vm->AttachCurrentThread((void**) &e, nullptr);
	return e;
}

static jstring js(const string& s) { return env()->NewStringUTF(s.c_str()); }

static string str(jstring s) {
	if (!s) return "";
	auto c = env()->GetStringUTFChars(s, nullptr);
	string r = c;
	env()->ReleaseStringUTFChars(s, c);
	return r;
}

#define CALL(typ, name, sig, ...) env()->CallStatic##typ##Method(cls, env()->GetStaticMethodID(cls, name, sig), ##__VA_ARGS__)
#define F(typ, name, ...) extern "C" JNIEXPORT typ JNICALL Java_local_zeki_browser_MainActivity_##name(JNIEnv* e, jclass, ##__VA_ARGS__)

static void eval(int id, const string& s) { CALL(Void, "eval", "(ILjava/lang/String;)V", id, js(s)); }
static void setBounds(int id, int x, int y, int w, int h) { CALL(Void, "setBounds", "(IIIII)V", id, x, y, w, h); }

// Translation: German as is, English for any other locale.
static const char* EN[][2] = {
	{"Zurück", "Back"}, {"Suche oder Adresse", "Search or address"}, {"Neu laden", "Reload"}, {"Menü", "Menu"},
	{"Neuer Tab", "New tab"}, {"Seite", "Page"}, {"Teilen", "Share"}, {"In App öffnen", "Open in app"},
	{"Cookies löschen", "Delete cookies"}, {"PDF öffnen", "Open PDF"}, {"Einstellungen", "Settings"},
	{"Nachtmodus", "Night mode"}, {"Hell", "Light"}, {"Dunkel", "Dark"}, {"Textgröße", "Text size"},
	{"Tresor", "Vault"}, {"Tresor entsperren", "Unlock vault"}, {"Ziel", "Target"}, {"Nutzer", "User"},
	{"Passwort", "Password"}, {"Speichern", "Save"}, {"Schließen", "Close"}, {"läuft", "running"},
	{"fertig", "done"}, {"fehlgeschlagen", "failed"}, {"Kopieren", "Copy"}, {"Öffnen", "Open"},
	{"Nicht bestätigt", "Not confirmed"}, {"Bitte alle Felder ausfüllen", "Please fill in all fields"},
	{"Gespeichert", "Saved"}, {"Tresor kann nicht entschlüsselt werden", "The vault can't be decrypted"},
	{"PDF kann nicht geöffnet werden", "The PDF can't be opened"}, {"Mikrofon verwenden?", "Use the microphone?"},
	{"%s möchte auf dein Mikrofon zugreifen.", "%s wants to use your microphone."},
	{"Erlauben", "Allow"}, {"Ablehnen", "Deny"},
};

static string tr(const string& t) {
	auto e = env();
	auto l = e->FindClass("java/util/Locale");
	auto d = e->CallStaticObjectMethod(l, e->GetStaticMethodID(l, "getDefault", "()Ljava/util/Locale;"));
	if (str((jstring) e->CallObjectMethod(d, e->GetMethodID(l, "getLanguage", "()Ljava/lang/String;"))) == "de") return t;
	for (auto& p : EN) if (t == p[0]) return p[1];
	return t;
}

// A JS string literal.
static string q(const string& s) {
	string r = "\"";
	char b[8];
	for (unsigned char c : s) {
		if (c == '"' || c == '\\') r += '\\', r += c;
		else if (c < 0x20 || c == '<') snprintf(b, 8, "\\u%04x", c), r += b;
		else r += c;
	}
	return r + "\"";
}

static string enc(const string& s) {
	string r;
	char b[4];
	for (unsigned char c : s) {
		if (isalnum(c) || (c && strchr("-_.~/", c))) r += c;
		else snprintf(b, 4, "%%%02X", c), r += b;
	}
	return r;
}

static string dec(const string& s) {
	string r;
	for (size_t i = 0; i < s.size(); i++) {
		if (s[i] == '%' && i + 2 < s.size()) r += (char) strtol(s.substr(i + 1, 2).c_str(), nullptr, 16), i += 2;
		else r += s[i] == '+' ? ' ' : s[i];
	}
	return r;
}

static string host(const string& u) {
	auto a = u.find("://");
	if (a == string::npos) return "";
	a += 3;
	return u.substr(a, u.find_first_of(":/?#", a) - a);
}

static string lies(const string& pfad) {
	ifstream f(pfad, ios::binary);
	return string(istreambuf_iterator<char>(f), {});
}

static void mkdirs(const string& p) {
	for (size_t i = 1; (i = p.find('/', i)) != string::npos; i++) mkdir(p.substr(0, i).c_str(), 0755);
	mkdir(p.c_str(), 0755);
}

struct Tab { int id; string url, titel; bool laedt; };
struct Eintrag { string ziel, nutzer, passwort; };
struct Download { string name, pfad; int zustand; long kb; };	// zustand: 0 läuft, 1 fertig, 2 fehlgeschlagen

static vector<Tab> tabs;
static vector<Eintrag> tresor;
static vector<Download> dls;
static mutex dlSperre;
static string dateien, downloads, downloadDir;
static int aktuell, naechste, W, H, leiste, nacht, zoom;
static bool panel, offen;

static Tab* tab(int id) {
	for (auto& t : tabs) if (t.id == id) return &t;
	return nullptr;
}

// Hands the whole state to the ui page.
static void zeige() {
	string t, d, v;
	for (auto& x : tabs) t += "[" + to_string(x.id) + "," + q(x.titel) + "," + q(x.url) + "," + (x.laedt ? "1" : "0") + "],";
	{
		lock_guard<mutex> l(dlSperre);
		for (auto& x : dls) d += "[" + q(x.name) + "," + to_string(x.zustand) + "," + to_string(x.kb) + "],";
	}
	if (offen) for (auto& x : tresor) v += "[" + q(x.ziel) + "," + q(x.nutzer) + "],";
	auto a = tab(aktuell);
	eval(1, "ui.z({t:[" + t + "],c:" + to_string(aktuell) + ",a:" + q(a ? a->url : "") + ",p:" + (panel ? "1" : "0")
		+ ",n:" + to_string(nacht) + ",z:" + to_string(zoom) + ",d:[" + d + "],v:[" + v + "]})");
}

static void melde(const string& s) { eval(1, "ui.m(" + q(tr(s)) + ")"); }

static void zeigePanel(bool p) {
	panel = p;
	setBounds(1, 0, 0, W, p ? H : leiste);
}

static void wechsle(int id) {
	aktuell = id;
	for (auto& t : tabs) CALL(Void, "setVisible", "(IZ)V", t.id, t.id == id);
	zeigePanel(false);
	CALL(Void, "focus", "(I)V", id);
	zeige();
}

static void neuerTab(const string& url) {
	int id = naechste++;
	tabs.push_back({id, url, "", false});
	CALL(Void, "createView", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZIIII)V",
		id, js(url), nullptr, js(SKRIPT), true, true, 0, leiste, W, H - leiste);
	CALL(Void, "setTextZoom", "(II)V", id, zoom);
	wechsle(id);
}

static void speichereEinstellungen() {
	ofstream(dateien + "/einstellungen") << "nacht=" << nacht << "\nzoom=" << zoom << "\n";
}

// Back: closes the panel, else goes back in the tab's history; false if neither.
static bool zurueck() {
	if (panel) zeigePanel(false), zeige();
	else if (CALL(Boolean, "canGoBack", "(I)Z", aktuell)) eval(aktuell, "history.back()");
	else return false;
	return true;
}

// Vault: filesDir/tresor.bin = IV (12), AES-256-GCM ciphertext, tag (16).
static bool schluessel(unsigned char* k) {
	auto h = str((jstring) CALL(Object, "vaultKey", "()Ljava/lang/String;"));
	if (h.size() != 64) return false;
	for (int i = 0; i < 32; i++) k[i] = strtol(h.substr(i * 2, 2).c_str(), nullptr, 16);
	return true;
}

static bool ladeTresor() {
	tresor.clear();
	auto d = lies(dateien + "/tresor.bin");
	if (d.empty()) return true;
	unsigned char k[32];
	if (d.size() < 28 || !schluessel(k)) return false;
	auto u = (unsigned char*) d.data();
	string p(d.size() - 28, 0);
	int n = 0;
	auto c = EVP_CIPHER_CTX_new();
	bool ok = EVP_DecryptInit_ex(c, EVP_aes_256_gcm(), nullptr, k, u)
		&& EVP_DecryptUpdate(c, (unsigned char*) p.data(), &n, u + 12, p.size())
		&& EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, 16, u + d.size() - 16)
		&& EVP_DecryptFinal_ex(c, (unsigned char*) p.data() + n, &n);
	EVP_CIPHER_CTX_free(c);
	if (!ok) return false;
	istringstream in(p);
	for (string z, n, w; getline(in, z, '\t') && getline(in, n, '\t') && getline(in, w);) tresor.push_back({z, n, w});
	return true;
}

static bool speichereTresor() {
	unsigned char k[32];
	if (!schluessel(k)) return false;
	string p;
	for (auto& x : tresor) p += x.ziel + "\t" + x.nutzer + "\t" + x.passwort + "\n";
	string d(12 + p.size() + 16, 0);
	auto u = (unsigned char*) d.data();
	int n = 0;
	auto c = EVP_CIPHER_CTX_new();
	bool ok = RAND_bytes(u, 12) == 1 && EVP_EncryptInit_ex(c, EVP_aes_256_gcm(), nullptr, k, u)
		&& EVP_EncryptUpdate(c, u + 12, &n, (unsigned char*) p.data(), p.size())
		&& EVP_EncryptFinal_ex(c, u + 12 + n, &n)
		&& EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, 16, u + 12 + p.size());
	EVP_CIPHER_CTX_free(c);
	return ok && (ofstream(dateien + "/tresor.bin", ios::binary) << d).good();
}

static void oeffneDatei(const string& pfad) {
	bool pdf = pfad.size() > 4 && strcasecmp(pfad.c_str() + pfad.size() - 4, ".pdf") == 0;
	neuerTab(string("http://ui.localhost/") + (pdf ? "pdf" : "datei") + "?pfad=" + enc(pfad));
}

jint JNI_OnLoad(JavaVM* v, void*) {
	vm = v;
	cls = (jclass) env()->NewGlobalRef(env()->FindClass("local/zeki/browser/MainActivity"));
	curl_global_init(CURL_GLOBAL_DEFAULT);
	return JNI_VERSION_1_6;
}

F(void, nativeStart, jstring f, jstring d, jstring dd, jint w, jint h, jfloat density) {
	dateien = str(f), downloads = str(d), downloadDir = str(dd);
	W = w, H = h, leiste = (int) (56 * density + .5f);
	tabs.clear(), tresor.clear(), naechste = 2, panel = offen = false, nacht = 0, zoom = 100;
	ifstream in(dateien + "/einstellungen");
	for (string z; getline(in, z);) {
		if (!z.rfind("nacht=", 0)) nacht = atoi(z.c_str() + 6);
		if (!z.rfind("zoom=", 0)) zoom = atoi(z.c_str() + 5);
	}
	CALL(Void, "setNightMode", "(I)V", nacht);
	string s = SEITE, html;
	for (size_t i = 0, j; (j = s.find('~', i)) != string::npos; i = s.find('~', j + 1) + 1) html += s.substr(i, j - i) + tr(s.substr(j + 1, s.find('~', j + 1) - j - 1));
	html += s.substr(s.rfind('~') + 1);
	CALL(Void, "createView", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZIIII)V",
		1, nullptr, js(html), nullptr, true, false, 0, 0, W, leiste);
	neuerTab("about:blank");
}

F(void, nativeResized, jint w, jint h) {
	W = w, H = h;
	zeigePanel(panel);
	for (auto& t : tabs) setBounds(t.id, 0, leiste, W, H - leiste);
}

F(void, nativePageLoad, jint id, jboolean started, jstring url) {
	if (auto t = tab(id)) t->url = str(url), t->laedt = started, zeige();
}

F(void, nativeTitle, jint id, jstring title) {
	if (auto t = tab(id)) t->titel = str(title), zeige();
}

F(void, nativeNewWindow, jint, jstring url) { neuerTab(str(url)); }

F(void, nativeBack) {
	if (!zurueck()) CALL(Void, "toBackground", "()V");
}

F(void, nativeIpc, jint id, jstring url, jstring message) {
	vector<string> f;
	istringstream in(str(message));
	for (string x; getline(in, x, '\t');) f.push_back(x);
	auto a = [&](size_t i) { return i < f.size() ? f[i] : string(); };
	string c = a(0);
	int n = atoi(a(1).c_str());
	if (id != 1) {
		if (c == "anmeldung" && tab(id)) zeigePanel(true), zeige(), eval(1, "ui.a(" + q(a(1)) + "," + q(a(2)) + "," + q(a(3)) + ")");
		return;
	}
	if (str(url).rfind("http://ui.localhost/", 0)) return;
	auto t = tab(aktuell);
	if (c == "go") {
		auto x = a(1);
		if (regex_search(x, regex("^[a-zA-Z][a-zA-Z0-9+-]*:[^0-9\\s]"))) ;
		else if (x.find('.') != string::npos && x.find(' ') == string::npos) x = "https://" + x;
		else x = "https://duckduckgo.com/?q=" + enc(x);
		if (t) t->url = x, CALL(Void, "loadUrl", "(ILjava/lang/String;)V", aktuell, js(x)), wechsle(aktuell);
	} else if (c == "zurueck") zurueck();
	else if (c == "neuladen") CALL(Void, "reload", "(I)V", aktuell);
	else if (c == "menue" || c == "schliessen") zeigePanel(c == "menue"), zeige();
	else if (c == "tab-neu") neuerTab("about:blank"), CALL(Void, "focus", "(I)V", 1), eval(1, "ui.f()");
	else if (c == "tab" && tab(n)) wechsle(n);
	else if (c == "tab-zu" && tab(n)) {
		CALL(Void, "destroyView", "(I)V", n);
		tabs.erase(tabs.begin() + (tab(n) - tabs.data()));
		if (tabs.empty()) neuerTab("about:blank");
		else if (n == aktuell) wechsle(tabs.back().id);
		else zeige();
	} else if (c == "teilen" && t) CALL(Void, "shareText", "(Ljava/lang/String;Ljava/lang/String;)V", js(t->titel), js(t->url));
	else if (c == "app-oeffnen" && t) CALL(Void, "viewUrl", "(Ljava/lang/String;)V", js(t->url));
	else if (c == "cookies-loeschen" && t) {
		istringstream k(str((jstring) CALL(Object, "getCookies", "(Ljava/lang/String;)Ljava/lang/String;", js(t->url))));
		for (string x; getline(k, x, ';');) {
			x.erase(0, x.find_first_not_of(' '));
			if (!x.empty()) CALL(Void, "expireCookie", "(Ljava/lang/String;Ljava/lang/String;)V", js(host(t->url)), js(x.substr(0, x.find('='))));
		}
		CALL(Void, "reload", "(I)V", aktuell);
	} else if (c == "nacht") nacht = n, CALL(Void, "setNightMode", "(I)V", n), speichereEinstellungen(), zeige();
	else if (c == "zoom" && n > 0) {
		zoom = n;
		for (auto& x : tabs) CALL(Void, "setTextZoom", "(II)V", x.id, n);
		speichereEinstellungen(), zeige();
	} else if (c == "pdf-oeffnen") CALL(Void, "pickFile", "(Ljava/lang/String;Ljava/lang/String;)V", js("pdf"), js("application/pdf"));
	else if (c == "download") {
		string p;
		{
			lock_guard<mutex> l(dlSperre);
			if (n >= 0 && n < (int) dls.size() && dls[n].zustand == 1) p = dls[n].pfad;
		}
		if (!p.empty()) oeffneDatei(p);
	} else if (c == "tresor-auf") CALL(Void, "confirm", "(Ljava/lang/String;)V", js(tr("Tresor entsperren")));
	else if (c == "tresor-neu") {
		if (a(1).empty() || a(2).empty() || a(3).empty()) melde("Bitte alle Felder ausfüllen");
		else if (!ladeTresor()) melde("Tresor kann nicht entschlüsselt werden");
		else tresor.push_back({a(1), a(2), a(3)}), speichereTresor(), melde("Gespeichert"), zeige();
	} else if (offen && n >= 0 && n < (int) tresor.size()) {
		auto& x = tresor[n];
		if (c == "tresor-kopieren") CALL(Boolean, "setClipboard", "(Ljava/lang/String;Z)Z", js(x.passwort), true), CALL(Void, "wakeAt", "(J)V", (jlong) 30000);
		else if (c == "tresor-oeffnen" && x.ziel.find("://") != string::npos) neuerTab(x.ziel);
		else if (c == "tresor-oeffnen") CALL(Void, "openApp", "(Ljava/lang/String;)V", js(x.ziel));
	}
}

F(void, nativeFilePicked, jstring purpose, jstring path) {
	if (str(purpose) == "pdf") oeffneDatei(str(path));
}

F(void, nativeAuthResult, jboolean ok) {
	offen = ok && ladeTresor();
	zeige();
	if (!offen) melde(ok ? "Tresor kann nicht entschlüsselt werden" : "Nicht bestätigt");
}

F(void, nativePump) { zeige(); }

F(void, nativeTimer) { CALL(Void, "clearClipboard", "()V"); }

F(jstring, nativeTr, jstring text) { return js(tr(str(text))); }

static jbyteArray antwort(const string& s, jbyteArray body = nullptr) {
	auto e = env();
	int n = body ? e->GetArrayLength(body) : 0;
	auto r = e->NewByteArray(s.size() + n);
	e->SetByteArrayRegion(r, 0, s.size(), (const jbyte*) s.data());
	if (n) {
		auto b = e->GetByteArrayElements(body, nullptr);
		e->SetByteArrayRegion(r, s.size(), n, b);
		e->ReleaseByteArrayElements(body, b, JNI_ABORT);
	}
	return r;
}

// The real path of p if it lies under filesDir/Dateien or a download folder, else "".
static string erlaubt(const string& p) {
	char* r = realpath(p.c_str(), nullptr);
	string s = r ? r : "";
	free(r);
	for (auto& d : {dateien + "/Dateien", downloads, downloadDir}) {
		char* b = realpath(d.c_str(), nullptr);
		bool ok = b && !s.empty() && !s.rfind(string(b) + "/", 0);
		free(b);
		if (ok) return s;
	}
	return "";
}

static const char* TYPEN[][2] = {
	{"pdf", "application/pdf"}, {"html", "text/html"}, {"txt", "text/plain"}, {"jpg", "image/jpeg"},
	{"png", "image/png"}, {"mp4", "video/mp4"}, {"mp3", "audio/mpeg"},
};

F(jbyteArray, nativeIntercept, jint, jstring jurl, jstring, jstring jrange, jboolean) {
	string url = str(jurl), nicht = "404\ntext/plain\n\nNicht gefunden";
	if (host(url) != "ui.localhost") return nullptr;
	auto s = url.find('/', url.find("://") + 3), f = url.find('?');
	string pfad = url.substr(s, f - s), query = "&" + (f == string::npos ? "" : url.substr(f + 1)) + "&";
	auto param = [&](const string& n) {
		auto i = query.find("&" + n + "=");
		if (i == string::npos) return string();
		i += n.size() + 2;
		return dec(query.substr(i, query.find('&', i) - i));
	};
	string p = erlaubt(param("pfad"));
	if (p.empty()) return antwort(nicht);
	if (pfad == "/pdf") {
		int n = CALL(Int, "pdfPageCount", "(Ljava/lang/String;)I", js(p));
		string b = "200\ntext/html; charset=utf-8\n\n<!doctype html><meta name=viewport content='width=device-width'>"
			"<body style='margin:0;background:#555;color:#fff'>";
		if (n < 0) return antwort(b + "<p style='padding:16px'>" + tr("PDF kann nicht geöffnet werden"));
		for (int i = 0; i < n; i++)
			b += "<img style='width:100%;background:#fff' loading=lazy src='/pdf-seite?pfad="
				+ enc(p) + "&seite=" + to_string(i) + "&breite=" + to_string(W) + "'>";
		return antwort(b);
	}
	if (pfad == "/pdf-seite") {
		auto bild = (jbyteArray) CALL(Object, "pdfPage", "(Ljava/lang/String;II)[B", js(p), atoi(param("seite").c_str()), atoi(param("breite").c_str()));
		return bild ? antwort("200\nimage/jpeg\n\n", bild) : antwort(nicht);
	}
	if (pfad != "/datei") return antwort(nicht);
	auto d = lies(p);
	string typ = "application/octet-stream", ext = p.substr(p.rfind('.') + 1), range = str(jrange), kopf = "200";
	for (auto& x : TYPEN) if (!strcasecmp(ext.c_str(), x[0])) typ = x[1];
	long n = d.size(), a = 0, b = n - 1;
	if (!range.empty() && sscanf(range.c_str(), "bytes=%ld-%ld", &a, &b) >= 1) {
		if (a < 0) a = max(0L, n + a), b = n - 1;
		b = min(b, n - 1);
		if (a > b) return antwort("416\ntext/plain\nContent-Range: bytes */" + to_string(n) + "\n\n");
		kopf = "206";
		typ += "\nContent-Range: bytes " + to_string(a) + "-" + to_string(b) + "/" + to_string(n);
	}
	return antwort(kopf + "\n" + typ + "\nAccept-Ranges: bytes\n\n" + d.substr(a, b - a + 1));
}

// Downloads: a libcurl transfer per thread; wake() → nativePump tells the UI thread.
struct Lauf { int nr; FILE* datei; chrono::steady_clock::time_point geweckt; };

static size_t schreibe(char* d, size_t g, size_t n, void* l) { return fwrite(d, g, n, ((Lauf*) l)->datei); }

static int fortschritt(void* p, curl_off_t, curl_off_t now, curl_off_t, curl_off_t) {
	auto l = (Lauf*) p;
	if (chrono::steady_clock::now() - l->geweckt < chrono::milliseconds(500)) return 0;
	l->geweckt = chrono::steady_clock::now();
	{
		lock_guard<mutex> s(dlSperre);
		dls[l->nr].kb = now / 1024;
	}
	CALL(Void, "wake", "()V");
	return 0;
}

F(void, nativeDownload, jint, jstring jurl, jstring name, jstring cookies, jstring agent) {
	string ordner = downloads, url = str(jurl), keks = str(cookies), ua = str(agent), n = str(name), pfad;
	mkdirs(ordner);
	if (access(ordner.c_str(), W_OK)) mkdirs(ordner = downloadDir);
	int fd, i = 0;
	do {
		auto p = n.rfind('.');
		auto x = i ? " (" + to_string(i) + ")" : "";
		pfad = ordner + "/" + (p == string::npos || !p ? n + x : n.substr(0, p) + x + n.substr(p));
		fd = open(pfad.c_str(), O_WRONLY | O_CREAT | O_EXCL, 0644);
		i++;
	} while (fd < 0 && errno == EEXIST);
	int nr;
	{
		lock_guard<mutex> l(dlSperre);
		nr = dls.size();
		dls.push_back({pfad.substr(pfad.rfind('/') + 1), pfad, fd < 0 ? 2 : 0, 0});
	}
	zeige();
	if (fd < 0) return;
	thread([=] {
		Lauf l{nr, fdopen(fd, "wb"), chrono::steady_clock::now()};
		auto c = curl_easy_init();
		curl_easy_setopt(c, CURLOPT_URL, url.c_str());
		if (!keks.empty()) curl_easy_setopt(c, CURLOPT_COOKIE, keks.c_str());
		curl_easy_setopt(c, CURLOPT_USERAGENT, ua.c_str());
		curl_easy_setopt(c, CURLOPT_FOLLOWLOCATION, 1L);
		curl_easy_setopt(c, CURLOPT_FAILONERROR, 1L);
		curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, schreibe);
		curl_easy_setopt(c, CURLOPT_WRITEDATA, &l);
		curl_easy_setopt(c, CURLOPT_NOPROGRESS, 0L);
		curl_easy_setopt(c, CURLOPT_XFERINFOFUNCTION, fortschritt);
		curl_easy_setopt(c, CURLOPT_XFERINFODATA, &l);
		bool ok = curl_easy_perform(c) == CURLE_OK;
		long bytes = ftell(l.datei);
		curl_easy_cleanup(c);
		fclose(l.datei);
		if (!ok) remove(pfad.c_str());
		{
			lock_guard<mutex> s(dlSperre);
			dls[nr].zustand = ok ? 1 : 2;
			dls[nr].kb = bytes / 1024;
		}
		CALL(Void, "wake", "()V");
		vm->DetachCurrentThread();
	}).detach();
}
