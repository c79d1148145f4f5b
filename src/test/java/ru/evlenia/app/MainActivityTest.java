/*
 * Drives MainActivity through Robolectric. A start with an ACTION_VIEW intent must load that URL
 * with JavaScript on, ask for notification permission and leave one persisted 15-minute NotifyJob.
 * A page load after logging in must save the session cookie. A second start from the launcher must
 * load the root while the scheduler still holds the very same single job.
 */
package ru.evlenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends SiteTest {

    /**
     * setup() runs create, start and resume, so the URL load and the job scheduling in onCreate
     * are already done when the activity is returned.
     */
    MainActivity start(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup().get(); }

    /**
     * The WebView is the only child of the content frame because onCreate passes it straight to
     * setContentView.
     */
    WebView web(MainActivity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    @Test
    public void opensTheTappedPageAndSchedulesThePoller() {
        String page = site.origin() + "/n/1";
        MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
        WebView w = web(a);
        assertEquals(page, shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        JobInfo job = js.getPendingJob(NotifyJob.JOB_ID);
        // 15 * 60 * 1000 is 900000 ms, the fifteen-minute polling period.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());

        // logged in on the page: the cookie is kept for the poller
        logIn();
        shadowOf(w).getWebViewClient().onPageFinished(w, page);
        assertTrue(prefs().getString("ck", "").contains(SESSION));

        // a second start, from the launcher, opens the root and leaves the job as it was
        assertEquals(site.origin() + "/", shadowOf(web(start(new Intent(Intent.ACTION_MAIN)))).getLastLoadedUrl());
        assertSame(job, js.getPendingJob(NotifyJob.JOB_ID));
        assertEquals(1, js.getAllPendingJobs().size());
    }
}
