/*
 * Checks that constructing a NotificationView on the application context leaves its mWebView field
 * set.
 */
package com.alnero.guninday.notification;

import static org.junit.Assert.assertNotNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationViewTest {

    @Test
    public void inflatesItsWebView() {
        NotificationView view = new NotificationView(RuntimeEnvironment.getApplication());
        assertNotNull(view.mWebView);
    }
}
