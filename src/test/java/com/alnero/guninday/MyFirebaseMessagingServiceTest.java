/*
 * Calls MyFirebaseMessagingService.onMessageReceived directly with data messages and a
 * notification-only message, and reads what it posts through the NotificationManager shadow: title
 * and body from the data, and a content intent for MainActivity whose url extra is the path of
 * site_url. showNotification is also checked on its own.
 */
package com.alnero.guninday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // setupService creates the service so that getSystemService works; no FCM connection is
        // involved.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds a data-only message whose body is derived from the title: "Reply" gives "A new
     * Reply".
     */
    private void receive(String title, String siteUrl) {
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", title)
                .addData("body", "A new " + title)
                .addData("site_url", siteUrl)
                .build());
    }

    @Test
    public void dataMessagePostsNotificationOpeningItsPath() {
        receive("Letter", "https://service.example/letters/9");
        receive("Reply", "https://service.example/replies/4");

        // Id 0 holds the second message, so each message is posted under id 0 and replaces the one
        // before it.
        Notification n = notifications.getNotification(0);
        assertEquals("Reply", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new Reply", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("/replies/4", opens.getStringExtra("url"));
    }

    @Test
    public void dataMessageWithoutSiteUrlOpensStartPage() {
        receive("Letter", null);

        Notification n = notifications.getNotification(0);
        assertEquals("Letter", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With no site_url the intent carries no url extra, and MainActivity then loads the bare
        // host.
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void notificationOnlyMessagePostsNothing() {
        Bundle bundle = new Bundle();
        // The gcm.n keys give the message a notification part and no data entries.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Letter");
        bundle.putString("gcm.n.body", "A new letter");
        service.onMessageReceived(new RemoteMessage(bundle));

        // A message without data posts nothing at all.
        assertEquals(0, notifications.size());
    }

    @Test
    public void showNotificationPostsBody() {
        service.showNotification("Letter", "A new letter");

        Notification n = notifications.getNotification(0);
        assertEquals("A new letter", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
    }
}
