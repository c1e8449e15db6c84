/*
 * Checks VgSpeaker.say, which speaks text through one shared TextToSpeech engine kept in static
 * fields. A call made before the engine is ready waits for it. After init the text is spoken
 * twice, on the alarm audio stream. A null language gives Tamil; a language the engine lacks falls
 * back to US English.
 */
package lk.vipgem.adminapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VgSpeakerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void noEngineYet() {
        // The engine and its ready flag are static and outlive a test. Clearing them makes say()
        // build a new engine here.
        ReflectionHelpers.setStaticField(VgSpeaker.class, "tts", null);
        ReflectionHelpers.setStaticField(VgSpeaker.class, "ready", false);
    }

    @Test
    public void saysTextTwiceOnAlarmStreamOnceEngineIsReady() {
        Locale tamil = new Locale("ta", "IN");
        ShadowTextToSpeech.addLanguageAvailability(tamil);
        // With a null language, Tamil is used once it is registered as available.
        VgSpeaker.say(ctx, "வணக்கம்", null);
        shadowMainLooper().idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing is spoken until the engine reports init, even after the looper idles.
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());

        // The test reports SUCCESS itself, because the shadow never finishes init.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowMainLooper().idle();
        assertEquals(List.of("வணக்கம்", "வணக்கம்"), shadowOf(tts).getSpokenTextList());
        assertEquals(tamil, shadowOf(tts).getCurrentLanguage());
        Bundle engineParams = ReflectionHelpers.getField(tts, "mParams");
        AudioAttributes stream = engineParams.getParcelable(TextToSpeech.Engine.KEY_PARAM_AUDIO_ATTRIBUTES);
        assertEquals(AudioAttributes.USAGE_ALARM, stream.getUsage());

        // This call reuses the engine, which is already ready, so the text is spoken once the
        // looper idles; fr-FR is unavailable, so US English is used.
        VgSpeaker.say(ctx, "Order ready", "fr-FR");
        shadowMainLooper().idle();
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
        assertEquals("Order ready", shadowOf(tts).getLastSpokenText());
    }
}
