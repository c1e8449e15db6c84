/*
 * Drives MainActivity under Robolectric. Each test starts it with an intent and grants the
 * notification permission the activity asks for at start. It then reaches the WebView through the
 * content view and feeds events straight to the WebView's client, chrome client, download listener
 * and VGNative bridge. The checks cover loaded URLs, started intents, permission request codes and
 * the scripts that JsLog records. The static state in MainActivity and JsLog is reset before each
 * test, and FirebaseApp instances are cleared after it, so no test sees what the one before it
 * left.
 */
package lk.vipgem.adminapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsLog.class)
public class MainActivityTest {
    /**
     * The page expected when no usable url extra is given; the tests treat shop.example as the
     * app's own host and every other host as foreign.
     */
    private static final String HOME = "https://shop.example/index.php";
    private static final String LOGIN = "https://shop.example/app_login.php?t=";
    /**
     * These are the extra keys that Android's permission-dialog intent uses for the asked names
     * and the grant results; answer() reads the first and builds its reply with both.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * Some tests register this locale as available with ShadowTextToSpeech; others leave it out,
     * so that speaking ta-IN takes the download path.
     */
    private static final Locale TAMIL = new Locale("ta", "IN");
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // The activity writes these statics and VgMessagingService reads them, so a value left by
        // an earlier test would change what later tests see.
        MainActivity.inFront = false;
        MainActivity.frontUrl = "";
        JsLog.scripts.clear();
        // FirebaseApp must exist before the activity or messaging service is built; tearDown
        // clears it again so every test starts from a fresh instance.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    /** Starts MainActivity; the user then allows notifications if asked at start. */
    private MainActivity start(Intent i) {
        // setup() runs create, start, resume and makes the activity visible, so the WebView has
        // already loaded its first URL.
        controller = Robolectric.buildActivity(MainActivity.class, i).setup();
        // The notification request made at start is answered here. If it stayed queued, the next
        // answer() would pop it instead of the request the test itself makes.
        if (shadowOf(controller.get()).getLastRequestedPermission() != null) answer(true);
        return controller.get();
    }

    /** The user answers the latest permission dialog and Android hands the answer to the activity. */
    private void answer(boolean allow) {
        Activity a = controller.get();
        // A permission request shows up as an activity started for result. The following call pops
        // the same intent from the plain started list, so started() later returns null instead of
        // the dialog.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        String[] asked = ask.getStringArrayExtra(NAMES);
        // The grant is recorded on the application before the result is delivered, so a later
        // permission check agrees with the answer the activity receives.
        if (allow) shadowOf(a.getApplication()).grantPermissions(asked);
        // Only one result entry is sent, so this helper assumes each dialog asks for a single
        // permission.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(NAMES, asked)
                .putExtra(RESULTS, new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    private static Intent withUrl(String url) {
        // "url" is the same extra that a notification's content intent carries (see
        // VgMessagingServiceTest), so this also stands in for a notification tap.
        return new Intent(Intent.ACTION_MAIN).putExtra("url", url);
    }

    private WebView web() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    @Test
    public void opensHomeOrShopUrlExtraAndRestoresSavedState() {
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(HOME, loaded());
        start(withUrl("https://evil.example/orders.php"));
        assertEquals(HOME, loaded());
        start(withUrl("/orders.php"));
        assertEquals("https://shop.example/orders.php", loaded());

        // After recreate the saved WebView state wins over the intent's url extra, which still
        // says /orders.php.
        shadowOf(web()).pushEntryToHistory("https://shop.example/cart.php"); // where the user went on
        controller.recreate();
        assertEquals("https://shop.example/cart.php", loaded());
    }

    @Test
    public void loginLinkOpensAppLoginAtLaunchAndOnNewIntentAndNotificationTapLoadsUrl() {
        // The test uses a 24-letter token; the next test shows that a token holding a quote is
        // refused.
        String t = "abcdefghijklmnopqrstuvwx";
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("vipgem://login?t=" + t)));
        assertEquals(LOGIN + t, loaded());
        // Sends a second login link to the running activity through onNewIntent instead of a fresh
        // launch.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vipgem://login?t=ZYXWVUTSRQPONMLKJIHGFEDC")));
        assertEquals(LOGIN + "ZYXWVUTSRQPONMLKJIHGFEDC", loaded());
        controller.newIntent(withUrl("https://shop.example/chat.php"));
        assertEquals("https://shop.example/chat.php", loaded());
    }

