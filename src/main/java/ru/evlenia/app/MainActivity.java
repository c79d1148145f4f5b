/*
 * Shows the site in a JavaScript-enabled WebView. It opens the intent's data URI if there is one,
 * or else the site root. Every start schedules NotifyJob and, on Android 13 and later, asks to
 * post notifications.
 */
package ru.evlenia.app;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Оболочка сайта: WebView, плюс запуск фонового опроса и регистрация FCM-токена. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView w = new WebView(this);
        w.getSettings().setJavaScriptEnabled(true);
        w.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                // вход живёт в куке WebView: сохраняем её для NotifyJob и PushService
                NotifyJob.saveCookie(MainActivity.this);
                // This is checked after every page load, so token registration is tried again on
                // each load until the "tokOk" flag is set.
                if (!getSharedPreferences(NotifyJob.PREF, MODE_PRIVATE).getBoolean("tokOk", false))
                    PushService.registerToken(MainActivity.this, null);
            }
        });
        setContentView(w);
        // тап по уведомлению приносит ACTION_VIEW с адресом страницы
        Uri u = getIntent().getData();
        w.loadUrl(u != null ? u.toString() : NotifyJob.site() + "/");

        NotifyJob.schedule(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
}
