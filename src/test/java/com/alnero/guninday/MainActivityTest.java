/*
 * Drives MainActivity through Robolectric's full setup and checks what onCreate leaves behind: the
 * PrivacyDialog on top, the WebView with JavaScript and its Android bridge, the URL loaded with
 * and without a url extra, the GomsinBackService start, and what each consent button does to the
 * activity.
 */
package com.alnero.guninday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the dialog is already
        // showing when a test reads it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView webView(MainActivity activity) {
        // setContentView made the WebView the only child of the content frame, so child 0 is the
        // WebView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchShowsConsentLoadsSiteAndStartsService() {
        MainActivity activity = launch(new Intent()).get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog);
        assertTrue(dialog.isShowing());

        ShadowWebView web = shadowOf(webView(activity));
        assertNotNull(web.getJavascriptInterface("Android"));
        assertTrue(web.getJavascriptInterface("Android") instanceof WebAppInterface);
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        // A bare Intent has no url extra, so the host is loaded without a path.
        assertEquals("https://service.example", web.getLastLoadedUrl());

        // The first service start recorded on the activity's shadow, which is the one onCreate
        // made.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(GomsinBackService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void launchWithUrlExtraLoadsThatPath() {
        Intent intent = new Intent().putExtra("url", "/board/7");
        MainActivity activity = launch(intent).get();
        assertEquals("https://service.example/board/7", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void agreeDismissesAndKeepsActivity() {
        MainActivity activity = launch(new Intent()).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Agree closes the dialog and leaves the activity running, since onAgree does nothing.
        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void disagreeDismissesAndFinishesActivity() {
        MainActivity activity = launch(new Intent()).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Disagree calls finish through onDisagree, and isFinishing reports that at once.
        dialog.findViewById(R.id.disagree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
