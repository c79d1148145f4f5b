/*
 * Polls the site's notifications endpoint in the background with the login cookie and posts a
 * local notification for each item newer than the stored timestamp. schedule registers a persisted
 * periodic job, and onStartJob runs check on a worker thread. check takes the cookie from the
 * WebView cookie store, or else the copy saved by saveCookie, and passes new items to showOnce.
 * showOnce records a hash of each key so an item is shown only once, then show builds a
 * notification that opens MainActivity at the item's URL. The cookie, last timestamp and seen list
 * all share the preferences file named by PREF.
 */
package ru.evlenia.app;

import android.app.Notification;
import android.app.NotificationChannel;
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
import android.os.Build;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Фоновая (в т.ч. при закрытом приложении) проверка новых уведомлений сайта. */
public class NotifyJob extends JobService {
    static final int JOB_ID = 77;
    static final String CHANNEL_ID = "evlenia";
    static final String PREF = "evlenia_notify";

    /** Адрес сайта: системное свойство evlenia.site (например, стенд из stubs/), по умолчанию боевой. */
    static String site() { return System.getProperty("evlenia.site", "https://mayak.example"); }

    /** Ставит периодическую джобу (JobScheduler сам переживает перезагрузку). */
    static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Returns early if a job with JOB_ID is already pending, so repeated calls don't replace
        // it and restart its 900000 ms (15 minute) period.
        for (JobInfo ji : js.getAllPendingJobs())
            if (ji.getId() == JOB_ID) return; // уже стоит
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, NotifyJob.class))
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /** Сохраняет сессионную куку из WebView. */
    static void saveCookie(Context ctx) {
        try {
            String c = CookieManager.getInstance().getCookie(site());
            // Only a cookie string containing the session token is saved, so a logged-out cookie
            // never overwrites a saved login.
            if (c != null && c.contains("__Secure-authjs.session-token"))
                ctx.getSharedPreferences(PREF, MODE_PRIVATE).edit().putString("ck", c).apply();
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The work runs on its own thread because the HTTP call blocks. Returning true tells the
        // scheduler the job is still running until jobFinished.
        new Thread(() -> {
            try { check(getApplicationContext()); } catch (Throwable ignored) {}
            // Reached even when check throws. false asks for no extra retry, since the periodic
            // schedule runs again anyway.
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) { return true; }

    /** Дёргает /api/notifications (свежая кука из CookieManager, fallback — сохранённая). */
    static synchronized void check(Context ctx) throws Exception {
        SharedPreferences p = ctx.getSharedPreferences(PREF, MODE_PRIVATE);
        String ck = null;
        try { ck = CookieManager.getInstance().getCookie(site()); } catch (Throwable ignored) {}
        if (ck == null || !ck.contains("__Secure-authjs.session-token")) ck = p.getString("ck", null);
        if (ck == null) return; // ещё не входили в приложении

        HttpURLConnection c = (HttpURLConnection) new URL(site() + "/api/notifications").openConnection();
        c.setRequestProperty("Cookie", ck);
        c.setRequestProperty("User-Agent", "MayakApp/1.8 MayakApk/9");
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        // On a non-200 reply, "last" is left unchanged, so the same items are compared again on
        // the next run.
        if (c.getResponseCode() != 200) return;

        StringBuilder sb = new StringBuilder();
        try (java.io.BufferedReader br = new java.io.BufferedReader(
                new java.io.InputStreamReader(c.getInputStream(), "UTF-8"))) {
            // readLine drops line breaks, which doesn't change the parsed JSON.
            String ln; while ((ln = br.readLine()) != null) sb.append(ln);
        }
        JSONArray arr = new JSONObject(sb.toString()).optJSONArray("items");
        if (arr == null || arr.length() == 0) return;

        String last = p.getString("last", null);
        // Relies on the server's order: index 0 is taken as the newest item.
        String newest = arr.getJSONObject(0).optString("createdAt"); // items по убыванию даты
        if (last == null) { // первый запуск — только запоминаем, не спамим историей
            p.edit().putString("last", newest).apply();
            return;
        }
        Set<String> seen = new HashSet<>(); // дедуп в рамках этого прогона
        int shown = 0;
        // Walks from the end of the array so notifications post oldest first.
        for (int i = arr.length() - 1; i >= 0; i--) { // старые → новые
            JSONObject n = arr.getJSONObject(i);
            String ca = n.optString("createdAt");
            // Timestamps are compared as strings, so this orders them only when every value has
            // the same fixed-width format.
            if (ca.compareTo(last) <= 0) continue;
            // The key joins the first 16 characters of createdAt with the title and body. The same
            // key from a push message then maps to the same stored hash.
            String nkey = ca.substring(0, Math.min(16, ca.length())) + "|" + n.optString("title") + "|" + n.optString("body");
            if (!seen.add(nkey)) continue;
            // At most 5 notifications per run. Later items skip showOnce, so they are not marked
            // seen, yet "last" still moves past them.
            if (shown < 5 && showOnce(ctx, nkey, n.optString("title", "Маяк"),
                    n.optString("body", ""), n.optString("url", "/"))) shown++;
        }
        p.edit().putString("last", newest).apply();
    }

    /** Единая идемпотентная очередь: FCM и опрос не дублируют друг друга. Возвращает true если показал. */
    static synchronized boolean showOnce(Context ctx, String key, String title, String body, String url) {
        SharedPreferences p = ctx.getSharedPreferences(PREF, MODE_PRIVATE);
        String seen = p.getString("seen", "");
        String h = Integer.toHexString(key.hashCode());
        // Wrapping both sides in newlines matches whole entries only, so hash "1a" does not match
        // inside "21a3".
        if (("\n" + seen + "\n").contains("\n" + h + "\n")) return false;
        String ns = h + "\n" + seen;
        // New hashes go to the front, so trimming drops the oldest. Each entry is at most 9
        // characters, so at least 333 entries are kept.
        if (ns.length() > 3000) ns = ns.substring(0, 3000);
        p.edit().putString("seen", ns).apply();
        // The mask keeps the id non-negative. The same key always gets the same id.
        show(ctx, title, body, url, key.hashCode() & Integer.MAX_VALUE);
        return true;
    }

    static void show(Context ctx, String title, String body, String url, int id) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Уведомления Маяка",
                    NotificationManager.IMPORTANCE_HIGH));

        // A missing URL, an empty one or the literal text "null" all open the site root.
        if (url == null || url.isEmpty() || url.equals("null")) url = "/";
        // Relative paths get the site prefix, so "inbox" becomes site() + "/inbox".
        if (!url.startsWith("http")) url = site() + (url.startsWith("/") ? url : "/" + url);
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url), ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Using id as the request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT doesn't overwrite another notification's URL.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open, flags);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL_ID) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat)
                .setLargeIcon(android.graphics.BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setSubText("Маяк").setAutoCancel(true).setContentIntent(pi)
                .setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        nm.notify(id, b.build());
    }
}
