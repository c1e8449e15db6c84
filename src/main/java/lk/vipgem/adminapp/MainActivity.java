/*
 * Runs the site inside a full-screen WebView and connects page JavaScript to native features:
 * speech recognition, text-to-speech, clipboard, notifications, file picking and microphone
 * permission. A JavaScript shim replaces the page's SpeechRecognition and speechSynthesis objects
 * with calls to the VGNative bridge. The bridge hops to the UI thread before touching the WebView,
 * recognizer or TTS engine, and results return through evaluateJavascript calls to
 * window.__vgSR.ev and window.__vgTTS. Only http(s) site hosts stay in the WebView; other links
 * open in outside apps. After each page load the stored push token is posted from page context,
 * throttled by tokenSentThisRun and tokenSentAt.
 */
package lk.vipgem.adminapp;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns one WebView, at most one SpeechRecognizer and one TextToSpeech engine, all created and
 * released within this activity's lifecycle.
 */
public class MainActivity extends Activity {
    private WebView web;
    private SharedPreferences prefs;
    /**
     * Destroyed and recreated on every startSpeech, so at most one recognition session is active
     * at a time.
     */
    private android.speech.SpeechRecognizer sr;
    /**
     * A non-null value means a speech request is waiting for the mic permission result; it is
     * cleared once that result is handled.
     */
    private String pendingSpeechLang;
    /**
     * The interim flag saved with pendingSpeechLang so the resumed session keeps the page's
     * setting.
     */
    private boolean pendingSpeechPartial;
    /**
     * Request codes tell permission and activity results apart; a denied mic shows the settings
     * hint for every code except REQ_START.
     */
    private static final int REQ_START = 1, REQ_MIC_SPEECH = 2, REQ_MIC_WEB = 3, REQ_FILE = 10;
    /**
     * The page's file chooser callback; it must be answered exactly once, so a replaced callback
     * receives null.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * A page mic request held open until the RECORD_AUDIO permission dialog returns.
     */
    private PermissionRequest pendingWebPerm;
    /**
     * Set after each token post; together with tokenSentAt it throttles repeat posts on non-root
     * pages.
     */
    private boolean tokenSentThisRun = false;
    private long tokenSentAt = 0;

    // TTS
    private TextToSpeech tts;
    /**
     * Set only in the TTS init callback; until it is true, doSpeak queues requests instead of
     * speaking.
     */
    private boolean ttsReady = false;
    /**
     * Each entry holds text, lang, rate, pitch and callback id as strings in that order; the
     * floats are parsed back when the queue is replayed.
     */
    private final ArrayList<String[]> ttsQueue = new ArrayList<>(); // speak requests made before init
    /**
     * Makes the voice-download screen open at most once per activity instance, even when many
     * utterances need the missing voice.
     */
    private boolean ttsAskedVoice = false;

    /**
     * Package of the Google TTS engine, used both to choose the engine and to target the
     * voice-data install intent.
     */
    private static final String GOOGLE_TTS = "com.google.android.tts";

    /**
     * Exposed to pages as window.VGNative; its methods run on a WebView background thread, so
     * anything that touches views, the recognizer or TTS is posted with runOnUiThread.
     */
    class Bridge {
        /**
         * Lets a page detect that it is running inside the app.
         */
        @android.webkit.JavascriptInterface public boolean isApp() { return true; }
        @android.webkit.JavascriptInterface
        public void tokenFailed() {
            tokenSentThisRun = false;  // allow retry on next onPageFinished
        }

        @android.webkit.JavascriptInterface
        public void resendToken() {
            // Clearing the flag first means the throttle check in sendTokenToServer cannot skip
            // this post.
            tokenSentThisRun = false;
            sendTokenToServer();
        }

        @android.webkit.JavascriptInterface
        public boolean notificationsOn() {
            // Reports the system notification setting for this app; a page can pair it with
            // openAppSettings to send the user to the switch.
            return androidx.core.app.NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled();
        }

