package ru.evlenia.app;

import android.content.Context;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** FCM: получает пуши с сервера и показывает как локальное уведомление
 *  через общую идемпотентную очередь (та же, что у поллера NotifyJob). */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String title = d.get("title"), body = d.get("body"), url = d.get("url"), key = d.get("key");
        // No title means nothing is shown and nothing is recorded in "seen".
        if (title == null) return; // без заголовка не показываем
        // With no key, the timestamp makes it unique, so it is never deduplicated against the
        // poller or a repeated push.
        if (key == null) key = title + "|" + body + "|" + System.currentTimeMillis();
        // Same queue as the poller. They only dedupe each other when the server's key equals the
        // poller's createdAt|title|body key.
        NotifyJob.showOnce(getApplicationContext(), key, title, body == null ? "" : body,
                url == null ? "/" : url);
    }

    /** FCM сам ротирует токен — переслать на сервер, когда юзер залогинен. */
    @Override
    public void onNewToken(String token) {
        // May fire before login; send then returns without a request.
        send(getApplicationContext(), token);
    }

    /** Вспомогательное: дёрнуть текущий токен и отправить (только если уже залогинен).
     *  onAfter выполнится после попытки отправки, а также при ошибке получения токена. */
    static void registerToken(Context ctx, Runnable onAfter) {
        try {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(t -> new Thread(() -> {
                        send(ctx, t);
                        if (onAfter != null) onAfter.run();
                    }).start())
                    .addOnFailureListener(e -> { if (onAfter != null) onAfter.run(); });
        } catch (Throwable t) { if (onAfter != null) onAfter.run(); } // без FCM — просто не регистрируемся
    }

    static void send(Context ctx, String token) {
        // свежая кука из CookieManager (как NotifyJob), fallback — сохранённая NotifyJob.saveCookie
        String ck = null;
        try { ck = CookieManager.getInstance().getCookie(NotifyJob.site()); } catch (Throwable ignored) {}
        try {
            if (ck == null || !ck.contains("__Secure-authjs.session-token"))
                ck = ctx.getSharedPreferences(NotifyJob.PREF, MODE_PRIVATE).getString("ck", null);
            if (ck == null) return; // не залогинен
            HttpURLConnection c = (HttpURLConnection) new URL(NotifyJob.site() + "/api/native-push/register").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Cookie", ck);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("User-Agent", "MayakApp/1.8 MayakApk/9");
            // токен чистим от лишних символов перед подстановкой в JSON
            String body = "{\"token\":\"" + token.replaceAll("[^\\w:.-]", "") + "\"}";
            try (java.io.OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
            int code = c.getResponseCode();
            c.disconnect();
            // tokOk is only ever set to true here, never cleared.
            if (code == 200) // запоминаем успешную регистрацию
                ctx.getSharedPreferences(NotifyJob.PREF, MODE_PRIVATE).edit().putBoolean("tokOk", true).apply();
        } catch (Throwable ignored) {}
    }
}
