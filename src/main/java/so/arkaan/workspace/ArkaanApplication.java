/*
 * Sets up notifications and push when the process starts. onCreate first registers the
 * high-importance channel that posted notifications name, then tries to start Firebase from a JSON
 * config kept in shared preferences. Both helpers are static and take a Context, so other code can
 * call them again later. Both return early when their work is already done.
 */
package so.arkaan.workspace;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

// Creates the notification channel on every start, before any notification
// is posted, and starts Firebase once a config has been stored.
public class ArkaanApplication extends Application {

    /**
     * ArkaanPollJob.show passes this id to its notification builder; on Android 8 and later, a
     * notification naming a channel that was never created is not shown.
     */
    static final String CHANNEL_ID    = "arkaan";
    static final String PREFS         = "arkaan";
    /**
     * If this key is present at all, ArkaanPollJob.schedule cancels polling, even when the stored
     * config fails to start Firebase.
     */
    static final String KEY_FIREBASE  = "firebase";

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel(this);
        startFirebase(this);
    }

    // ── FCM: start Firebase from the stored `firebase` config. Without that
    // config Firebase is not started. ─────────────────────────────────────────
    static boolean startFirebase(Context ctx) {
        try {
            if (!FirebaseApp.getApps(ctx).isEmpty()) return true; // already started

            SharedPreferences sp = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
            String raw = sp.getString(KEY_FIREBASE, null);
            if (raw == null) return false;

            // getString throws on a missing appId, apiKey, projectId or senderId, which lands in
            // the catch and returns false. Only storageBucket is optional, and an empty value
            // leaves it unset.
            JSONObject f = new JSONObject(raw);
            FirebaseOptions.Builder b = new FirebaseOptions.Builder()
                .setApplicationId(f.getString("appId"))
                .setApiKey(f.getString("apiKey"))
                .setProjectId(f.getString("projectId"))
                .setGcmSenderId(f.getString("senderId"));
            String bucket = f.optString("storageBucket", "");
            if (!bucket.isEmpty()) b.setStorageBucket(bucket);
            FirebaseApp.initializeApp(ctx, b.build());
            return true;
        } catch (Throwable t) {
            // A broken or incomplete config must not crash the app.
            Log.w("Arkaan", "Firebase not started: " + t.getMessage());
            return false;
        }
    }

    static void createChannel(Context ctx) {
        // Channels exist only from API 26; older versions take sound, vibration and lights from
        // each notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // An existing channel is left untouched, so settings the user changed on it survive
        // restarts.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "Arkaan One",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Work, chat, email, meetings and notices");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        ch.enableVibration(true);
        // Alternating off and on times in milliseconds: start at once, buzz 250, pause 120, buzz
        // 250.
        ch.setVibrationPattern(new long[] { 0, 250, 120, 250 });

        ch.enableLights(true);
        // Same colour as 0xFF00AEEF in ArkaanPollJob.show, since 174 is 0xAE and 239 is 0xEF.
        ch.setLightColor(Color.rgb(0, 174, 239));
        ch.setShowBadge(true);

        ch.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );

        nm.createNotificationChannel(ch);
    }
}
