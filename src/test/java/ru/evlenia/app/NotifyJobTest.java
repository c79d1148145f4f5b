/*
 * Checks NotifyJob against the site that SiteTest starts. The first poll only records the newest
 * createdAt, and later polls show the oldest five unseen items. Polling needs a session cookie,
 * either live in CookieManager or saved by saveCookie, and a 401 keeps the recorded point.
 * showOnce must deduplicate by key and build a tap intent that reopens MainActivity on the item's
 * URL, completed against the site origin.
 */
package ru.evlenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

public class NotifyJobTest extends SiteTest {

    /** Starts the job the way JobScheduler does and waits for it to finish. */
    void runJob() throws Exception {
        NotifyJob job = Robolectric.buildService(NotifyJob.class).create().get();
        assertTrue(job.onStartJob(null));
        ShadowJobService s = shadowOf(job);
        for (int i = 0; i < 200 && !s.getIsJobFinished(); i++) Thread.sleep(25);
        assertTrue(s.getIsJobFinished());
    }

    @Test
    public void pollRemembersFirstThenShowsOldestFiveUnseen() throws Exception {
        logIn();
        post(1);
        runJob();
        assertEquals(List.of(), shown());
        assertEquals("2026-12-01T10:00:00.000Z", prefs().getString("last", null));

        // Items 1 to 8 are now on the site and item 1 is the recorded point, so seven are unseen.
        // Only the oldest five, n2 to n6, are expected to be shown, yet "last" still moves to item
        // 8's time.
        post(1, 2, 3, 4, 5, 6, 7, 8);
        runJob();
        assertEquals(List.of("n2", "n3", "n4", "n5", "n6"), titles());
        assertEquals("2026-12-08T10:00:00.000Z", prefs().getString("last", null));
    }

    @Test
    public void pollNeedsAValidSession() throws Exception {
        post(1);
        NotifyJob.check(ctx);
        assertEquals(List.of(), site.requests); // not logged in: no request

        CookieManager.getInstance().setCookie(site.origin(), "__Secure-authjs.session-token=old");
        prefs().edit().putString("last", "2026-11-30").apply();
        NotifyJob.check(ctx);
        assertEquals(List.of("GET /api/notifications"), site.requests);
        assertEquals("2026-11-30", prefs().getString("last", null)); // 401 keeps the point
    }

    @Test
    public void savesOnlyASessionCookieAndPollsWithIt() throws Exception {
        CookieManager.getInstance().setCookie(site.origin(), "theme=dark");
        NotifyJob.saveCookie(ctx);
        assertNull(prefs().getString("ck", null));

        logIn();
        NotifyJob.saveCookie(ctx);
        // Clearing every live cookie shows that check falls back to the cookie saved in prefs
        // under "ck", since the poll below still succeeds.
        CookieManager.getInstance().removeAllCookies(null);
        post(1);
        NotifyJob.check(ctx);
        assertEquals("2026-12-01T10:00:00.000Z", prefs().getString("last", null));
    }

    @Test
    public void showsEachKeyOnceAndOpensTheItem() {
        assertTrue(NotifyJob.showOnce(ctx, "k", "Заголовок", "Текст", "/n/1"));
        assertFalse(NotifyJob.showOnce(ctx, "k", "Заголовок", "Текст", "/n/1"));
        assertEquals(1, shown().size());
        Notification n = shown().get(0);
        assertEquals("Текст", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(site.origin() + "/n/1", tap.getDataString());
    }

    @Test
    public void completesTheItemUrl() {
        // Each case uses the same string as key and url. A relative path gets the origin and a
        // slash, an empty string and the literal "null" give the root, and an absolute URL is kept
        // as it is.
        String[][] cases = {{"n/2", site.origin() + "/n/2"}, {"", site.origin() + "/"},
                {"null", site.origin() + "/"}, {"https://other.example/x", "https://other.example/x"}};
        for (String[] c : cases) {
            // Cancelling first leaves only this case's notification, so shown().get(0) is the one
            // just posted; each case also uses a different key, so none is refused as a repeat.
            ctx.getSystemService(NotificationManager.class).cancelAll();
            NotifyJob.showOnce(ctx, c[0], "t", "b", c[0]);
            assertEquals(c[1], shadowOf(shown().get(0).contentIntent).getSavedIntent().getDataString());
        }
    }
}
