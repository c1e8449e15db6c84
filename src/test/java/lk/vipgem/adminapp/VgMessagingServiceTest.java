/*
 * Feeds push messages built from plain bundles to VgMessagingService and reads what the
 * notification shadow shows. A data message becomes a notification on channel vg_alerts that opens
 * MainActivity with a url extra. Empty or missing fields fall back to the app name and HOME_URL,
 * and fields of the notification payload fill gaps left by the data fields. The service stays
 * quiet while MainActivity is in front on a chat page, which is why setUp resets those statics. It
 * also stores a new token in preferences.
 */
package lk.vipgem.adminapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VgMessagingServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    private VgMessagingService service;

    @Before
    public void setUp() {
        // These statics decide whether a push is shown, so they are reset before each test.
        MainActivity.inFront = false;
        MainActivity.frontUrl = "";
        service = Robolectric.setupService(VgMessagingService.class);
    }

    /** Delivers a push whose bundle holds the given keys and values; returns what the tray shows. */
    private Notification push(String... keysAndValues) {
        Bundle b = new Bundle();
        // Takes the arguments as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) b.putString(keysAndValues[i], keysAndValues[i + 1]);
        // The tray is cleared first, so index 0 is this push's notification and null means nothing
        // was posted.
        nm.cancelAll();
        service.onMessageReceived(new RemoteMessage(b));
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void dataMessageBecomesTrayNotificationOpeningItsUrl() {
        Notification n = push("title", "Order 12", "body", "Paid", "url", "https://shop.example/orders.php");

        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("vg_alerts").getImportance());
        assertEquals("vg_alerts", n.getChannelId());
        assertEquals("Order 12", text(n, Notification.EXTRA_TITLE));
        assertEquals("Paid", text(n, Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://shop.example/orders.php", open.getStringExtra("url"));
    }

    @Test
    public void payloadFillsGapsDefaultsApplyAndChatInFrontIsQuiet() {
        // The gcm.n.* keys form the notification payload. With no data title, the payload title
        // "From payload" is used; the data body "From data" wins over the payload body.
        Notification n = push("body", "From data", "gcm.n.e", "1", "gcm.n.title", "From payload", "gcm.n.body", "Unused");
        assertEquals("From payload", text(n, Notification.EXTRA_TITLE));
        assertEquals("From data", text(n, Notification.EXTRA_TEXT));

        // An empty title falls back to the app name, and a missing url falls back to
        // BuildConfig.HOME_URL.
        n = push("title", "", "body", "Hi");
        assertEquals(ctx.getString(R.string.app_name), text(n, Notification.EXTRA_TITLE));
        assertEquals(BuildConfig.HOME_URL, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));

        MainActivity.inFront = true;
        MainActivity.frontUrl = "https://shop.example/chat.php?with=7";
        // Only the title is given here, so nothing is posted while a chat.php page is in front.
        assertNull(push("title", "New message"));
    }

    @Test
    public void newTokenIsCachedForThePage() {
        service.onNewToken("token-13");
        // The token is stored under fcm_token in the private "vg" preferences, where MainActivity
        // reads it.
        assertEquals("token-13", ctx.getSharedPreferences("vg", Context.MODE_PRIVATE).getString("fcm_token", ""));
    }
}