        @android.webkit.JavascriptInterface
        public void testNotification() {
            // Posts a local notification through VgMessagingService.show, titled with the app
            // name.
            VgMessagingService.show(MainActivity.this, "🔔 " + getString(R.string.app_name),
                    "Phone notification வேலை செய்யுது ✅", BuildConfig.HOME_URL, "vg-local-test");
        }

        @android.webkit.JavascriptInterface
        public void openAppSettings() {
            // Opens the system app-details screen for this package.
            runOnUiThread(() -> {
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            });
        }

        @android.webkit.JavascriptInterface
        public String getClipboard() {
            try {
                // Returns the first clip item coerced to text; no clipboard service, no clip, no
                // items, null text or any exception all yield an empty string, so the page never
                // receives null.
                android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm == null || !cm.hasPrimaryClip()) return "";
                android.content.ClipData cd = cm.getPrimaryClip();
                if (cd == null || cd.getItemCount() == 0) return "";
                CharSequence s = cd.getItemAt(0).coerceToText(MainActivity.this);
                return s == null ? "" : s.toString();
            } catch (Exception e) { return ""; }
        }

        /**
         * Speak EXACTLY what the page wants, through the device TTS.
         * @param callbackId — JS-generated id; used to route __vgTTS(type, id) back.
         */
        @android.webkit.JavascriptInterface
        public void speak(String text, String lang, float rate, float pitch, String callbackId) {
            // Null text becomes empty; the work runs on the UI thread, the only thread that
            // touches tts and ttsQueue.
            runOnUiThread(() -> doSpeak(text == null ? "" : text, lang, rate, pitch, callbackId));
        }

        @android.webkit.JavascriptInterface
        public void stopSpeak() {
            // Stops the current and queued utterances; the shim's cancel has already cleared its
            // live map, so later events for those ids are ignored.
            runOnUiThread(() -> { if (tts != null) tts.stop(); });
        }

        @android.webkit.JavascriptInterface
        public String ttsVoices() {
            // Called synchronously from the shim's getVoices, which parses the returned JSON and
            // falls back to an empty list on error.
            return voicesJson();
        }

        /** Start device STT for the page; defaults to ta-IN. */
        @android.webkit.JavascriptInterface
        public void startSpeech(String lang, boolean interim) {
            // A null or empty language becomes ta-IN, the same default the shim's SR constructor
            // uses.
            final String L = (lang == null || lang.isEmpty()) ? "ta-IN" : lang;
            runOnUiThread(() -> {
                MainActivity.this.startSpeech(L, interim);
            });
        }

        /** Stop listening and deliver the final result (like end of SpeechRecognition). */
        @android.webkit.JavascriptInterface
        public void stopSpeech() {
            // stopListening makes the recognizer deliver onResults, which sends the final result
            // and then end.
            runOnUiThread(() -> { if (sr != null) sr.stopListening(); });
        }

