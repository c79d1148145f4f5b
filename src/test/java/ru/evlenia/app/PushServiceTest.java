/*
 * Feeds data messages to PushService.onMessageReceived and tokens to onNewToken. A push needs a
 * title and is shown once per key, even when the poller later finds the same item. A token is
 * posted to the site only under a session, with some characters dropped.
 */
package ru.evlenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

public class PushServiceTest extends SiteTest {
    final PushService fcm = Robolectric.buildService(PushService.class).create().get();

    void push(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("app@fcm");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        fcm.onMessageReceived(b.build());
    }

    @Test
    public void showsAPushOnceAcrossThePoller() throws Exception {
        // The same key is sent twice and only one n2 is expected. After the poll below returns
        // item 2, there is still just one n2, so the poller's key for that item must match this
        // one.
        push("title", "n2", "body", "b", "url", "/n/2", "key", "2026-12-02T10:00|n2|b");
        push("title", "n2", "body", "b", "url", "/n/2", "key", "2026-12-02T10:00|n2|b");
        assertEquals(List.of("n2"), titles());

        logIn();
        prefs().edit().putString("last", "2026-12-01T10:00:00.000Z").apply();
        post(2);
        NotifyJob.check(ctx);
        assertEquals(List.of("n2"), titles());
    }

    @Test
    public void needsATitleAndWithoutAKeyNeverDedupes() {
        push("body", "b");
        assertEquals(List.of(), shown());
        push("title", "t");
        // The clock moves one millisecond between the two keyless pushes so they do not share a
        // time, and both are expected to be shown.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        push("title", "t");
        assertEquals(List.of("t", "t"), titles());
    }

    @Test
    public void sendsANewTokenWhenLoggedIn() {
        fcm.onNewToken("tok:1");
        assertEquals(List.of(), site.requests); // not logged in: no request
        assertFalse(prefs().getBoolean("tokOk", false));

        logIn();
        fcm.onNewToken("tok:2 \"/x_y-z.");
        // From "tok:2 \"/x_y-z." the space, quote and slash are dropped, while letters, digits,
        // colon, underscore, hyphen and dot are kept.
        assertEquals(Map.of(SESSION, "tok:2x_y-z."), site.tokens);
        assertTrue(prefs().getBoolean("tokOk", false));
    }

    @Test
    public void registerTokenRunsOnAfterWithoutFcm() {
        boolean[] ran = {false};
        PushService.registerToken(ctx, () -> ran[0] = true);
        assertTrue(ran[0]);
    }
}
