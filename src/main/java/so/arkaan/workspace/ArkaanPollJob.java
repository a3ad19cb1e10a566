/*
 * Polls the server over HTTP with the WebView's cookies when no Firebase config is stored, so
 * notifications arrive without push. schedule registers the persisted job, or calls stop when a
 * config exists. Each run of onStartJob calls fetch on a worker thread. fetch builds the poll URL
 * from the stored base and the per-install deviceId, saves any renewed cookies, and hands each
 * returned item to show. A successful fetch sets the poll_on preference. stop reads it and then
 * sends one last request with stop=1.
 */
package so.arkaan.workspace;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// ── Periodic poll for notifications ──────────────────────────────────────────
// A persisted periodic job that asks the server for pending notifications and
// shows them while the app is not in the foreground. Not scheduled when a
// Firebase config is stored.
public class ArkaanPollJob extends JobService {

    static final int    JOB_ID    = 4711;
    /**
     * 900000 ms; JobScheduler raises any shorter period to this minimum.
     */
    static final long   PERIOD_MS = 15 * 60 * 1000L;     // Android's floor for a periodic job
    static final String EXTRA_URL = "arkaan_url";
    static final String KEY_BASE  = "server_base";
    static final String KEY_UA    = "web_ua";
    static final String KEY_DEVICE = "poll_device";

