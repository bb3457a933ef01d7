/*
 * Hosts the web app in a JavaScript-enabled WebView whose Android bridge is WebAppInterface, asks
 * for consent on every creation and closes when it is refused, and starts GomsinBackService unless
 * that service's static marker is set. The FCM token is fetched in the background and lands in the
 * static token field for the bridge.
 */
package com.alnero.guninday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The app's start: the web app in a WebView, the consent dialog, and the background service.
 */
public class MainActivity extends Activity {
    /**
     * The FCM token, posted by WebAppInterface.outLink as register_id.
     */
    public static String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Written only on success; until the task completes, or after a failure, token
                // stays null.
                token = task.getResult();
            }
        });

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        setContentView(webView);

        // A push message hands on the path of its site_url in the "url" extra.
        String url = getIntent().getStringExtra("url");
        webView.loadUrl("https://service.example" + (url == null ? "" : url));

        PrivacyDialog privacyDialog = new PrivacyDialog(this);
        privacyDialog.setOnPrivacyDialogListener(new PrivacyDialog.PrivacyDialogListener() {
            @Override
            public void onAgree() {
            }

            @Override
            public void onDisagree() {
                finish();
            }
        });
        privacyDialog.show();

        // Started only while GomsinBackService.intent_service is null, so a relaunch doesn't start
        // it a second time while the field is set.
        if (GomsinBackService.intent_service == null) {
            startService(new Intent(this, GomsinBackService.class));
        }
    }
}
