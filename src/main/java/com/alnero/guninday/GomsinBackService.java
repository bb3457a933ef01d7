/*
 * Runs a background poll that, about every 28 minutes, reads a user id from the local SQLite table
 * and asks a remote members endpoint for that user's D-Day data. It then pushes the result to the
 * home-screen widget and to an ongoing notification. onStartCommand starts one worker thread,
 * which sleeps once and then enters apigomsin; that method loops by itself: read the database,
 * send an HTTP GET, parse the JSON, store army_end_date, broadcast a widget update and build the
 * notification that matches widget_type. The static user_id carries over between passes. onDestroy
 * interrupts the worker and schedules an alarm to AlarmRecever one second ahead.
 */
package com.alnero.guninday;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class GomsinBackService extends Service {

    public static final String TAG = "GomsinBackService";
    /**
     * Holds the intent of the latest start command, and onDestroy sets it back to null, so a
     * non-null value means the service was started and not yet destroyed.
     */
    public static Intent intent_service;
    /**
     * The single polling worker; onStartCommand creates it only when none is alive, and onDestroy
     * interrupts it and clears the reference.
     */
    private Thread mainThread;
    /**
     * One notification slot shared by all widget_type layouts and by the Glide image targets, so
     * every poll and every late-arriving image replaces the same notification rather than adding
     * another one.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Channel id for the notifications built in apigomsin; on Android O and above the channel is
     * created with low importance just before each notify.
     */
    public final String CHANNEL_ID = "my_noti";

    /**
     * Static so that the id read from the database survives between passes; if a pass finds no
     * rows the previous value is reused, and before any row has been read it is null, which string
     * concatenation writes into the URL as the text null.
     */
    static String user_id;
    /**
     * Raw response body of the last successful request, kept after the pass ends.
     */
    public String receiveMsg;
    public String str;

    public GomsinBackService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        intent_service = intent;
        // A repeated start keeps the polling thread that runs already.
        if (mainThread != null && mainThread.isAlive()) {
            return START_NOT_STICKY;
        }

        // The worker waits one full interval before its first call, so the first fetch happens
        // about 28 minutes after the start rather than at once; apigomsin then loops by itself and
        // returns only when it is interrupted.
        mainThread = new Thread(new Runnable() {
            @SuppressLint("SimpleDateFormat")
            final SimpleDateFormat sdfNow = new SimpleDateFormat("aa hh:mm");

            public void run() {
                boolean run = true;
                while (run) {
                    try {
                        // 1000 * 60 * 28 = 1,680,000 ms, which is 28 minutes; an interrupt during
                        // this sleep ends the loop through the catch below.
                        Thread.sleep(1000 * 60 * 28);
                        apigomsin();

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Reached either by an interrupt during the sleep above or right after
                        // apigomsin returns: that method sets the interrupt flag again, so the
                        // next sleep throws at once. Clearing run lets the thread finish.
                        run = false;
                    }
                }
            }
        });
        mainThread.start();

        // START_NOT_STICKY means the system does not recreate the service by itself if its process
        // is killed; the alarm scheduled in onDestroy only covers a normal destroy.
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        intent_service = null;
        // Schedules the broadcast to AlarmRecever before the worker is stopped.
        setAlarmTimer();

        if (mainThread != null) {
            // Interrupting wakes the worker from whichever 28-minute sleep it is in, and both
            // sleeps handle the interrupt by ending the thread; if the worker is in the middle of
            // a request, the flag stays set and its next sleep throws at once.
            mainThread.interrupt();
            mainThread = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void showToast(final Application application, final String msg) {
        Handler handler = new Handler(application.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(application, msg, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Sets a one-shot RTC_WAKEUP alarm that can wake the device. Because the PendingIntent always
     * uses request code 0 and the same intent, a second call replaces the pending alarm rather
     * than adding one. On newer Android versions set may deliver later than the time asked.
     */
    protected void setAlarmTimer() {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // For example, a call at 10:00:00.200 asks for delivery at 10:00:01.200.
        c.add(Calendar.SECOND, 1);
        Intent intent = new Intent(this, AlarmRecever.class);
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), sender);
    }

    private void sendNotification(String body) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = "fcm_default_channel";
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Service test")
                        .setContentText(body)
                        .setAutoCancel(true)  //dismisses the notification on click
                        .setPriority(Notification.PRIORITY_LOW)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setSilent(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Returns only when interrupted. Each pass reads the id, makes one request and updates the
     * widget and the notification, then sleeps 28 minutes. Any exception in a pass is logged and
     * ends that pass, but the loop still sleeps and tries again.
     */
    public void apigomsin() {
        while (true) {

            DBHelper helper;
            SQLiteDatabase db;
            // A new helper is opened each pass and closed after reading; the direct onCreate call
            // runs the create statement again, which does nothing when mytable already exists.
            helper = new DBHelper(this, "newdb.db", null, 1);
            db = helper.getWritableDatabase();
            helper.onCreate(db);
            Cursor c = db.query("mytable", null, null, null, null, null, null, null);
            // Every row is visited but each one overwrites user_id, so the last row the cursor
            // returns wins; for example, rows a then b leave user_id equal to b.
            while (c.moveToNext()) {
                int txtColumnIndex = c.getColumnIndex("txt");
                System.out.println("txt : " + c.getString(txtColumnIndex));
                user_id = c.getString(txtColumnIndex);
            }
            c.close();
            helper.close();


            try {
                // Builds the request from the server_url system property, or the default host when
                // it is unset, and appends user_id as it stands, followed by fixed os_type and
                // user_token values.
                URL url = new URL(System.getProperty("server_url", "http://app.dday-service.example") + "/api/is_members?" + "user_id=" + user_id + "&os_type=AOS&user_token=YOUR_USER_TOKEN");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                // getResponseCode sends the request. Only status 200 is parsed; any other code is
                // logged and the pass goes straight to the sleep.
                if (con.getResponseCode() == 200) {
                    InputStream inputStream = con.getInputStream();
                    InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");

                    BufferedReader bufReader = new BufferedReader(reader);
                    StringBuilder builder = new StringBuilder();
                    String line;


                    // Lines are joined without separators, which leaves JSON intact; str also
                    // takes each line, so it is null once the loop ends.
                    while ((line = str = bufReader.readLine()) != null) {
                        builder.append(line);
                    }
                    receiveMsg = builder.toString();
                    // receiveMsg : JSON 형식으로 값이 담겨있음
                    Log.i("receiveMsg : ", receiveMsg);


                    // Expects an object holding a user_info object with four string fields; a body
                    // that is not JSON, or a missing key, throws JSONException, caught below, so
                    // nothing is saved or shown for that pass.
                    JSONObject jsonObject1 = new JSONObject(receiveMsg);
                    JSONObject jsonObject2 = jsonObject1.getJSONObject("user_info");

                    String army_end_date = jsonObject2.getString("army_end_date");
                    String left_image = jsonObject2.getString("left_image");
                    String right_image = jsonObject2.getString("right_image");
                    String widget_type = jsonObject2.getString("widget_type");

                    Log.d("army_end_date : ", army_end_date);
                    Log.d("left_image : ", left_image);
                    Log.d("right_image : ", right_image);
                    Log.d("widget_type : ", widget_type);

                    // commit writes synchronously, so the new date is stored before the widget
                    // broadcast below; GomsintalkWidget reads the same file and key when it
                    // handles that update.
                    SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("army_end_date", army_end_date);
                    editor.commit();

                    // Sends an explicit update broadcast to GomsintalkWidget carrying the id of
                    // every placed instance, so its onUpdate redraws them all; with no widgets
                    // placed the id array is empty.
                    Intent intent_widget = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, GomsinBackService.this, GomsintalkWidget.class);
                    intent_widget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, GomsintalkWidget.class)));
                    sendBroadcast(intent_widget);

                    // widget_type selects the notification style. "0" posts nothing, so an earlier
                    // notification stays. "1" uses gomsintalk_widget with circle-cropped photos,
                    // "2" uses gomsintalk_widget2 with text only, and "3" uses gomsintalk_widget3
                    // with uncropped photos. Any other value only prints none.
                    switch (widget_type) {
                        case "0":
                            break;
                        case "1":
                            NotificationManager notificationManager1 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            Intent intent1 = new Intent(this, MainActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                            // MainActivity across passes and cases.
                            PendingIntent pendingIntent1 = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                            RemoteViews views1 = new RemoteViews(getPackageName(), R.layout.gomsintalk_widget);
                            NotificationCompat.Builder notificationBuilder1 = new NotificationCompat.Builder(this, CHANNEL_ID)
                                    .setContentTitle("곰신톡 D-Day")
                                    .setContentText("")
                                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                    .setCustomContentView(views1)
                                    .setPriority(Notification.PRIORITY_LOW)
                                    .setDefaults(Notification.DEFAULT_SOUND)
                                    .setContentIntent(pendingIntent1)
                                    .setSilent(true)
                                    .setOngoing(true);

                            // Creating a channel whose id already exists adds no second channel,
                            // so repeating this on every pass does not multiply channels; both
                            // branches set the same small icon.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notificationBuilder1.setSmallIcon(R.mipmap.ic_launcher);
                                int importance = NotificationManager.IMPORTANCE_LOW;
                                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
                                notificationChannel.setDescription("ForOreo");

                                notificationManager1.createNotificationChannel(notificationChannel);
                            } else {
                                notificationBuilder1.setSmallIcon(R.mipmap.ic_launcher);
                            }

                            // The date is put into the custom view before any notification is
                            // built, so the image targets and the final notify all carry it.
                            views1.setTextViewText(R.id.appwidget_text, army_end_date);

                            // Each target holds its own built notification tied to views1 and
                            // NOTIFICATION_ID; when Glide delivers a bitmap, the target sets it
                            // into the given image view and posts that notification again under
                            // the same id.
                            NotificationTarget lImgTarget = new NotificationTarget(getApplicationContext(), R.id.left_image, views1, notificationBuilder1.build(), NOTIFICATION_ID);
                            NotificationTarget rImgTarget = new NotificationTarget(getApplicationContext(), R.id.right_image, views1, notificationBuilder1.build(), NOTIFICATION_ID);

                            // The loads run asynchronously, so the notify below usually shows the
                            // text first and each photo appears when its own load finishes;
                            // timeout(3000) limits each fetch to 3 seconds.
                            Glide.with(getApplicationContext())
                                    .asBitmap()
                                    .circleCrop()
                                    .load(left_image)
                                    .timeout(3000)
                                    .into(lImgTarget);
                            Glide.with(getApplicationContext())
                                    .asBitmap()
                                    .circleCrop()
                                    .load(right_image)
                                    .timeout(3000)
                                    .into(rImgTarget);

                            // Posted at once without waiting for the images; each later image
                            // callback replaces it under the same id.
                            notificationManager1.notify(NOTIFICATION_ID, notificationBuilder1.build());
                            break;
                        case "2":
                            NotificationManager notificationManager2 = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            Intent intent2 = new Intent(this, MainActivity.class);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent pendingIntent2 = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                            RemoteViews views2 = new RemoteViews(getPackageName(), R.layout.gomsintalk_widget2);
                            NotificationCompat.Builder notificationBuilder2 = new NotificationCompat.Builder(this, CHANNEL_ID)
                                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.id.left_image))
                                    .setContentTitle("곰신톡 D-Day")
                                    .setContentText("")
                                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                    .setCustomContentView(views2)
                                    .setPriority(Notification.PRIORITY_LOW)
                                    .setDefaults(Notification.DEFAULT_SOUND)
                                    .setContentIntent(pendingIntent2)
                                    .setSilent(true)
                                    .setOngoing(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notificationBuilder2.setSmallIcon(R.mipmap.ic_launcher);
                                int importance2 = NotificationManager.IMPORTANCE_LOW;
                                NotificationChannel notificationChannel2 = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance2);
                                notificationChannel2.setDescription("ForOreo");
                                notificationManager2.createNotificationChannel(notificationChannel2);
                            } else {
                                notificationBuilder2.setSmallIcon(R.mipmap.ic_launcher);
                            }
                            // This layout shows the same date in two text views and loads no
                            // images.
                            views2.setTextViewText(R.id.appwidget_text, army_end_date);
                            views2.setTextViewText(R.id.appwidget_text_big, army_end_date);
                            notificationManager2.notify(NOTIFICATION_ID, notificationBuilder2.build());
                            break;
                        case "3":
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            RemoteViews views3 = new RemoteViews(getPackageName(), R.layout.gomsintalk_widget3);
                            NotificationCompat.Builder notificationBuilder3 = new NotificationCompat.Builder(this, CHANNEL_ID)
                                    .setContentTitle("곰신톡 D-Day")
                                    .setContentText("")
                                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                    .setCustomContentView(views3)
                                    .setPriority(Notification.PRIORITY_LOW)
                                    .setDefaults(Notification.DEFAULT_SOUND)
                                    .setContentIntent(pendingIntent)
                                    .setSilent(true)
                                    .setOngoing(true);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notificationBuilder3.setSmallIcon(R.mipmap.ic_launcher);
                                int importance = NotificationManager.IMPORTANCE_LOW;
                                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
                                notificationChannel.setDescription("ForOreo");
                                notificationManager.createNotificationChannel(notificationChannel);
                            } else {
                                notificationBuilder3.setSmallIcon(R.mipmap.ic_launcher);
                            }
                            views3.setTextViewText(R.id.appwidget_text, army_end_date);
                            // Same flow as case "1", but the targets are left_image2 and
                            // right_image2 and there is no circleCrop, so the photos keep their
                            // original shape.
                            NotificationTarget lImgTarget3 = new NotificationTarget(getApplicationContext(), R.id.left_image2, views3, notificationBuilder3.build(), NOTIFICATION_ID);
                            NotificationTarget rImgTarget3 = new NotificationTarget(getApplicationContext(), R.id.right_image2, views3, notificationBuilder3.build(), NOTIFICATION_ID);
                            Glide.with(getApplicationContext())
                                    .asBitmap()
                                    .load(left_image)
                                    .timeout(3000)
                                    .into(lImgTarget3);
                            Glide.with(getApplicationContext())
                                    .asBitmap()
                                    .load(right_image)
                                    .timeout(3000)
                                    .into(rImgTarget3);

                            notificationManager.notify(NOTIFICATION_ID, notificationBuilder3.build());
                            break;
                        default:
                            System.out.println("none");
                            break;

                    }
                    bufReader.close();

                } else {
                    Log.i("결과", con.getResponseCode() + "Error");
                }

            } catch (Exception e) {
                // Network, JSON and notification errors all land here; the pass is dropped and the
                // loop still sleeps before the next try.
                Log.e(TAG, e.toString());
            }
            try {
                // Together with the first sleep in run, consecutive fetches start 28 minutes apart
                // plus the time each pass takes.
                Thread.sleep(1000 * 60 * 28); // 28분
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
                // onDestroy interrupts the polling thread: set again, the flag ends run()'s loop too.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