    // Register the periodic poll. Cancelled by stop() or when FCM is in use.
    static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        SharedPreferences sp = ctx.getSharedPreferences(ArkaanApplication.PREFS, MODE_PRIVATE);
        // A stored Firebase config means push is in use. Any queued poll is cancelled, and stop
        // tells the server, instead of scheduling.
        if (sp.contains(ArkaanApplication.KEY_FIREBASE)) { stop(ctx); return; }
        // Returning when the job is already pending keeps its period running. Scheduling the same
        // id again would replace the job and restart its timer.
        for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return; // already queued
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, ArkaanPollJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)                 // keep living past reboot
            .setPeriodic(PERIOD_MS)
            .build();
        // Failures are only logged, so the app runs without polling until schedule is called
        // again.
        try { js.schedule(job); }
        catch (Exception e) { Log.w("Arkaan", "poll schedule: " + e.getMessage()); }
    }

    // Stop polling and, if polling was active, tell the server.
    static void stop(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) js.cancel(JOB_ID);
        SharedPreferences sp = ctx.getSharedPreferences(ArkaanApplication.PREFS, MODE_PRIVATE);
        // poll_on is true only after a normal fetch got a 200 reply. It is cleared before the
        // request, so a second stop call before another successful poll sends nothing.
        if (sp.getBoolean("poll_on", false)) {
            sp.edit().putBoolean("poll_on", false).apply();
            // Runs on a new thread because fetch does network I/O, which Android forbids on the
            // main thread.
            new Thread(() -> fetch(ctx, true)).start();
        }
    }

    // Random per-install id, created once and kept in the preferences.
    static String deviceId(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(ArkaanApplication.PREFS, MODE_PRIVATE);
        String id = sp.getString(KEY_DEVICE, null);
        if (id == null) {
            // 16 random bytes, each written as two lowercase hex digits, give a 32-character id;
            // %02x keeps a leading zero, so 0x0a becomes 0a.
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            id = sb.toString();
            sp.edit().putString(KEY_DEVICE, id).apply();
        }
        return id;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // If CookieManager cannot be obtained, skip this run instead of crashing.
        try { CookieManager.getInstance(); } catch (Throwable t) { return false; }
        new Thread(() -> {
            fetch(getApplicationContext(), false);
            // false means this run needs no retry; the periodic schedule itself goes on.
            jobFinished(params, false);
        }).start();
        return true; // work continues asynchronously
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true; // ask Android to reschedule it
    }

    // Ask the server for undelivered notifications and show them; with `stop`
    // set, the request tells the server that polling ended.
    static void fetch(Context ctx, boolean stop) {
        SharedPreferences sp = ctx.getSharedPreferences(ArkaanApplication.PREFS, MODE_PRIVATE);
        String base = sp.getString(KEY_BASE, null);
        if (base == null) return;                       // no server known — nothing to do
        HttpURLConnection con = null;
        try {
            // clearQuery drops any query on the stored base, so the request always carries
            // p=app_poll and device, plus stop=1 when stopping.
            Uri.Builder ub = Uri.parse(base).buildUpon().clearQuery()
                .appendQueryParameter("p", "app_poll")
                .appendQueryParameter("device", deviceId(ctx));
            if (stop) ub.appendQueryParameter("stop", "1");
            String pollUrl = ub.build().toString();

            CookieManager cm = CookieManager.getInstance();
            con = (HttpURLConnection) new URL(pollUrl).openConnection();
            // With redirects off, a redirect reply comes back as a non-200 code and the run ends
            // without parsing.
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestProperty("Accept", "application/json");
            String ua = sp.getString(KEY_UA, null);
            if (ua != null) con.setRequestProperty("User-Agent", ua);
            // Cookies come from the WebView's CookieManager, so the poll uses the same session the
            // WebView holds.
            String cookie = cm.getCookie(pollUrl);
            if (cookie != null) con.setRequestProperty("Cookie", cookie);

            int code = con.getResponseCode();
            // Keep the renewed server session so the next run stays signed in.
            for (Map.Entry<String, List<String>> hs : con.getHeaderFields().entrySet()) {
                // HttpURLConnection's header map stores the status line under a null key, hence
                // the null check.
                if (hs.getKey() != null && hs.getKey().equalsIgnoreCase("Set-Cookie"))
                    for (String sc : hs.getValue()) cm.setCookie(pollUrl, sc);
            }
            // flush writes the cookie store to disk, so the renewed session survives if the
            // process is killed after this run.
            cm.flush();

            // Cookies are saved before this check, so even a failed reply can renew or clear the
            // session.
            if (code != 200) return;
            InputStream in = con.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            JSONObject data = new JSONObject(bo.toString("UTF-8"));

            // Only a normal poll with a 200 reply marks polling as on; a stop request leaves the
            // flag that stop cleared.
            if (!stop) sp.edit().putBoolean("poll_on", true).apply();

            // No notifications while the app is in the foreground.
            JSONArray items = data.optJSONArray("items");
            // Items from a reply received while MainActivity.inForeground is set are not shown,
            // and nothing here keeps them for a later run.
            if (items == null || items.length() == 0 || MainActivity.inForeground) return;
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                // A missing url falls back to ?p=dashboard. A missing tag makes show key the
                // notification on title and body.
                show(ctx, it.optString("title", "Arkaan One"),
                          it.optString("body", ""),
                          it.optString("url", "?p=dashboard"),
                          it.optString("tag", ""));
            }
        } catch (Exception e) {
            Log.w("Arkaan", "poll: " + e.getMessage());
        } finally {
            // Closes the reply stream and releases the socket on every path.
            if (con != null) con.disconnect();
        }
    }

    // Post one OS notification. Its id is derived from the server tag, or from
    // title and body when there is no tag, so repeats replace each other.
    static void show(Context ctx, String title, String body, String target, String tag) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || !nm.areNotificationsEnabled()) return; // respect the system switch

        Intent intent = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_URL, target);

        String keyed = tag.isEmpty() ? title + body : tag;
        // Example: no tag, title A and body B give "AB".hashCode() = 65 * 31 + 66 = 2081. The same
        // pair later gets the same id and replaces the earlier notification.
        int id = keyed.hashCode();
        // The id doubles as request code, so each key gets its own PendingIntent, and
        // UPDATE_CURRENT refreshes its target url on repeats.
        PendingIntent pi = PendingIntent.getActivity(
            ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ArkaanApplication.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_arkaan)
            .setColor(0xFF00AEEF)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pi);

        // A SecurityException is logged and this notification skipped, so fetch's loop still goes
        // on to the next item.
        try { nm.notify(id, b.build()); }
        catch (SecurityException e) { Log.w("Arkaan", "notify: " + e.getMessage()); }
    }
}
