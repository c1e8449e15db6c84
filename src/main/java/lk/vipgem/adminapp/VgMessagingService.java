package lk.vipgem.adminapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Firebase pushes and shows a tray notification. Tapping opens
 * MainActivity at the linked url.
 */
public class VgMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Cache the token and clear the saved flag so it gets registered again.
        getSharedPreferences("vg", MODE_PRIVATE).edit()
                .putString("fcm_token", token).putString("fcm_saved", "").apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage m) {
        Map<String, String> d = m.getData();
        String title = d.get("title");
        String body  = d.get("body");
        String url   = d.get("url");
        String tag   = d.get("tag");

        // Values in the data map win; the notification payload only fills fields the data map left
        // null.
        if (m.getNotification() != null) { // plain "notification" payload fallback
            if (title == null) title = m.getNotification().getTitle();
            if (body == null)  body  = m.getNotification().getBody();
        }
        // From here on no field is null, and an empty title or url is replaced too, so show()
        // never gets null arguments.
        if (title == null || title.isEmpty()) title = getString(R.string.app_name);
        if (body == null) body = "";
        if (url == null || url.isEmpty()) url = BuildConfig.HOME_URL;
        if (tag == null || tag.isEmpty())   tag   = "vg";

        // No notification while the chat page is open in the foreground.
        if (MainActivity.inFront && MainActivity.frontUrl.contains("chat.php")) {
            return;
        }
        show(this, title, body, url, tag);
    }

    /** Build + post the tray notification. */
    static void show(Context ctx, String title, String body, String url, String tag) {
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("url", url);
        // The same tag and url give the same code, used as both request code and notification id,
        // so a repeat push replaces the earlier tray entry and FLAG_UPDATE_CURRENT refreshes its
        // url extra.
        int reqCode = (tag + url).hashCode();
        // Android 12 and later require an explicit mutability flag on a PendingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(ctx, reqCode, open, flags);

        // On Android 8 and later nothing shows unless a channel with id vg_alerts exists, so it is
        // created before every post (creating an existing channel changes nothing).
        NotificationManagerCompat.from(ctx).createNotificationChannel(new NotificationChannelCompat.Builder(
                "vg_alerts", NotificationManagerCompat.IMPORTANCE_HIGH).setName(ctx.getString(R.string.app_name)).build());
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "vg_alerts")
                .setSmallIcon(R.drawable.ic_stat)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(0xFF00A884)
                .setAutoCancel(true)
                .setContentIntent(pi);

        try { NotificationManagerCompat.from(ctx).notify(tag, reqCode, b.build()); }
        catch (SecurityException se) { /* POST_NOTIFICATIONS not granted */ }
    }
}
