package lk.vipgem.adminapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Native Text-to-Speech, using the Google TTS engine when installed and the
 * default engine otherwise. Requests made before the engine is ready are queued.
 */
public final class VgSpeaker {
    private static TextToSpeech tts;
    private static boolean ready;
    private static final List<String[]> queue = new ArrayList<>();
    private static final Handler ui = new Handler(Looper.getMainLooper());

    /** lang: BCP-47 tag; defaults to Tamil (India), falls back to US English if unsupported. */
    public static void say(Context c, String text, String lang) {
        // The application context is kept so the static engine holds no Activity.
        final Context app = c.getApplicationContext();
        // All reads and writes of tts, ready and queue run on the main looper, which is why none
        // is synchronized.
        ui.post(() -> {
            if (!ready || tts == null) {
                queue.add(new String[]{text, lang});
                // If tts is set but not ready, init is still pending and the request waits in the
                // queue.
                if (tts != null) return; // already initializing
                // The init callback is posted back to the main looper so it touches the queue on
                // the same thread.
                TextToSpeech.OnInitListener l = status -> ui.post(() -> {
                        ready = (status == TextToSpeech.SUCCESS);
                        if (ready) {
                            tts.setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                            for (String[] q : queue) speakNow(q[0], q[1]);
                        } else { tts.shutdown(); tts = null; }
                        // On a failed init the queued texts are dropped without being spoken, and the
                        // next request starts a new engine.
                        queue.clear();
                    });
                try {
                    // Prefer the Google engine; fall back to the default if absent.
                    app.getPackageManager().getPackageInfo("com.google.android.tts", 0);
                    tts = new TextToSpeech(app, l, "com.google.android.tts");
                } catch (PackageManager.NameNotFoundException e) {
                    tts = new TextToSpeech(app, l);
                }
                return;
            }
            speakNow(text, lang);
        });
    }

    private static void speakNow(String text, String lang) {
        Locale loc = (lang != null && !lang.isEmpty())
                ? Locale.forLanguageTag(lang) : new Locale("ta", "IN");
        int r = tts.setLanguage(loc);
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setLanguage(Locale.US); // fallback if the voice isn't installed
        }
        Bundle p = new Bundle();
        p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1f); // full volume
        String id = "vgr" + System.currentTimeMillis();
        // QUEUE_ADD appends after speech already playing instead of cutting it off.
        tts.speak(text, TextToSpeech.QUEUE_ADD, p, id);
        // The same text is spoken a second time.
        tts.speak(text, TextToSpeech.QUEUE_ADD, p, "vgr2" + System.currentTimeMillis());
    }

    private VgSpeaker() {}
}
