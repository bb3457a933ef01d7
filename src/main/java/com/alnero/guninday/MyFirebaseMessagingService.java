/*
 * Turns incoming Firebase Cloud Messaging data messages into notifications whose tap opens
 * MainActivity. For a data payload it reads title, body and site_url from the data map, puts the
 * trimmed site path in the Intent extra "url", builds a notification on the "news" channel and
 * posts it. A message with a notification payload is only logged here. Token refreshes are only
 * logged. Both onMessageReceived and showNotification post under notification ID 0, so a new
 * notification replaces whichever one is showing.
 */
package com.alnero.guninday;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingService";


    @Override
    public void onNewToken(String token) {
        // The token is not stored or sent anywhere; this callback only writes a log line.
        Log.d("FCM Log", "Refresh token received");
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String mTitle,mBody,site_url;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            mTitle = remoteMessage.getData().get("title");
            mBody = remoteMessage.getData().get("body");
            site_url=remoteMessage.getData().get("site_url");
            // MainActivity receives site_url with this site prefix removed, leaving the path. A
            // url without the prefix passes through unchanged; without site_url it opens the start.
            if (site_url != null) {
                site_url = site_url.replace("https://service.example", "");
            }

            // The extra is put even when site_url is null, so MainActivity gets a "url" key
            // holding null.
            Intent intent = new Intent(this, MainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("url",site_url);
            intent.putExtras(bundle);
            // CLEAR_TOP brings an existing MainActivity forward and finishes the activities above
            // it in the task, rather than stacking a new copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // FLAG_ONE_SHOT lets the tap be delivered once. On API 31 and above a PendingIntent
            // must declare mutability, hence FLAG_MUTABLE. Request code 0 is reused, so an earlier
            // PendingIntent may still be held; FLAG_UPDATE_CURRENT gives it this message's url.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // This ID must match the NotificationChannel created below on API 26+, or the
            // notification has no channel to post to.
            String channel = "news";
            // The vibrate pattern {1000, 1000} means wait 1 s, then vibrate 1 s. The light is ARGB
            // blue, on for 500 ms and off for 2000 ms. On API 26+ sound, vibration and lights come
            // from the channel instead of these builder calls.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this,channel)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(mTitle)
                            .setContentText(mBody)
                            .setAutoCancel(true)
                            .setSound(soundUri)
                            .setVibrate(new long[]{1000, 1000})
                            .setLights(0xff0000ff, 500, 2000)
                            .setContentIntent(contentIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose ID already exists does not change its importance, so
            // repeating this on every message is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //오레오(API 26)부터는 알림을 받을 Channel ID가 필요함
                NotificationChannel mChannel = new NotificationChannel(channel,
                        "Gom", NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            mNotificationManager.notify(0, mBuilder.build());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());

            // Here the data map is read only to log site_url.
            String SITE_URL = remoteMessage.getData().get("site_url");
            Log.d(TAG, "Message SITE URL: " + SITE_URL);

        }

    }




    /**
     * Posts a notification that opens MainActivity with no extras. On JELLY_BEAN (API 16) and
     * above only the body is set, and mTitle is applied only in the else branch for older
     * releases.
     */
    public void showNotification(String mTitle,String mBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // The channel ID comes from a string resource and must equal the one registered at the
        // channel creation below.
        String channel = getString(R.string.default_notification_channel_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this,  0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder mBuilder;

        // The pattern alternates off and on in 1000 ms steps. setOnlyAlertOnce stops a re-post
        // under the same ID from sounding again.
        mBuilder = new NotificationCompat.Builder(getApplicationContext(), channel)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setContentText(mBody);
        } else {
            mBuilder.setContentTitle(mTitle)
                    .setContentText(mBody).setSmallIcon(R.mipmap.ic_launcher);
        }

        NotificationManager notificationManager;
        notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channels = new NotificationChannel(channel,
                    "web_app",
                    NotificationManager.IMPORTANCE_HIGH);
            // Null AudioAttributes makes the channel use the default attributes for its sound.
            channels.setSound(defaultSoundUri,null);
            notificationManager.createNotificationChannel(channels);
        }
        notificationManager.notify(0 /* ID of notification */, mBuilder.build());
    }

}