        /** Cancel current recognition (SpeechRecognition.abort()). */
        @android.webkit.JavascriptInterface
        public void cancelSpeech() {
            runOnUiThread(() -> {
                if (sr != null) {
                    // Cancelling leaves the session's listener without a final callback, so end is
                    // sent here instead.
                    sr.cancel();
                    // deliver end so page-UI resets its microphone state
                    jsSpeech("end", "null");
                }
            });
        }
    }

    /**
     * Volatile because other components read these flags from other threads.
     */
    static volatile boolean inFront;        // true while the activity is in the foreground
    static volatile String frontUrl = "";   // URL of the last finished page

    /** Page shim: routes SpeechRecognition and speechSynthesis to the VGNative bridge.
     *  Installed as a document-start script, or from onPageStarted where that is unsupported. */
    private static final String SHIM =
        "(function(){" +
        "if(!window.VGNative||window.__vgSRShim)return;window.__vgSRShim=1;window.VG_APP=1;" +
        "var cur=null;function SR(){this.lang='ta-IN';this.interimResults=false;this.continuous=false;this.maxAlternatives=1;this.onresult=null;this.onerror=null;this.onend=null;this.onstart=null;}" +
        "SR.prototype.start=function(){if(cur&&cur!==this){var o=cur;cur=null;try{o.onend&&o.onend({});}catch(e){}}cur=this;VGNative.startSpeech(this.lang||'ta-IN',!!this.interimResults);};" +
        "SR.prototype.stop=function(){VGNative.stopSpeech();};" +
        "SR.prototype.abort=function(){VGNative.cancelSpeech();};" +
        "SR.prototype.addEventListener=function(t,f){this['on'+t]=f;};SR.prototype.removeEventListener=function(t){this['on'+t]=null;};" +
        "window.__vgSR={ev:function(t,d){var r=cur;if(!r)return;try{if(t==='start'){r.onstart&&r.onstart({});r.onaudiostart&&r.onaudiostart({});}" +
            "else if(t==='result'){var a={transcript:d.text,confidence:0.9};var x=[a];x.isFinal=!!d.final;x.item=function(i){return this[i];};var L=[x];L.item=function(i){return this[i];};r.onresult&&r.onresult({results:L,resultIndex:0});}" +
            "else if(t==='error'){r.onerror&&r.onerror({error:d});}else if(t==='end'){cur=null;r.onend&&r.onend({});}}catch(e){console.log(e);}}};" +
        "window.SpeechRecognition=SR;window.webkitSpeechRecognition=SR;" +
        "var uid=0,live={};function U(t){this.text=t||'';this.lang='';this.rate=1;this.pitch=1;this.volume=1;this.voice=null;this.onstart=null;this.onend=null;this.onerror=null;}" +
        "U.prototype.addEventListener=function(t,f){this['on'+t]=f;};" +
        "var S={speaking:false,pending:false,paused:false,onvoiceschanged:null," +
        "speak:function(u){var id='u'+(++uid);live[id]=u;var l=(u.voice&&u.voice.lang)||u.lang||'';VGNative.speak(String(u.text||''),String(l),+u.rate||1,+u.pitch||1,id);}," +
        "cancel:function(){live={};S.speaking=false;VGNative.stopSpeak();}," +
        "pause:function(){},resume:function(){}," +
        "getVoices:function(){try{return JSON.parse(VGNative.ttsVoices());}catch(e){return [];}}," +
        "addEventListener:function(){},removeEventListener:function(){}" +
        "};" +
        "window.__vgTTS=function(t,id){var u=live[id];if(!u)return;try{if(t==='start'){S.speaking=true;u.onstart&&u.onstart({});}" +
            "else{S.speaking=false;delete live[id];if(t==='end'){u.onend&&u.onend({});}else{u.onerror&&u.onerror({error:'synthesis-failed'});}}}catch(e){}};" +
        "try{Object.defineProperty(window,'speechSynthesis',{value:S,configurable:true,writable:true});}catch(e){window.speechSynthesis=S;}" +
        "window.SpeechSynthesisUtterance=U;" +
        "})();";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The "vg" preferences hold fcm_token, which sendTokenToServer reads.
        prefs = getSharedPreferences("vg", MODE_PRIVATE);
        // Started early because engine init is asynchronous; speak requests made before then go to
        // ttsQueue.
        initTts();
        getWindow().setStatusBarColor(Color.parseColor("#0B0F19"));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#050709"));
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // File access is off and mixed content is never allowed, so an https page cannot pull in
        // http resources.
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Appends UA_TAG/VERSION_NAME to the WebView's default user agent.
        s.setUserAgentString(s.getUserAgentString() + " " + BuildConfig.UA_TAG + "/" + BuildConfig.VERSION_NAME);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);

        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        // From API 26 the renderer keeps important priority while visible; the true flag waives
        // that when the view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView in addition to first-party ones.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Registered before any load, because an interface takes effect for pages loaded after it
        // is added; the shim looks for this name.
        web.addJavascriptInterface(new Bridge(), "VGNative");
        // Install the speech shim before any page script runs.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // The shim is injected at document start only for pages from the given origin.
            WebViewCompat.addDocumentStartJavaScript(web, SHIM, new HashSet<>(Collections.singletonList("https://shop.example")));
        }

        web.setWebViewClient(new WebViewClient() {
            @Override // fallback when document-start scripts are unsupported
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // evaluateJavascript at page start may run after some page scripts; the __vgSRShim
                // guard keeps a second run from reinstalling.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) view.evaluateJavascript(SHIM, null);
            }
            // Returning false keeps the load in the WebView; true means handleUrl sent it
            // elsewhere.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) { return handleUrl(req.getUrl()); }
            @Override public void onPageFinished(WebView v, String url) {
                // Writes cookies to storage so the login survives the process being killed.
                CookieManager.getInstance().flush();
                frontUrl = url == null ? "" : url;
                // Every finished page triggers a token send; the throttle inside sendTokenToServer
                // decides whether it actually posts.
                sendTokenToServer();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Page mic access is granted only once the app holds RECORD_AUDIO
            @Override public void onPermissionRequest(PermissionRequest req) {
                runOnUiThread(() -> {
                    // Any request without audio capture is denied; a request for both audio and
                    // video is granted audio only.
                    boolean audio = false;
                    for (String r : req.getResources())
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) audio = true;
                    if (!audio) { req.deny(); return; }
                    if (has(Manifest.permission.RECORD_AUDIO)) {
                        req.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else { pendingWebPerm = req; requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC_WEB); }
                });
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An unanswered earlier callback is completed with null so the WebView does not
                // wait on it.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                try {
                    // The intent is built from the page's accept types; CATEGORY_OPENABLE limits
                    // results to content that can be opened as a stream.
                    Intent it = p.createIntent(); it.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(it, "Photo"), REQ_FILE);
                } catch (ActivityNotFoundException e) { fileCb = null; return false; }
                return true;
            }
        });
        // Downloads are never fetched by the WebView; the URL goes to an outside app.
        web.setDownloadListener((u, ua, cd, m, l) -> openOutside(Uri.parse(u)));

        ArrayList<String> need = new ArrayList<>();
        // On API 33 and later the notification permission is requested at start under REQ_START,
        // which suppresses the mic hint toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !has(Manifest.permission.POST_NOTIFICATIONS))
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), REQ_START);

        // The token arrives asynchronously and is stored only when it changed; the send still runs
        // and returns early if no site page is loaded yet.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            if (token != null && !token.equals(prefs.getString("fcm_token", ""))) {
                prefs.edit().putString("fcm_token", token).apply();
            }
            sendTokenToServer();
        });

        // Precedence: a valid deep link wins, then a saved WebView state, then the intent's url
        // extra or HOME_URL.
        String dl = deepLinkUrl(getIntent());
        if (dl != null) web.loadUrl(dl);
        else if (b != null) web.restoreState(b);
        else web.loadUrl(startUrl(getIntent()));
    }

    /**
     * Builds the first URL from the intent's url extra. For example "/orders.php" gets the site
     * origin prefixed, while a URL whose host fails isShopHost, or no extra at all, gives
     * HOME_URL.
     */
    private String startUrl(Intent i) {
        String u = i != null ? i.getStringExtra("url") : null;
        if (u != null && !u.isEmpty()) {
            if (u.startsWith("/")) u = "https://shop.example" + u;
            if (isShopHost(Uri.parse(u).getHost())) return u;
        }
        return BuildConfig.HOME_URL;
    }

    private static boolean isShopHost(String host) {
        // Matches the exact host or any subdomain; the leading dot in the suffix means, for a host
        // "a.b", "m.a.b" matches but "xa.b" does not.
        return host != null && (host.equals(BuildConfig.SITE_HOST) || host.endsWith("." + BuildConfig.SITE_HOST));
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // An intent with neither a deep link nor a url extra leaves the current page as it is.
        if (i == null) return;
        String dl = deepLinkUrl(i);
        if (dl != null) { web.loadUrl(dl); return; }
        if (i.getStringExtra("url") != null) web.loadUrl(startUrl(i));
    }

    /** Maps vipgem://login?t=TOKEN to the site's app login page. */
    private String deepLinkUrl(Intent i) {
        // Returns null unless the scheme is DEEP_SCHEME, the host is "login" and t is 20–80 ASCII
        // letters or digits; for example a 19-character t is rejected. Because t is only
        // alphanumerics, it can be appended to the query without escaping.
        if (i == null || i.getData() == null) return null;
        Uri d = i.getData();
        if (!BuildConfig.DEEP_SCHEME.equals(d.getScheme()) || !"login".equals(d.getHost())) return null;
        String t = d.getQueryParameter("t");
        if (t == null || !t.matches("[A-Za-z0-9]{20,80}")) return null;
        return "https://shop.example/app_login.php?t=" + t;
    }

    /** Opens the Google login page in a Custom Tab, falling back to an outside app. */
    private void openGoogleLogin() {
        Uri u = Uri.parse("https://shop.example/google-login.php?app=1");
        try {
            CustomTabsIntent ct = new CustomTabsIntent.Builder().setShowTitle(true).build();
            // Any failure to launch the Custom Tab, such as no browser handling it, falls back to
            // a plain outside view.
            ct.launchUrl(this, u);
        } catch (Exception e) { openOutside(u); }
    }

    /**
     * Returns true when the link was handled outside the WebView. The login page check comes
     * first, so it leaves even from a site host; then only http or https site hosts stay, and
     * every other scheme or host goes to openOutside.
     */
    private boolean handleUrl(Uri u) {
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        String host = u.getHost() == null ? "" : u.getHost();
        String p = u.getPath() == null ? "" : u.getPath();
        if (p.endsWith("/google-login.php") || host.equals("accounts.google.com")) { openGoogleLogin(); return true; }
        if (("https".equals(scheme) || "http".equals(scheme)) && isShopHost(host)) return false;
        openOutside(u);
        return true;
    }

    private void openOutside(Uri u) {
        try {
            // intent: URIs are parsed into a full Intent; any other URI becomes ACTION_VIEW.
            Intent it = "intent".equals(u.getScheme()) ? Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, u);
            it.setComponent(null); it.setSelector(null); // a page link may not name the component to open
            // A new task is needed because the target app is launched as a separate app, outside
            // this activity's task.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Exception e) { Toast.makeText(this, "Open செய்ய முடியவில்லை", Toast.LENGTH_SHORT).show(); }
    }

    private void sendTokenToServer() {
        // Runs on the UI thread because web.getUrl and evaluateJavascript require it.
        runOnUiThread(() -> {
            String t = prefs.getString("fcm_token", "");
            String url = web.getUrl();
            // Nothing is sent without a stored token, a loaded page, or a site host.
            if (t.isEmpty() || url == null || !isShopHost(Uri.parse(url).getHost())) return;
            // A URL containing index.php or ending in "/" counts as the root page and always
            // posts. For example, after a post at 0 s on orders.php, items.php at 60 s is skipped
            // and at 130 s posts again.
            boolean isRoot = url.contains("index.php") || url.endsWith("/");
            // Outside the root page, resend at most once every 2 minutes
            if (tokenSentThisRun && !isRoot && System.currentTimeMillis() - tokenSentAt < 120000) return;
            tokenSentThisRun = true;
            tokenSentAt = System.currentTimeMillis();
            // The POST runs in the page, so same-origin credentials send the site's cookies with
            // it. JSONObject.quote turns the token and device name into JS string literals, and a
            // failed reply calls VGNative.tokenFailed so the next page load retries.
            String js = "fetch('" + BuildConfig.TOKEN_PATH + "',{method:'POST',credentials:'same-origin'," +
                "headers:{'Content-Type':'application/json'}," +
                "body:JSON.stringify({token:" + JSONObject.quote(t) +
                ",device:" + JSONObject.quote(Build.MANUFACTURER + " " + Build.MODEL) + "})})" +
                ".then(function(r){return r.json();}).then(function(d){if(!d.ok)VGNative.tokenFailed();})" +
                ".catch(function(){VGNative.tokenFailed();});";
            web.evaluateJavascript(js, null);
        });
    }

    private boolean has(String p) {
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onRequestPermissionsResult(int rc, String[] perms, int[] res) {
        super.onRequestPermissionsResult(rc, perms, res);
        // Reads the current mic state instead of the result array, so any request code sees the
        // same answer.
        boolean micOk = has(Manifest.permission.RECORD_AUDIO);
        if (rc == REQ_MIC_WEB && pendingWebPerm != null) {
            // The parked page request is always answered, grant or deny, and then cleared.
            if (micOk) pendingWebPerm.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else pendingWebPerm.deny();
            pendingWebPerm = null;
        }
        if (rc == REQ_MIC_SPEECH && pendingSpeechLang != null) {
            String l = pendingSpeechLang; pendingSpeechLang = null;
            // A resumed speech request gets a normal session; a refusal sends not-allowed followed
            // by end so the page resets its mic state.
            if (micOk) startSpeech(l, pendingSpeechPartial);
            else { jsSpeech("error", "'not-allowed'"); jsSpeech("end", "null"); }
        }
        if (!micOk && rc != REQ_START)
            // tell the user how to allow the mic by hand
            Toast.makeText(this, "🎤 Mic: Settings → Apps → " + getString(R.string.app_name)
                    + " → Permissions → Microphone → Allow", Toast.LENGTH_LONG).show();
    }

    @Override protected void onActivityResult(int rc, int res, Intent d) {
        super.onActivityResult(rc, res, d);
        if (rc == REQ_FILE && fileCb != null) {
            // parseResult gives null on cancel, which the WebView treats as no file chosen; the
            // callback is then cleared so it is not answered twice.
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, d));
            fileCb = null;
        }
    }

    // ── SpeechRecognizer plumbing ──
    /** Sends a recognition event to the page shim. */
    private void jsSpeech(final String t, final String json) {
        // t is placed raw inside quotes and json raw as a JS expression, so callers pass literals
        // such as "null" or quoted strings; the __vgSR check makes it a no-op on pages without the
        // shim.
        runOnUiThread(() -> web.evaluateJavascript("window.__vgSR&&__vgSR.ev('" + t + "'," + json + ")", null));
    }

    /** Start device speech recognition with the page's lang/interim. called from Bridge.startSpeech. */
    private void startSpeech(final String lang, final boolean interim) {
        // The language and interim flag are saved, and onRequestPermissionsResult restarts the
        // session after the dialog.
        if (!has(Manifest.permission.RECORD_AUDIO)) {
            // ask for the mic; recognition resumes in onRequestPermissionsResult
            pendingSpeechLang = lang; pendingSpeechPartial = interim;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC_SPEECH);
            return;
        }
        if (!android.speech.SpeechRecognizer.isRecognitionAvailable(this)) {
            Toast.makeText(this, "Google voice typing இல்லை — Play Store-ல 'Google' app update பண்ணுங்க",
                Toast.LENGTH_LONG).show();
            // The error is followed by end so the page's recognizer object is released.
            jsSpeech("error", "'service-not-allowed'"); jsSpeech("end", "null"); return;
        }
        if (sr != null) { sr.destroy(); sr = null; }
        sr = android.speech.SpeechRecognizer.createSpeechRecognizer(this);
        // Keeps the latest non-empty partial, which stands in for an empty final result or a
        // no-speech error.
        final StringBuilder lastPartial = new StringBuilder();
        sr.setRecognitionListener(new android.speech.RecognitionListener() {
            // The shim turns this into onstart and onaudiostart on the active SR.
            @Override public void onReadyForSpeech(Bundle b) { jsSpeech("start", "null"); }
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float r) {}
            @Override public void onBufferReceived(byte[] b) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onPartialResults(Bundle b) {
                ArrayList<String> m = b.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                // Partials are always recorded, but forwarded only when the page asked for interim
                // results.
                if (m != null && !m.isEmpty() && !m.get(0).isEmpty()) { lastPartial.setLength(0); lastPartial.append(m.get(0));
                    if (interim) jsSpeech("result", "{text:" + JSONObject.quote(m.get(0)) + ",final:false}"); }
            }
            @Override public void onResults(Bundle b) {
                ArrayList<String> m = b.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
                // An empty final result falls back to the last partial, which may itself be empty.
                String t = (m == null || m.isEmpty()) ? lastPartial.toString() : m.get(0);
                jsSpeech("result", "{text:" + JSONObject.quote(t) + ",final:true}");
                end();
            }
            @Override public void onError(int e) {
                String ev;
                // Recognizer codes are mapped to Web Speech error names; unlisted codes are
                // reported as audio-capture.
                switch (e) {
                    case android.speech.SpeechRecognizer.ERROR_AUDIO: ev = "audio-capture"; break;
                    case android.speech.SpeechRecognizer.ERROR_NETWORK:
                    case android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    case android.speech.SpeechRecognizer.ERROR_SERVER: ev = "network"; break;
                    case android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: ev = "not-allowed"; break;
                    case android.speech.SpeechRecognizer.ERROR_NO_MATCH:
                    case android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT: ev = "no-speech"; break;
                    case android.speech.SpeechRecognizer.ERROR_CLIENT: ev = "aborted"; break;
                    default: ev = "audio-capture";
                }
                // a no-speech error after partial text still delivers that text as final
                if (lastPartial.length() > 0 && "no-speech".equals(ev))
                    jsSpeech("result", "{text:" + JSONObject.quote(lastPartial.toString()) + ",final:true}");
                else jsSpeech("error", JSONObject.quote(ev));
                end();
            }
            // One flag per listener, that is per startSpeech session, so onResults and onError
            // together still send a single end.
            boolean ended = false; // deliver only one 'end' per session
            private void end() {
                if (!ended) { ended = true; jsSpeech("end", "null"); }
            }
            @Override public void onEvent(int type, Bundle b) {}
        });
        Intent it = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        it.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        it.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, lang);
        it.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        // Partial results are always requested, even when interim is false, so lastPartial can
        // fill in a missing final result.
        it.putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        it.putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Silence of 900 ms ends input and 700 ms marks it as possibly complete.
        it.putExtra(android.speech.RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 900L);
        it.putExtra(android.speech.RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 700L);
        sr.startListening(it);
    }

    private boolean hasApp(String pkg) {
        // Any lookup failure, including a missing package, counts as not installed.
        try { getPackageManager().getPackageInfo(pkg, 0); return true; } catch (Exception e) { return false; }
    }

    private void initTts() {
        // The init result is handled on the UI thread, the same thread that doSpeak uses for
        // ttsReady and ttsQueue.
        TextToSpeech.OnInitListener listener = st -> runOnUiThread(() -> {
            ttsReady = (st == TextToSpeech.SUCCESS);
            if (!ttsReady) return;
            // report utterance progress back to the page
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                public void onStart(String id) { jsTts("start", id); }
                public void onDone(String id) { jsTts("end", id); }
                public void onError(String id) { jsTts("error", id); }
                // An utterance interrupted by stop is reported as end, not as error.
                public void onStop(String id, boolean b) { jsTts("end", id); }
            });
            // Queued requests replay in their original order and the queue is then emptied.
            for (String[] q : ttsQueue) doSpeak(q[0], q[1], Float.parseFloat(q[2]), Float.parseFloat(q[3]), q[4]);
            ttsQueue.clear();
        });
        // prefer the Google TTS engine when it is installed
        if (hasApp(GOOGLE_TTS)) tts = new TextToSpeech(this, listener, GOOGLE_TTS);
        else tts = new TextToSpeech(this, listener);
    }

    /** Report start/end/error back to the page shim for the utterance with the given id. */
    private void jsTts(final String t, final String id) {
        // The id is quoted with JSONObject.quote, and a null id becomes an empty string.
        runOnUiThread(() -> web.evaluateJavascript("window.__vgTTS&&__vgTTS('" + t + "'," + JSONObject.quote(id == null ? "" : id) + ")", null));
    }

    /**
     * Speaks the page's text with the device TTS in the requested language.
     * Requests made before the engine is ready are queued.
     * If a Tamil or Sinhala voice is missing, opens the voice download flow once and reports an error event.
     */
    private void doSpeak(String text, String lang, float rate, float pitch, String cbId) {
        if (!ttsReady) { ttsQueue.add(new String[]{text, lang, String.valueOf(rate), String.valueOf(pitch), cbId}); return; }
        Locale loc;
        // Underscores become hyphens, so "ta_IN" parses as the tag ta-IN; no language means the
        // device default locale.
        if (lang != null && !lang.isEmpty()) loc = Locale.forLanguageTag(lang.replace('_', '-'));
        else loc = Locale.getDefault();
        int r = tts.setLanguage(loc);
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            // A missing Tamil or Sinhala voice shows a toast, opens the install screen once, and
            // reports error without speaking.
            if ("ta".equals(loc.getLanguage()) || "si".equals(loc.getLanguage())) {
                Toast.makeText(this, "🔊 " + loc.getDisplayLanguage() + " voice phone-ல இல்ல → download screen திறக்குது",
                    Toast.LENGTH_LONG).show();
                if (!ttsAskedVoice) { ttsAskedVoice = true;
                    try { Intent it = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        // The install intent targets the Google engine when it is installed; if it
                        // cannot start, the TTS settings screen is tried, and failure there is
                        // ignored.
                        if (hasApp(GOOGLE_TTS)) it.setPackage(GOOGLE_TTS); startActivity(it); }
                    catch (Exception e) { try { startActivity(new Intent("com.android.settings.TTS_SETTINGS")); } catch (Exception e2) {} }
                }
                jsTts("error", cbId); return;
            }
            // other languages fall back to US English
            tts.setLanguage(Locale.US);
        }
        // Rate is kept in 0.3–3 and pitch in 0.3–2; for example a rate of 5 becomes 3 and 0.1
        // becomes 0.3.
        tts.setSpeechRate(Math.max(0.3f, Math.min(rate, 3f)));
        tts.setPitch(Math.max(0.3f, Math.min(pitch, 2f)));
        // keep the text within the engine's input limit
        if (text.length() > 3900) text = text.substring(0, 3900);
        Bundle p = new Bundle();
        p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
        // QUEUE_ADD plays utterances in sequence, and cbId as the utterance id links progress
        // events back to the shim's live map.
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, p, cbId) != TextToSpeech.SUCCESS) jsTts("error", cbId);
        else {
            // warn when the media volume is muted
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // The mute check runs only after the utterance is queued; it warns but still speaks.
            if (am != null && am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
                Toast.makeText(this, "🔈 Media volume 0 — volume button அழுத்தி கூட்டுங்க", Toast.LENGTH_SHORT).show();
        }
    }

    private String voicesJson() {
        JSONArray a = new JSONArray();
        // Returns "[]" until the engine is ready, and getVoices then reports no voices.
        if (!ttsReady) return "[]";
        String[] tags = {"ta-IN","en-US","en-GB","si-LK","en-IN"};
        for (String tag : tags) {
            try {
                // Each fixed tag the engine supports at least at language level becomes one
                // voice-like object whose lang, name and voiceURI are the same tag; a tag that
                // throws is skipped.
                if (tts.isLanguageAvailable(Locale.forLanguageTag(tag)) >= TextToSpeech.LANG_AVAILABLE) {
                    JSONObject o = new JSONObject();
                    o.put("lang", tag); o.put("name", tag); o.put("voiceURI", tag);
                    o.put("localService", true); o.put("default", false);
                    a.put(o);
                }
            } catch (Exception e) {}
        }
        return a.toString();
    }

    @Override protected void onResume() {
        super.onResume();
        inFront = true;
        web.onResume();
        android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
        // Returning to the foreground clears all of this app's notifications.
        if (nm != null) nm.cancelAll();
    }

    @Override protected void onPause() {
        inFront = false;
        CookieManager.getInstance().flush();
        web.onPause();
        // Recognition is cancelled on pause and end is sent so the page releases its microphone
        // state.
        if (sr != null) { sr.cancel(); jsSpeech("end", "null"); }
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle o) {
        super.onSaveInstanceState(o);
        // The saved WebView state is restored in onCreate when there is a Bundle and no deep link.
        web.saveState(o);
    }

    @Override public void onBackPressed() {
        // Goes back in WebView history; at the first page the task moves to the background instead
        // of finishing the activity.
        if (web.canGoBack()) web.goBack();
        else moveTaskToBack(true);
    }

    @Override protected void onDestroy() {
        // Releases the recognizer and TTS engine, then detaches the WebView from its parent before
        // destroying it.
        if (sr != null) sr.destroy();
        if (tts != null) tts.shutdown();
        if (web != null) {
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }
}
