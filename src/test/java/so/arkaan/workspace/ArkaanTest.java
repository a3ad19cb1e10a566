package so.arkaan.workspace;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Robolectric builds ArkaanApplication from the manifest before each test; where a server is
// needed, a local one on 127.0.0.1 answers with `code` and `body` and records each request.
@RunWith(RobolectricTestRunner.class)
public class ArkaanTest {

    static final String CONFIG =
        "{\"appId\":\"1:42:android:ab\",\"apiKey\":\"key\",\"projectId\":\"arkaan-test\",\"senderId\":\"42\"}";

    record Request(String query, Headers headers) {}

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences(ArkaanApplication.PREFS, Context.MODE_PRIVATE);
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    volatile int code = 200;
    volatile String body = "{\"items\":[]}";
    HttpServer server;

    // Starts the local server and stores its address as the app's setting.
    String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(new Request(ex.getRequestURI().getQuery(), ex.getRequestHeaders()));
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Set-Cookie", "sid=renewed");
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
        prefs.edit().putString(ArkaanPollJob.KEY_BASE, base).commit();
        return base;
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        for (FirebaseApp f : FirebaseApp.getApps(app)) f.delete();
        MainActivity.inForeground = false;
    }

    static WebView web(ActivityController<MainActivity> c) {
        return (WebView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    static String loaded(ActivityController<MainActivity> c) {
        return shadowOf(web(c)).getLastLoadedUrl();
    }

    static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    // Taps the notification and returns the intent it started.
    Intent tap(Notification n) throws Exception {
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void appStartCreatesTheChannelKeepsUserChangesAndStartsStoredFirebase() {
        NotificationChannel ch = nm.getNotificationChannel(ArkaanApplication.CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        assertArrayEquals(new long[] { 0, 250, 120, 250 }, ch.getVibrationPattern());
        assertEquals(0xFF00AEEF, ch.getLightColor());
        assertTrue(ch.canShowBadge());
        assertNotNull(ch.getSound());
        assertTrue(FirebaseApp.getApps(app).isEmpty());

        // The user turns the channel down; the next start leaves it so, and starts Firebase from
        // the stored config.
        nm.deleteNotificationChannel(ArkaanApplication.CHANNEL_ID);
        nm.createNotificationChannel(new NotificationChannel(
            ArkaanApplication.CHANNEL_ID, "Arkaan One", NotificationManager.IMPORTANCE_LOW));
        prefs.edit().putString(ArkaanApplication.KEY_FIREBASE, CONFIG).commit();
        app.onCreate();
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            nm.getNotificationChannel(ArkaanApplication.CHANNEL_ID).getImportance());
        assertEquals(1, FirebaseApp.getApps(app).size());
    }

    @Test
    public void openingTheWorkspaceLoadsTheAddressKeepsItForThePollAndSchedulesIt() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MainActivity.DEFAULT_BASE, loaded(c));
        assertEquals(MainActivity.DEFAULT_BASE, prefs.getString(ArkaanPollJob.KEY_BASE, null));
        assertEquals(web(c).getSettings().getUserAgentString(), prefs.getString(ArkaanPollJob.KEY_UA, null));

        JobInfo job = jobs.getPendingJob(ArkaanPollJob.JOB_ID);
        assertTrue(job.isPeriodic());
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());

        assertTrue(MainActivity.inForeground);
        c.pause();
        assertFalse(MainActivity.inForeground);
    }

    @Test
    public void thePollJobPostsEachItemWithTheSessionAndKeepsItsRenewal() throws Exception {
        String base = serve();
        body = "{\"items\":[{\"title\":\"Chat\",\"body\":\"Hi\",\"url\":\"?p=chat\",\"tag\":\"c1\"},"
            + "{\"body\":\"Meeting at 10\"}]}";
        prefs.edit().putString(ArkaanPollJob.KEY_BASE, base + "?p=login&x=1")
            .putString(ArkaanPollJob.KEY_UA, "Arkaan-UA").commit();
        CookieManager.getInstance().setCookie(base, "sid=old");

        String device = ArkaanPollJob.deviceId(app);
        ArkaanPollJob job = Robolectric.setupService(ArkaanPollJob.class);
        assertTrue(job.onStartJob(null));
        Request r = requests.poll(10, SECONDS);
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(job).getIsJobFinished());

        assertEquals("p=app_poll&device=" + device, r.query());
        assertEquals("sid=old", r.headers().getFirst("Cookie"));
        assertEquals("Arkaan-UA", r.headers().getFirst("User-Agent"));
        assertTrue(CookieManager.getInstance().getCookie(base).contains("sid=renewed"));
        assertTrue(prefs.getBoolean("poll_on", false));

        // On a phone JobScheduler runs only a declared job service, with these permissions.
        PackageManager pm = app.getPackageManager();
        assertEquals(Manifest.permission.BIND_JOB_SERVICE,
            pm.getServiceInfo(new ComponentName(app, ArkaanPollJob.class), 0).permission);
        assertTrue(List.of(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
            .requestedPermissions).containsAll(List.of(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.POST_NOTIFICATIONS)));

        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        assertEquals("Chat", title(shadowOf(nm).getNotification("c1".hashCode())));
        Notification plain = shadowOf(nm).getNotification("Arkaan OneMeeting at 10".hashCode());
        assertEquals("Arkaan One", title(plain));
        assertEquals("?p=dashboard", tap(plain).getStringExtra(ArkaanPollJob.EXTRA_URL));
    }

    @Test
    public void tappingANotificationOpensMainActivityAtItsUrl() throws Exception {
        prefs.edit().putString(ArkaanPollJob.KEY_BASE, "https://host/app/").commit();
        ArkaanPollJob.show(app, "Mail", "New mail", "?p=mail", "m1");
        ArkaanPollJob.show(app, "Doc", "Shared", "https://docs.host/d/7", "d1");

        Intent first = tap(shadowOf(nm).getNotification("m1".hashCode()));
        assertEquals(MainActivity.class.getName(), first.getComponent().getClassName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, first).setup();
        assertEquals("https://host/app/?p=mail", loaded(c));

        c.newIntent(tap(shadowOf(nm).getNotification("d1".hashCode())));
        assertEquals("https://docs.host/d/7", loaded(c));
    }

    @Test
    public void aFirebaseConfigFromThePageStartsPushAndStopsThePollOnce() throws Exception {
        serve();
        prefs.edit().putBoolean("poll_on", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(jobs.getPendingJob(ArkaanPollJob.JOB_ID));

        String device = ArkaanPollJob.deviceId(app);
        ((MainActivity) shadowOf(web(c)).getJavascriptInterface("Arkaan")).setFirebase(CONFIG);
        assertEquals(1, FirebaseApp.getApps(app).size());
        assertNull(jobs.getPendingJob(ArkaanPollJob.JOB_ID));
        assertEquals("p=app_poll&device=" + device + "&stop=1",
            requests.poll(10, SECONDS).query());

        // A second stop before another successful poll sends nothing.
        ArkaanPollJob.stop(app);
        assertNull(requests.poll(500, MILLISECONDS));
        assertFalse(prefs.getBoolean("poll_on", true));
    }

    @Test
    public void firebaseStartsOnlyFromACompleteStoredConfig() {
        assertFalse(ArkaanApplication.startFirebase(app));
        prefs.edit().putString(ArkaanApplication.KEY_FIREBASE, CONFIG.replace("\"apiKey\":\"key\",", "")).commit();
        assertFalse(ArkaanApplication.startFirebase(app));
        assertTrue(FirebaseApp.getApps(app).isEmpty());
    }

    @Test
    public void aFailedReplyOrAnOpenScreenPostsNothing() throws Exception {
        serve();
        body = "{\"items\":[{\"title\":\"T\",\"body\":\"B\"}]}";
        code = 403;
        ArkaanPollJob.fetch(app, false);
        assertFalse(prefs.getBoolean("poll_on", false));

        code = 200;
        MainActivity.inForeground = true;
        ArkaanPollJob.fetch(app, false);
        assertTrue(prefs.getBoolean("poll_on", false));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void repeatsReplaceEachOtherAndTheSystemSwitchPostsNothing() {
        ArkaanPollJob.show(app, "A", "B", "?p=a", "t");
        ArkaanPollJob.show(app, "C", "D", "?p=c", "t");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("C", title(shadowOf(nm).getNotification("t".hashCode())));

        ArkaanPollJob.show(app, "A", "B", "?p=a", "");
        ArkaanPollJob.show(app, "A", "B", "?p=b", "");
        assertEquals(2, shadowOf(nm).getAllNotifications().size());

        shadowOf(nm).setNotificationsEnabled(false);
        ArkaanPollJob.show(app, "E", "F", "?p=e", "");
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void theDeviceIdIs32LowercaseHexMadeOnce() {
        String id = ArkaanPollJob.deviceId(app);
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, ArkaanPollJob.deviceId(app));
        assertEquals(id, prefs.getString(ArkaanPollJob.KEY_DEVICE, null));
    }
}
