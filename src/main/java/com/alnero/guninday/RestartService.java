/*
 * Keeps one background loop per process that, every 28 minutes, reads the saved user id from the
 * local SQLite table, asks the server for that user's settings, stores the end date in shared
 * preferences, tells the home-screen widget to refresh and, depending on the returned widget type,
 * posts an ongoing custom notification. onStartCommand does the short foreground step, starts the
 * companion service and launches the loop, while apigomsin runs the loop itself. The static
 * user_id and pollingThread are shared process-wide, and notification id 1 and channel "my_noti"
 * are used by both the foreground notification and every notification the loop posts.
 */
package com.alnero.guninday;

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
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Started with an intent, this service briefly goes foreground, starts GomsinBackService and stops
 * itself. It then runs apigomsin() on a new thread, unless an earlier start's thread still runs.
 * Nothing here stops that thread, so it outlives stopSelf() and runs for as long as the process
 * lives.
 */
public class RestartService extends Service {
    /**
     * Shared by the foreground notification, all three custom notifications and the Glide targets,
     * so each post replaces whatever notification with id 1 is showing.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * The channel id of the foreground notification and of the notifications in apigomsin().
     */
    public final String CHANNEL_ID="my_noti";
    /**
     * Tag for the two error logs in the polling loop.
     */
    public static final String TAG = "GomsinBackService";
    /**
     * Holds the last response body; written only by the polling thread.
     */
    public String receiveMsg;
    /**
     * Used as the line variable of the response read loop; it is a field, so it keeps the last
     * value read (null once the loop ends).
     */
    public String str;
    /**
     * Set from the last row of mytable on each cycle; when the table has no rows it keeps the
     * value from the previous cycle, or stays null on the first.
     */
    static String user_id;
    /** The polling thread, shared by all starts in the process. */
    private static Thread pollingThread;

    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Returns before any work for a null intent; otherwise it goes foreground, starts
     * GomsinBackService, leaves the foreground state, asks to stop, and starts the loop thread if
     * none is running.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent gets START_STICKY and nothing else: no foreground step, no companion start
        // and no thread.
        if (intent == null) {
            return Service.START_STICKY;
        } else {
            // 오레오 버전 이상
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "알림 설정 모드 타이틀";
                int importance = NotificationManager.IMPORTANCE_LOW;

                // On later calls with the same id the loop passes name "my_noti", which renames
                // this channel.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            Intent notificationIntent = new Intent(this, MainActivity.class);
            // Flags of 0 and FLAG_IMMUTABLE make the intent's extras fixed once created.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("곰신톡 D-Day")
                    .setContentText("앱에서 위젯 설정을 해주세요.")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .build();
            // Uses id 1, the same id the loop reuses for its own notifications.
            startForeground(NOTIFICATION_ID, notification);
        }

        Intent startServ = new Intent(RestartService.this, GomsinBackService.class);
        startService(startServ);
        // Passing true also removes the foreground notification, so it is shown only for the
        // length of this call.
        stopForeground(true);
        // stopSelf only requests the stop; the rest of this method still runs and can start the
        // thread.
        stopSelf();

