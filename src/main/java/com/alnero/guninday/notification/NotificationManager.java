/*
 * Exposes NotificationView to React Native as a native UI component named NotificationView,
 * creating each instance with the themed context the framework supplies.
 */
package com.alnero.guninday.notification;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class NotificationManager extends SimpleViewManager<NotificationView> {

    @Override
    protected NotificationView createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new NotificationView(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "NotificationView";
    }
}
