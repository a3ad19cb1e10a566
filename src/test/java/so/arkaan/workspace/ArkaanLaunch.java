package so.arkaan.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobService;

// Starts the app under Robolectric, its host here, and does the phone's part, printing what the
// app does (README "Run"); not part of the test run:
//   mvn -q test -Dtest=ArkaanLaunch -Dserver=http://127.0.0.1:8080/ [-Dfirebase=FILE]
@RunWith(RobolectricTestRunner.class)
public class ArkaanLaunch {

    @Test
    public void launch() throws Exception {
        // 1. The setting that points the app at the server.
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server");
        app.getSharedPreferences(ArkaanApplication.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ArkaanPollJob.KEY_BASE, server).commit();
        System.out.println("1 server_base: " + server);

        // 2. The launcher icon, the app having been built from the manifest.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        WebView web = (WebView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("2 " + app.getClass().getSimpleName() + " loaded " + shadowOf(web).getLastLoadedUrl());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        JobInfo job = jobs.getPendingJob(ArkaanPollJob.JOB_ID);
        System.out.println("2 pending job: " + (job == null ? "none" : job.getId() + ", every "
            + job.getIntervalMillis() / 60000 + " min, persisted " + job.isPersisted()));

        // 3. The user leaves the app.
        screen.pause().stop();
        System.out.println("3 left the app, inForeground " + MainActivity.inForeground);

        // 4. JobScheduler runs the poll.
        ArkaanPollJob service = Robolectric.setupService(ArkaanPollJob.class);
        service.onStartJob(null);
        ShadowJobService shadow = shadowOf(service);
        for (int i = 0; i < 400 && !shadow.getIsJobFinished(); i++) Thread.sleep(50);
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : posted)
            System.out.println("4 notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));

        // 5. The user taps the first notification.
        if (!posted.isEmpty()) {
            Notification first = posted.get(0);
            first.contentIntent.send();
            screen.newIntent(shadowOf(app).getNextStartedActivity()).restart().resume();
            System.out.println("5 tapped " + first.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ", loaded " + shadowOf(web).getLastLoadedUrl());
        }

        // 6. The page hands over its Firebase config.
        String config = System.getProperty("firebase");
        if (config != null) {
            ((MainActivity) shadowOf(web).getJavascriptInterface("Arkaan")).setFirebase(Files.readString(Path.of(config)));
            System.out.println("6 Firebase started " + !FirebaseApp.getApps(app).isEmpty()
                + ", poll job pending " + (jobs.getPendingJob(ArkaanPollJob.JOB_ID) != null));
            Thread.sleep(1000); // lets stop's one request reach the server
        }
    }
}
