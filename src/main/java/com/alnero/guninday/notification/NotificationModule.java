/*
 * Builds and updates a single ongoing notification for React Native callers, always under the same
 * channel and notification ID, so each post replaces the previous one. refresh reads the saved
 * user JSON, picks one of three layouts by widget type, fills the D-day text and posts; Glide
 * later pushes circle-cropped images into the same RemoteViews through NotificationTarget.
 * showNotification posts a default layout and hideNotification removes the notification. setData
 * edits the RemoteViews and notification last built by either refresh or showNotification, so one
 * of those must run first. setInformation writes a map from JavaScript into the preference store
 * that refresh reads.
 */
package com.alnero.guninday.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.NotificationTarget;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableNativeMap;
import com.google.gson.Gson;
import com.alnero.guninday.MainActivity;
import com.alnero.guninday.R;
import com.alnero.guninday.model.Constant;
import com.alnero.guninday.model.UserInfoModel;
import com.alnero.guninday.util.Preferences;

public class NotificationModule extends ReactContextBaseJavaModule {
    /**
     * Every method uses these two IDs, so a new post replaces the shown notification and cancel
     * removes it.
     */
    public static final String CHANNEL_ID = "soldier_notification_channel";
    public static final int NOTIFICATION_ID = 2031;
    Context mContext;
    /**
     * The last built notification and its RemoteViews are replaced by refresh or showNotification
     * and reused by setData; both are null until one of those has run.
     */
    Notification mSoldierNotification;
    RemoteViews mNotificationRemoteViews;

    NotificationModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return "NotificationModule";
    }

    private void createNotificationChannel() {
        // On Android 8.0 and later a notification cannot be posted without a channel, so this runs
        // before each post; registering the same ID again is allowed. Low importance and a null
        // sound keep updates silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "군인 프로필", android.app.NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setDescription("군인 위젯입니다.");
            android.app.NotificationManager notificationManager = mContext.getSystemService(android.app.NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @ReactMethod
    public void refresh() {
        // loadString returns an empty string for a missing key and Gson parses an empty string to
        // null, so a missing profile skips everything below.
        String userInfo = Preferences.getInstatnce(getReactApplicationContext()).loadString("userInfo");
        String userInfoLocal = Preferences.getInstatnce(getReactApplicationContext()).loadString("userInfoLocal");

        Gson gson = new Gson();
        UserInfoModel userInfoModel = gson.fromJson(userInfo, UserInfoModel.class);
        UserInfoModel userInfoLocalModel = gson.fromJson(userInfoLocal, UserInfoModel.class);

        createNotificationChannel();

        if(userInfoModel != null){
            int layoutId;
            // Widget types 1 to 3 each choose a layout. Any other value, including the 0 that
            // getWidgetType gives for a missing or negative type, removes the notification and
            // returns here.
            switch (userInfoModel.getWidgetType()) {
                case 1:
                    layoutId = R.layout.view_notification1;
                    break;
                case 2:
                    layoutId = R.layout.view_notification2;
                    break;
                case 3:
                    layoutId = R.layout.view_notification3;
                    break;
                default:
                    NotificationManagerCompat.from(mContext).cancel(NOTIFICATION_ID);
                    return;
            }
            // 앱을 실행하기 위한 인텐트
            Intent intent = new Intent(mContext, MainActivity.class);
            // Using the notification ID as the request code together with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent, which opens MainActivity when the notification is tapped.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // A fresh RemoteViews is made on each call. The builder and both image targets share
            // this one instance, so text set after build is still part of what notify posts.
            mNotificationRemoteViews = new RemoteViews(mContext.getPackageName(), layoutId);

            // Notification 생성하고 보여주기
            mSoldierNotification = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setCustomContentView(mNotificationRemoteViews)
                    .setCustomBigContentView(mNotificationRemoteViews)
                    .setContent(mNotificationRemoteViews)
                    .setOngoing(true)
                    .setSound(null)
                    .setContentIntent(pendingIntent)
                    .build();

            if(userInfoModel.getDday() != null){
                // The type 2 layout shows the value twice, with a D- prefix only in the first
                // view; the other layouts show it once without a prefix. For example, a stored
                // value of 120 gives D-120 and 120.
                if(userInfoModel.getWidgetType() == 2){
                    mNotificationRemoteViews.setTextViewText(R.id.textview_dday, "D-" + userInfoModel.getDday());
                    mNotificationRemoteViews.setTextViewText(R.id.textview_dday2, "" + userInfoModel.getDday());
                } else {
                    mNotificationRemoteViews.setTextViewText(R.id.textview_dday, "" + userInfoModel.getDday());
                }
            }

            // The image loads asynchronously at 150 by 150 with a circle crop. When the bitmap
            // arrives, NotificationTarget writes it into the image view and reposts the
            // notification under the same ID, which can happen after the notify call below.
            if(userInfoModel.getLeftImage() != null){
                NotificationTarget notificationTarget = new NotificationTarget(
                        mContext, R.id.imageview_left, mNotificationRemoteViews, mSoldierNotification, NOTIFICATION_ID);

                Glide.with(mContext)
                        .asBitmap()
                        .load(userInfoModel.getLeftImage())
                        .override(150, 150)
                        .apply(new RequestOptions().circleCrop())
                        .into(notificationTarget);
            }

            // Type 2 never loads a right image; the other types load it the same way as the left
            // one.
            if(userInfoModel.getRightImage() != null && userInfoModel.getWidgetType() != 2){
                NotificationTarget notificationTarget = new NotificationTarget(
                        mContext, R.id.imageview_right, mNotificationRemoteViews, mSoldierNotification, NOTIFICATION_ID);

                Glide.with(mContext)
                        .asBitmap()
                        .load(userInfoModel.getRightImage())
                        .override(150, 150)
                        .apply(new RequestOptions().circleCrop())
                        .into(notificationTarget);
            }

            // Posts the notification with its text now; the image loads repost it later.
            NotificationManagerCompat.from(mContext).notify(NOTIFICATION_ID, mSoldierNotification);
        }
    }

    @ReactMethod
    public void showNotification() {
        createNotificationChannel();

        // Uses a fixed default layout with no text or images, and unlike refresh sets no tap
        // intent.
        mNotificationRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.view_notification_default);

        // Notification 생성하고 보여주기
        mSoldierNotification = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCustomContentView(mNotificationRemoteViews)
                .setCustomBigContentView(mNotificationRemoteViews)
                .setContent(mNotificationRemoteViews)
                .setOngoing(true)
                .build();

        NotificationManagerCompat.from(mContext).notify(NOTIFICATION_ID, mSoldierNotification);
    }

    @ReactMethod
    public void hideNotification() {
        // Removes the notification whichever method posted it; the channel stays registered.
        NotificationManagerCompat.from(mContext).cancel(NOTIFICATION_ID);
    }

    @ReactMethod
    public void changeNotification(int type) {
    }

    @ReactMethod
    public void setData(String dday, String leftImage, String rightImage) {
        // Writes the text as given, with no prefix, into the views built by an earlier
        // showNotification or refresh. The change reaches the screen only when an image target
        // below reposts the notification.
        mNotificationRemoteViews.setTextViewText(R.id.textview_dday, dday);

        // These values go under the Constant keys, which are separate from the userInfo JSON that
        // refresh reads.
        Preferences.getInstatnce(mContext).save(Constant.PREFERENCE_DDAY, dday);
        Preferences.getInstatnce(mContext).save(Constant.PREFERENCE_LEFT_IMAGE, leftImage);
        Preferences.getInstatnce(mContext).save(Constant.PREFERENCE_RIGHT_IMAGE, rightImage);

        NotificationTarget notificationTarget1 = new NotificationTarget(
                mContext, R.id.imageview_left, mNotificationRemoteViews, mSoldierNotification, NOTIFICATION_ID);


        // Both images load through the application context, and each target reposts the stored
        // notification when its bitmap arrives.
        Glide.with(mContext.getApplicationContext())
                .asBitmap()
                .load(leftImage)
                .override(150, 150)
                .apply(new RequestOptions().circleCrop())
                .into(notificationTarget1);

        NotificationTarget notificationTarget2 = new NotificationTarget(
                mContext, R.id.imageview_right, mNotificationRemoteViews, mSoldierNotification, NOTIFICATION_ID);

        Glide.with(mContext.getApplicationContext())
                .asBitmap()
                .load(rightImage)
                .override(150, 150)
                .apply(new RequestOptions().circleCrop())
                .into(notificationTarget2);
    }

    @ReactMethod
    public void setInformation(ReadableNativeMap nativeMap){
        // Preferences.saveAll commits all entries in one edit; refresh reads its userInfo and
        // userInfoLocal keys from this same store.
        Preferences.getInstatnce(mContext).saveAll(nativeMap.toHashMap());
    }
}