        // onStartCommand runs on the main thread, so this check and the assignment below are never
        // interleaved, and a second start while the loop lives adds no thread.
        if (pollingThread != null && pollingThread.isAlive()) {
            return Service.START_NOT_STICKY;
        }
        // The anonymous Runnable holds this service instance, so the loop keeps using it as its
        // Context after the service is destroyed.
        pollingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                apigomsin();
            }
        });
        pollingThread.start();

        // START_NOT_STICKY even on the first start, since the service has already asked to stop
        // above.
        return Service.START_NOT_STICKY;
    }

    /**
     * Never returns: each cycle reads the id, does one request, updates preferences, widget and
     * notification, then sleeps; exceptions inside a cycle are logged and the next cycle still
     * runs.
     */
    public void apigomsin(){
        while(true){
            // The helper is opened and closed every cycle rather than kept open across the
            // 28-minute sleep.
            DBHelper dbHelper = new DBHelper(this, "newdb.db", null, 1); //버전은 1
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            dbHelper.onCreate(sqLiteDatabase);
            //query 생성
            Cursor cursor = sqLiteDatabase.query("mytable", null, null, null, null, null, null, null);

            //커서를 사용하여 읽어오기
            while (cursor.moveToNext()) {
                System.out.println("txt : " + cursor.getString(cursor.getColumnIndex("txt")));
                // Overwritten per row, so the last row returned wins; with rows "a" then "b"
                // user_id ends as "b".
                user_id = cursor.getString(cursor.getColumnIndex("txt"));
            }
            // Cursor and helper are closed before the network call, so the database is not held
            // open during the request.
            cursor.close();
            dbHelper.close();

            try {
                //데이터를 보낼 주소
                URL url = new URL(System.getProperty("server_url", "https://api.dday-app.example") + "/api/is_members?user_id="+user_id+"&os_type=AOS&user_token=YOUR_USER_TOKEN");
                // The base comes from the "server_url" system property, falling back to the given
                // host, and user_id is concatenated into the query string without encoding.
                HttpURLConnection http = (HttpURLConnection) url.openConnection();

                //데이터 설정
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // getResponseCode sends the GET request and blocks until the status line arrives.
                int responseStatusCode = http.getResponseCode();

                //데이터 읽음
                if (responseStatusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                    StringBuffer buffer = new StringBuffer();
                    // readLine strips line breaks, so the buffered body is every line joined with
                    // no separators.
                    while ((str = reader.readLine()) != null) {
                        buffer.append(str);
                    }
                    receiveMsg = buffer.toString();

                    Log.i("receiveMsg : " , receiveMsg);
                    NotificationManager notificationManager;


                    // Needs a top-level object with a "user_info" object holding all four keys;
                    // any missing key throws JSONException, which skips the preferences, widget
                    // and notification steps for this cycle. Android's getString coerces
                    // non-string values, so a numeric widget_type 1 becomes "1".
                    JSONObject jsonObjectapi = new JSONObject(receiveMsg).getJSONObject("user_info");
                    String army_end_date = jsonObjectapi.getString("army_end_date");
                    String left_image = jsonObjectapi.getString("left_image");
                    String right_image = jsonObjectapi.getString("right_image");
                    String widget_type = jsonObjectapi.getString("widget_type");
                    Log.d("army_end_date : " , army_end_date);
                    Log.d("left_image : " , left_image);
                    Log.d("right_image : " , right_image);
                    Log.d("widget_type : " , widget_type);

                    //위젯에 데이터 전달하기기
                    SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("army_end_date", army_end_date);
                    // commit writes synchronously, so the date is stored before the update
                    // broadcast below is sent.
                    editor.commit();

                    // Explicit update broadcast to GomsintalkWidget carrying all of its current
                    // widget ids; with no widgets placed the array is empty.
                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, GomsintalkWidget.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, GomsintalkWidget.class)));
                    this.sendBroadcast(intent);

                    // "0" posts nothing and leaves any notification from an earlier cycle in
                    // place; an unknown value only prints "none".
                    switch (widget_type) {
                        case "0":
                            break;
                        case "1":
                            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            Intent intent1 = new Intent(this, MainActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            // Request code 0 with FLAG_UPDATE_CURRENT, so all three cases share
                            // one PendingIntent whose extras are replaced by the latest.
                            PendingIntent pendingIntent1 = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

                            RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.gomsintalk_widget);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                                    .setContentTitle("곰신톡 D-Day")
                                    .setContentText("")
                                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                    .setCustomContentView(notificationLayout)
                                    .setPriority(NotificationCompat.PRIORITY_LOW)
                                    .setDefaults(Notification.DEFAULT_SOUND)
                                    .setContentIntent(pendingIntent1)
                                    .setSilent(true)
                                    .setOngoing(true);

                            // 오레오 버전 이상
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                builder.setSmallIcon(R.mipmap.ic_launcher);
                                CharSequence name2 = "my_noti";
                                String description2 = "ForOreo";
                                int importance = NotificationManager.IMPORTANCE_LOW;

                                // Recreated every cycle; for an existing channel with this id the
                                // call only updates its name and description.
                                NotificationChannel channel2 = new NotificationChannel(CHANNEL_ID, name2, importance);
                                channel2.setDescription(description2);

                                notificationManager.createNotificationChannel(channel2);
                            } else {
                                builder.setSmallIcon(R.mipmap.ic_launcher);
                            }

                            notificationLayout.setTextViewText(R.id.appwidget_text, army_end_date);
                            // Each target gets its own built Notification but the same RemoteViews
                            // and id 1; when its image loads, the target sets the bitmap into the
                            // shared views and re-posts id 1.
                            NotificationTarget lImgTarget = new NotificationTarget(getApplicationContext(), R.id.left_image, notificationLayout, builder.build(), NOTIFICATION_ID);

                            NotificationTarget rImgTarget = new NotificationTarget(getApplicationContext(), R.id.right_image, notificationLayout, builder.build(), NOTIFICATION_ID);

                            // Glide loads asynchronously with a 3000 ms timeout, so the notify
                            // below first posts the date only, and each circle-cropped image
                            // appears when its target re-posts.
                            Glide.with(getApplicationContext()).asBitmap().circleCrop().load(left_image).timeout(3000).into(lImgTarget);
                            Glide.with(getApplicationContext()).asBitmap().circleCrop().load(right_image).timeout(3000).into(rImgTarget);

                            // Posts the text-only version; later image callbacks replace it under
                            // the same id.
                            notificationManager.notify(NOTIFICATION_ID, builder.build());
                            break;

                        case "2":
                            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            Intent intent2 = new Intent(this, MainActivity.class);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent pendingIntent2 = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

                            RemoteViews notificationLayout2 = new RemoteViews(getPackageName(), R.layout.gomsintalk_widget2);

                            NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this, CHANNEL_ID)
                                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.id.left_image))
                                    .setContentTitle("곰신톡 D-Day")
                                    .setContentText("")
                                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                    .setCustomContentView(notificationLayout2)
                                    .setPriority(NotificationCompat.PRIORITY_LOW)
                                    .setDefaults(Notification.DEFAULT_SOUND)
                                    .setContentIntent(pendingIntent2)
                                    .setSilent(true)
                                    .setOngoing(true);

                            // 오레오 버전 이상
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                builder2.setSmallIcon(R.mipmap.ic_launcher);
                                CharSequence name2 = "my_noti";
                                String description2 = "ForOreo";
                                int importance = NotificationManager.IMPORTANCE_LOW;

                                NotificationChannel channel2 = new NotificationChannel(CHANNEL_ID, name2, importance);
                                channel2.setDescription(description2);

                                notificationManager.createNotificationChannel(channel2);
                            } else {
                                builder2.setSmallIcon(R.mipmap.ic_launcher);
                            }

                            // Type 2 loads no images; it shows the date in two text views.
                            notificationLayout2.setTextViewText(R.id.appwidget_text, army_end_date);
                            notificationLayout2.setTextViewText(R.id.appwidget_text_big, army_end_date);

                            notificationManager.notify(NOTIFICATION_ID, builder2.build());
                            break;
                        case "3":
                            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            Intent intent3 = new Intent(this, MainActivity.class);
                            intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PendingIntent pendingIntent3 = PendingIntent.getActivity(this, 0, intent3, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);

                            RemoteViews notificationLayout3 = new RemoteViews(getPackageName(), R.layout.gomsintalk_widget3);
                            NotificationCompat.Builder builder3 = new NotificationCompat.Builder(this, CHANNEL_ID)
                                    .setContentTitle("곰신톡 D-Day")
                                    .setContentText("")
                                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                                    .setCustomContentView(notificationLayout3)
                                    .setPriority(NotificationCompat.PRIORITY_LOW)
                                    .setDefaults(Notification.DEFAULT_SOUND)
                                    .setContentIntent(pendingIntent3)
                                    .setSilent(true)
                                    .setOngoing(true);

                            // 오레오 버전 이상
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                builder3.setSmallIcon(R.mipmap.ic_launcher);
                                CharSequence name2 = "my_noti";
                                String description2 = "ForOreo";
                                int importance = NotificationManager.IMPORTANCE_LOW;

                                NotificationChannel channel2 = new NotificationChannel(CHANNEL_ID, name2, importance);
                                channel2.setDescription(description2);

                                notificationManager.createNotificationChannel(channel2);
                            } else {
                                builder3.setSmallIcon(R.mipmap.ic_launcher);
                            }

                            notificationLayout3.setTextViewText(R.id.appwidget_text, army_end_date);
                            // Type 3 fills left_image2 and right_image2 and, unlike type 1, loads
                            // without circle cropping.
                            NotificationTarget lImgTarget3 = new NotificationTarget(getApplicationContext(), R.id.left_image2, notificationLayout3, builder3.build(), NOTIFICATION_ID);

                            NotificationTarget rImgTarget3 = new NotificationTarget(getApplicationContext(), R.id.right_image2, notificationLayout3, builder3.build(), NOTIFICATION_ID);

                            Glide.with(getApplicationContext()).asBitmap().load(left_image).timeout(3000).into(lImgTarget3);
                            Glide.with(getApplicationContext()).asBitmap().load(right_image).timeout(3000).into(rImgTarget3);
                            notificationManager.notify(NOTIFICATION_ID, builder3.build());
                            break;

                        default:
                            System.out.println("none");
                            break;

                    }

                    // Reached only after the switch; an exception thrown earlier in this branch
                    // goes straight to the catch.
                    reader.close();

                } else {// 통신이 실패한 이유를 적기위한 response 코드
                    // Calls getResponseCode again, which returns the status already read.
                    Log.i("결과", http.getResponseCode() + "Error");
                }

            }catch(Exception e){
                // Covers URL, I/O and JSON failures alike; after logging, the loop still sleeps
                // and retries.
                Log.e(TAG, e.toString());
            }

            // 28분마다 다시 조회
            try {
                // 1000 * 60 * 28 = 1,680,000 ms, 28 minutes, well within int range.
                Thread.sleep(1000 * 60 * 28);
            } catch (InterruptedException e) {
                // An interrupt is only logged, so the loop goes straight into the next cycle
                // instead of ending.
                Log.e(TAG, e.toString());
            }
        }}


    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);

    }

    /**
     * Returns null, so clients cannot bind to this service.
     */
    public IBinder onBind(Intent intent) {

        return null;

    }

}
