/*
 * Base for the Robolectric tests. Before each test it starts a SiteStub on loopback that serves
 * notifications from a fresh temporary file, and it points the app at it through the evlenia.site
 * system property. After each test it clears the property and stops the server. The helpers log in
 * by setting the session cookie, write notifications, and read back the app's preferences and
 * posted notifications.
 */
package ru.evlenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import mayak.SiteStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test against the site stand-in from stubs/, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    static final String SESSION = "s3cret";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context ctx = RuntimeEnvironment.getApplication();
    SiteStub site;
    Path items;

    @Before
    public void startSite() throws Exception {
        items = tmp.newFile().toPath();
        // Port 0 lets the OS pick a free port, and origin() reads back the port actually bound.
        site = new SiteStub(0, items, SESSION);
        System.setProperty("evlenia.site", site.origin());
    }

    @After
    public void stopSite() {
        System.clearProperty("evlenia.site");
        site.server.stop(0);
    }

    void logIn() { CookieManager.getInstance().setCookie(site.origin(), "__Secure-authjs.session-token=" + SESSION); }

    /** Puts these notifications on the site, the n-th created on 2026-12-0n. */
    void post(int... days) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int d : days)
            sb.append(String.format("{\"createdAt\":\"2026-12-%02dT10:00:00.000Z\",\"title\":\"n%d\",\"body\":\"b\",\"url\":\"/n/%d\"}%n", d, d, d));
        // writeString replaces the whole file, so each call sets the full list. The server rereads
        // the file on every request, so the change is seen on the next poll.
        Files.writeString(items, sb);
    }

    SharedPreferences prefs() { return ctx.getSharedPreferences(NotifyJob.PREF, Context.MODE_PRIVATE); }

    List<Notification> shown() { return shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications(); }

    List<String> titles() {
        // The titles are sorted, so assertions do not depend on the order in which notifications
        // were posted.
        return shown().stream().map(n -> n.extras.getString(Notification.EXTRA_TITLE)).sorted().collect(Collectors.toList());
    }
}