    @Test
    public void malformedOrForeignLoginLinksAreIgnored() {
        // Neither a token with a quote nor a vipgem link whose host is not login changes the page;
        // HOME stays loaded.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("vipgem://login?t=abc'defghijklmnopqrstuvwx")));
        assertEquals(HOME, loaded());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vipgem://pay?t=abcdefghijklmnopqrstuvwx")));
        assertEquals(HOME, loaded());
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET request with a user gesture, which is enough to call
        // shouldOverrideUrlLoading.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private boolean route(String url) {
        // True means the WebView does not load the URL itself; the test then looks at the intent
        // the activity started instead.
        return shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), request(url));
    }

    private Intent started() {
        // Pops the oldest started intent not yet read, or null when none was started.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void linksStayOpenInCustomTabOrOutsideAndFailureShowsToast() {
        start(new Intent(Intent.ACTION_MAIN));
        // A page on the shop's own host stays in the WebView and starts nothing.
        assertFalse(route("https://shop.example/cart.php"));
        assertNull(started());

        // The google-login page is opened in a Custom Tab, which EXTRA_SESSION shows, and the URL
        // gains ?app=1.
        assertTrue(route("https://shop.example/google-login.php"));
        Intent tab = started();
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals("https://shop.example/google-login.php?app=1", tab.getDataString());

        // Any other http(s) host is handed to Android as a VIEW intent with NEW_TASK set.
        assertTrue(route("https://wa.me/94770000000"));
        Intent out = started();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://wa.me/94770000000", out.getDataString());
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // For an intent: URI, the package named in it is kept.
        assertTrue(route("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("com.example.scanner", started().getPackage());
        // A link that names a component, for the intent and for its selector, is started with both
        // cleared. The started intent is then resolved only by its other fields and cannot point
        // straight at MainActivity.
        assertTrue(route("intent://scan/#Intent;scheme=zxing;component=lk.vipgem.adminapp/.MainActivity;"
                + "SEL;component=lk.vipgem.adminapp/.MainActivity;end"));
        Intent named = started();
        assertNull(named.getComponent());
        assertNull(named.getSelector());

        // The arguments are URL, user agent, content disposition, MIME type and length 9. A
        // download is opened as a VIEW intent on its URL.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://shop.example/bill.pdf", "", "", "application/pdf", 9);
        assertEquals("https://shop.example/bill.pdf", started().getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves the intent. The activity catches that and shows the toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(route("https://wa.me/94770000000"));
        assertEquals("Open செய்ய முடியவில்லை", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routingBySchemeHostAndPath() {
        start(new Intent(Intent.ACTION_MAIN));
        // A subdomain of the shop host counts as the shop, even over http, so this stays in the
        // WebView.
        assertFalse(route("http://m.shop.example/"));
        // A host that only begins with shop.example is foreign and goes outside, again with no
        // component set.
        assertTrue(route("https://shop.example.evil.com/"));
        assertNull(started().getComponent());
        // Schemes other than http(s) are opened outside as they are.
        assertTrue(route("ftp://shop.example/file"));
        assertEquals("ftp://shop.example/file", started().getDataString());
        // A Google OAuth page is not opened as it is; it is replaced by the app's own google-login
        // page in a Custom Tab.
        assertTrue(route("https://accounts.google.com/o/oauth2/auth"));
        assertEquals("https://shop.example/google-login.php?app=1", started().getDataString());
    }

    @Test
    public void fileChooserResultGoesBackToThePage() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        List<Uri[]> got = new ArrayList<>();
        // createIntent gives a plain GET_CONTENT intent, and the activity wraps it in a chooser.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // True tells the WebView that the activity took the callback and will call it once a
        // result comes back.
        assertTrue(shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), got::add, params));

        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        // The result reaches onActivityResult and is parsed by
        // ShadowFileChooserParams.parseResult, which turns the data Uri into a one-element array.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, got.get(0));
    }

    /** A page's permission request, recording the WebView's answer. */
    private static class PageRequest extends PermissionRequest {
        private final String resource;
        String[] granted;
        boolean denied;
        PageRequest(String resource) { this.resource = resource; }
        @Override public Uri getOrigin() { return Uri.parse("https://shop.example/"); }
        @Override public String[] getResources() { return new String[]{resource}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void pageMicrophoneIsAskedForThenGrantedOrDenied() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        PageRequest camera = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A video-capture request is denied at once, with no permission dialog; only audio
        // requests are served.
        chrome.onPermissionRequest(camera);
        assertTrue(camera.denied);

        PageRequest refused = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(refused);
        // Request code 3 is the page's microphone request, 2 is the bridge's speech request, and 1
        // is the notification request at start.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        answer(false);
        assertTrue(refused.denied);

        PageRequest mic = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(mic);
        answer(true);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, mic.granted);

        // Once the app holds the microphone permission, a new page request is granted without
        // another dialog.
        PageRequest again = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(again);
        assertNotNull(again.granted);
    }

    @Test
    public void asksForNotificationPermissionAtStart() {
        ShadowActivity.PermissionsRequest asked = shadowOf(start(new Intent(Intent.ACTION_MAIN))).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
    }

    private int tokenPosts() {
        int n = 0;
        // Counts the token uploads by the fixed fetch prefix the activity sends.
        for (String js : JsLog.scripts) if (js.startsWith("fetch('/chat.php?action=fcm_sub'")) n++;
        return n;
    }

    private void pageFinished(String url) {
        // Robolectric's WebView never calls its client on its own. So the test loads the URL and
        // then fires onPageFinished itself, which keeps the last loaded URL in step with the
        // finished page.
        web().loadUrl(url);
        shadowOf(web()).getWebViewClient().onPageFinished(web(), url);
    }

    @Test
    public void cachedTokenIsPostedWhenAShopPageFinishes() {
        // The service writes the token to preferences (see VgMessagingServiceTest); the activity
        // picks it up from there when a page finishes.
        Robolectric.setupService(VgMessagingService.class).onNewToken("token-7");
        start(new Intent(Intent.ACTION_MAIN));
        pageFinished(HOME);
        assertEquals(HOME, MainActivity.frontUrl);
        assertEquals(1, tokenPosts());
        // The token goes into the request body as a quoted JSON string.
        assertTrue(lastJs().contains("body:JSON.stringify({token:\"token-7\""));
    }

    @Test
    public void tokenResendIsThrottledOffTheRootPage() {
        Robolectric.setupService(VgMessagingService.class).onNewToken("token-7");
        start(withUrl("/orders.php"));
        MainActivity.Bridge page = bridge();
        // Off the root page a second finish does not resend; only one post has gone out. After
        // tokenFailed the next finish posts again (2). resendToken posts at once (3). Finishing
        // HOME posts even though a post went out just before (4). A foreign page never gets the
        // token.
        pageFinished("https://shop.example/orders.php");
        pageFinished("https://shop.example/orders.php");
        assertEquals(1, tokenPosts());
        page.tokenFailed();
        pageFinished("https://shop.example/orders.php");
        assertEquals(2, tokenPosts());
        page.resendToken();
        assertEquals(3, tokenPosts());
        pageFinished(HOME);
        assertEquals(4, tokenPosts());
        pageFinished("https://evil.example/");
        assertEquals(4, tokenPosts());
    }

    private MainActivity.Bridge bridge() {
        // "VGNative" is the name under which the bridge is exposed to page scripts.
        return (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("VGNative");
    }

    @Test
    public void bridgeAnswersThePage() {
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        MainActivity.Bridge page = bridge();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertTrue(page.isApp());
        // notificationsOn follows NotificationManager's enabled flag, which the shadow reports as
        // on until it is turned off.
        assertTrue(page.notificationsOn());
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(page.notificationsOn());

        page.testNotification();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        page.openAppSettings();
        Intent settings = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:lk.vipgem.adminapp", settings.getDataString());

        // An empty clipboard gives "" rather than null.
        assertEquals("", page.getClipboard());
        a.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "ORD-12"));
        assertEquals("ORD-12", page.getClipboard());
    }

    /** The script the page was sent fromEnd scripts before the last one. */
    private static String js(int fromEnd) {
        // js(0) is the newest script; this throws IndexOutOfBoundsException if fewer scripts were
        // logged.
        return JsLog.scripts.get(JsLog.scripts.size() - 1 - fromEnd);
    }

    private static String lastJs() {
        return js(0);
    }

    private TextToSpeech readyTts() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow never finishes the engine's init by itself, so the test reports SUCCESS and
        // idles the main looper to run the speech queued until then.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowMainLooper().idle();
        return tts;
    }

    @Test
    public void pageSpeechSynthesisThroughDeviceTts() {
        ShadowTextToSpeech.addLanguageAvailability(TAMIL);
        start(new Intent(Intent.ACTION_MAIN));
        // Each page start sends the speech shim script, which sets window.__vgSRShim.
        shadowOf(web()).getWebViewClient().onPageStarted(web(), HOME, null);
        assertTrue(lastJs().contains("window.__vgSRShim=1"));

        // The underscore form ta_IN is accepted as well as ta-IN. A rate of 1.2 reaches the engine
        // as 120, and a pitch of 5 as 200 rather than 500.
        bridge().speak("வணக்கம்", "ta_IN", 1.2f, 5f, "u1");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Text sent before the engine is ready is held back, not spoken.
        assertNull(shadowOf(tts).getLastSpokenText());
        tts = readyTts();
        assertEquals("வணக்கம்", shadowOf(tts).getLastSpokenText());
        assertEquals(TAMIL, shadowOf(tts).getCurrentLanguage());
        // mParams is the engine's own parameter bundle, in which rate and pitch are stored as
        // whole numbers.
        Bundle engineParams = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(120, engineParams.getInt("rate"));
        assertEquals(200, engineParams.getInt("pitch"));

        // Utterance progress is sent to the page as __vgTTS events, with the utterance id as a
        // quoted string.
        shadowOf(tts).getUtteranceProgressListener().onStart("u1");
        assertEquals("window.__vgTTS&&__vgTTS('start',\"u1\")", lastJs());
        shadowOf(tts).getUtteranceProgressListener().onDone("u1");
        assertEquals("window.__vgTTS&&__vgTTS('end',\"u1\")", lastJs());

        bridge().stopSpeak();
        assertTrue(shadowOf(tts).isStopped());
        // ttsVoices answers in JSON with hyphenated tags; si-LK is missing because only Tamil was
        // made available.
        assertTrue(bridge().ttsVoices().startsWith("[{\"lang\":\"ta-IN\""));
        assertFalse(bridge().ttsVoices().contains("si-LK"));
    }

    @Test
    public void unsupportedVoiceFallsBackOrAsksForTamilAndSinhalaDownloadOnce() {
        start(new Intent(Intent.ACTION_MAIN));
        TextToSpeech tts = readyTts();
        // fr-FR is not available, so the text is spoken in US English instead of failing.
        bridge().speak("hello", "fr-FR", 1f, 1f, "u2");
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        assertEquals("hello", shadowOf(tts).getLastSpokenText());

        // Tamil is not registered in this test. The activity starts the TTS data install and
        // reports an error for u3. Sinhala, also unavailable, gets only the error event: the
        // install offer is made once for both languages. Nothing new is spoken, so "hello" stays
        // the last text.
        bridge().speak("வணக்கம்", "ta-IN", 1f, 1f, "u3");
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, started().getAction());
        assertEquals("window.__vgTTS&&__vgTTS('error',\"u3\")", lastJs());
        bridge().speak("ආයුබෝවන්", "si-LK", 1f, 1f, "u4");
        assertNull(started());
        assertEquals("window.__vgTTS&&__vgTTS('error',\"u4\")", lastJs());
        assertEquals("hello", shadowOf(tts).getLastSpokenText());
    }

    /** A speech recognition service is installed on the device. */
    private static void installRecognizer() {
        // Registering a RecognitionService makes the device report speech recognition as
        // available. Without it, startSpeech ends in 'service-not-allowed'.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.example.stt";
        service.serviceInfo.name = "com.example.stt.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
    }

    private static Bundle heard(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    private static String speechEvent(String type, String data) {
        return "window.__vgSR&&__vgSR.ev('" + type + "'," + data + ")";
    }

    @Test
    public void pageSpeechRecognitionAsksForMicAndDeliversResults() {
        installRecognizer();
        start(new Intent(Intent.ACTION_MAIN));
        // An empty language gives ta-IN, and the first call asks for the microphone with request
        // code 2.
        bridge().startSpeech("", true);
        assertEquals(2, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
        answer(true);

        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("ta-IN", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        sr.triggerOnReadyForSpeech(new Bundle());
        assertEquals(speechEvent("start", "null"), lastJs());
        sr.triggerOnPartialResults(heard("வண"));
        assertEquals(speechEvent("result", "{text:\"வண\",final:false}"), lastJs());
        // A final result is followed at once by an end event, so the result is second to last.
        sr.triggerOnResults(heard("வணக்கம்"));
        assertEquals(speechEvent("result", "{text:\"வணக்கம்\",final:true}"), js(1));
        assertEquals(speechEvent("end", "null"), lastJs());

        // Cancelling a recognition that already ended still sends an end event.
        bridge().cancelSpeech();
        assertEquals(speechEvent("end", "null"), lastJs());

        bridge().startSpeech("ta-IN", false);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(new Bundle());
        // Pausing the activity ends a recognition that is still running and tells the page.
        controller.pause();
        assertEquals(speechEvent("end", "null"), lastJs());
    }

    @Test
    public void speechRecognitionErrorsAreMappedWithOneEnd() {
        start(new Intent(Intent.ACTION_MAIN));
        // After a refused microphone request the page gets 'not-allowed', followed by one more
        // script.
        bridge().startSpeech("en-US", false);
        answer(false);
        assertEquals(speechEvent("error", "'not-allowed'"), js(1));
        // With the permission held but no recognizer installed, the error is
        // 'service-not-allowed'.
        bridge().startSpeech("en-US", false);
        answer(true);
        assertEquals(speechEvent("error", "'service-not-allowed'"), js(1));

        installRecognizer();
        bridge().startSpeech("en-US", false);
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // A network timeout maps to "network" followed by one end. A second error after that adds
        // only its own event ("aborted") and no second end: size grows by exactly 1.
        sr.triggerOnError(SpeechRecognizer.ERROR_NETWORK_TIMEOUT);
        int size = JsLog.scripts.size();
        assertEquals(speechEvent("error", "\"network\""), js(1));
        assertEquals(speechEvent("end", "null"), lastJs());
        sr.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals(speechEvent("error", "\"aborted\""), lastJs());
        assertEquals(size + 1, JsLog.scripts.size());

        bridge().startSpeech("en-US", false);
        sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // With interim results off, partial text is not sent to the page; it is held.
        sr.triggerOnPartialResults(heard("two tea"));
        assertEquals(size + 1, JsLog.scripts.size());
        // ERROR_NO_MATCH after partial text sends that held text as a final result, "two tea",
        // instead of an error.
        sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(speechEvent("result", "{text:\"two tea\",final:true}"), JsLog.scripts.get(size + 1));
    }

    @Test
    public void lifecycleMarksFrontClearsTrayGoesBackAndReleases() {
        installRecognizer();
        MainActivity a = start(new Intent(Intent.ACTION_MAIN));
        // inFront is true only between resume and pause, and pause also pauses the WebView.
        assertTrue(MainActivity.inFront);
        controller.pause();
        assertFalse(MainActivity.inFront);
        assertTrue(shadowOf(web()).wasOnPauseCalled());
        bridge().testNotification();
        // Resuming clears notifications posted while the activity was in the background.
        controller.resume();
        assertTrue(MainActivity.inFront);
        assertTrue(shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // Back goes back in WebView history when it can; otherwise the whole task moves to the
        // back rather than finishing.
        shadowOf(web()).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());

        bridge().startSpeech("ta-IN", false);
        answer(true);
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        WebView web = web();
        // Destroy removes the WebView from its parent and destroys it, shuts down the TTS engine
        // and destroys the recognizer.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(sr).isDestroyed());
    }
}
