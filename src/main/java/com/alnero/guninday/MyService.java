/*
 * Runs a background polling loop that keeps an ongoing notification and a home-screen widget in
 * step with the server. Each pass reads the last stored user id from the local SQLite table
 * "mytable". It then calls the is_members API and parses "user_info". It saves army_end_date to
 * SharedPreferences, broadcasts an update to GomsintalkWidget, and builds a silent custom-view
 * notification whose layout is chosen by widget_type. The loop then sleeps 30 minutes. user_id,
 * lImg and rImg are fields, so their values carry over from one pass to the next.
 */
package com.alnero.guninday;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements Runnable so that run() can be handed to the worker thread started in
 * onCreate.
 */
public class MyService extends Service implements Runnable {
    /**
     * user_id is static, so it is shared by every instance in the process. It keeps its last value
     * when a pass finds no rows.
     */
    static String user_id;
    public final static String TAG = "MyService";
    public String str;
    public String receiveMsg;
    /**
     * A failed image download leaves these fields unchanged, so the notification shows the
     * previous pass's bitmap, or null on the first pass.
     */
    Bitmap lImg;
    Bitmap rImg;

    /**
     * ID 1 differs from the ID 0 used by MyFirebaseMessagingService, so each re-post replaces only
     * this service's own notification.
     */
    public final static int NOTIFICATION_ID = 1;
    public final String CHANNEL_ID = "my_noti";
    private int count = 0;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service started-only; clients cannot bind to it.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // The network calls in run() cannot be made on the main thread, so they run here. Each
        // onCreate starts one such thread, and its loop has no exit condition.
        Thread thread = new Thread(this::run);
        thread.start();
    }

    @Override
    public void run() {
        while(true) {
            // The database is opened and closed on every pass, so each cycle reads the rows as
            // they are now.
            DBHelper helper = new DBHelper(MyService.this, "newdb.db", null, 1);
            SQLiteDatabase db = helper.getWritableDatabase();
            helper.onCreate(db);

            Cursor cursor = db.query("mytable", null, null, null, null, null, null, null);

            // Each row overwrites user_id, so the last row wins. With zero rows on the first pass
            // user_id is still null, and string concatenation puts the text "null" in the URL.
            while (cursor.moveToNext()) {
                // The lint suppression is needed because getColumnIndex returns -1 when the column
                // is missing.
                @SuppressLint("Range") String txt = cursor.getString(cursor.getColumnIndex("txt"));
                System.out.println("txt : " + txt);
                user_id = cursor.getString(cursor.getColumnIndex("txt"));
            }
            cursor.close();
            helper.close();


            try {
                // The base URL is taken from the system property "server_url" when it is set.
                // Otherwise the default shown here is used.
                URL url = new URL(System.getProperty("server_url", "https://app.service.example") + "/api/is_members?user_id=" + user_id + "&os_type=AOS&user_token=USER_TOKEN");

                //연결을 함
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");


                //연결 완료 후 데이터 가져옴
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuffer buffer;   //데이터 저장할 buffer

                    //데이터 읽음
                    InputStreamReader isr = new InputStreamReader(con.getInputStream(), "UTF-8"); // 문자셋
                    BufferedReader reader = new BufferedReader(isr);
                    buffer = new StringBuffer();

                    // readLine removes line terminators, so a multi-line body is joined without
                    // newlines. That is harmless for JSON.
                    while (true) {

                        str = reader.readLine();
                        if (str == null)
                            break;
                        buffer.append(str);
                    }

                    receiveMsg = buffer.toString();
                    Log.i("receiveMsg : ", receiveMsg);


                    //JSONObject 형태로 파싱 -user_info
                    JSONObject jsonObject = new JSONObject(receiveMsg);
                    JSONObject userInfo = jsonObject.getJSONObject("user_info");

                    String army_end_date = userInfo.getString("army_end_date");
                    String left_image = userInfo.getString("left_image");
                    String right_image = userInfo.getString("right_image");
                    String widget_type = userInfo.getString("widget_type");
                    System.out.println("++++++++++++++left_image :"+left_image);
                    System.out.println("++++++++++++++right_image :"+right_image);
                    System.out.println("++++++++++++++army_end_date :"+army_end_date);
                    System.out.println("++++++++++++++widget_type :"+widget_type);

                    // commit() writes synchronously, which is acceptable on this worker thread.
                    SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("army_end_date", army_end_date);
                    editor.commit();


                    //DDay 위젯코드 새로고침
                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, MyService.this, GomsintalkWidget.class);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, GomsintalkWidget.class)));
                    sendBroadcast(intent);

                    // The channel is registered on every pass. When it already exists, the repeat
                    // call is a no-op.
                    createNotificationChannel();

                    // setOngoing keeps the user from swiping the notification away. setSilent
                    // suppresses sound and vibration for each re-post.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSilent(true)
                            .setOngoing(true);

                    Intent intentActivity = new Intent(this, MainActivity.class);
                    intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intentActivity,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                    // widget_type is compared as a string. For example, a server value of "2"
                    // selects the text-only layout.
                    switch (widget_type) {
                        case "0":
                            // cancelAll removes every notification this app has posted, including
                            // the ones from MyFirebaseMessagingService.
                            cancelNotification();
                            break;
                        case "1":
                            // Layout 1 shows the date next to two images downloaded from the URLs
                            // in left_image and right_image.
                            RemoteViews widget = new RemoteViews(getPackageName(), R.layout.gomsintalk_widget);

                            // 이미지 URL 생성
                            try {
                                URL url1 =new URL(left_image);
                                // 이미지를 Bitmap으로 변환
                                lImg = BitmapFactory.decodeStream(url1.openConnection().getInputStream());
                            } catch ( Exception e ) { e.printStackTrace(); }

                            try {
                                URL url1 =new URL(right_image);
                                // 이미지를 Bitmap으로 변환
                                rImg = BitmapFactory.decodeStream(url1.openConnection().getInputStream());
                            } catch ( Exception e ) { e.printStackTrace(); }

                            widget.setTextViewText(R.id.appwidget_text,army_end_date);

                            //이미지 적용하기
                            widget.setImageViewBitmap(R.id.left_image, lImg);
                            widget.setImageViewBitmap(R.id.right_image, rImg);

                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                            // A single 0 in the pattern means no delay and no vibration period, so
                            // the notification does not vibrate.
                            builder.setVibrate(new long[]{0});
                            // PRIORITY_MAX applies only below API 26. There the channel's
                            // IMPORTANCE_DEFAULT governs instead.
                            builder.setPriority(NotificationCompat.PRIORITY_MAX);
                            // DecoratedCustomViewStyle wraps the custom view in the system header
                            // with the small icon.
                            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                            builder.setCustomContentView(widget);
                            builder.setContentIntent(pendingIntent);

                            break;
                        case "2":
                            // Layout 2 downloads no images; the same date string fills both text
                            // views.
                            RemoteViews widget2 = new RemoteViews(getPackageName(), R.layout.gomsintalk_widget2);

                            widget2.setTextViewText(R.id.appwidget_text,army_end_date);
                            widget2.setTextViewText(R.id.appwidget_text_big,army_end_date);

                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                            builder.setVibrate(new long[]{0});
                            builder.setPriority(NotificationCompat.PRIORITY_MAX);
                            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                            builder.setCustomContentView(widget2);
                            builder.setContentIntent(pendingIntent);
                            break;
                        case "3":
                            // Layout 3 is built like layout 1, but its image view IDs are
                            // left_image2 and right_image2.
                            RemoteViews widget3 = new RemoteViews(getPackageName(), R.layout.gomsintalk_widget3);

                            // 이미지 URL 생성
                            try {
                                URL url2 =new URL(left_image);
                                // 이미지를 Bitmap으로 변환
                                lImg = BitmapFactory.decodeStream(url2.openConnection().getInputStream());
                            } catch ( Exception e ) { e.printStackTrace(); }

                            try {
                                URL url3 =new URL(right_image);
                                // 이미지를 Bitmap으로 변환
                                rImg = BitmapFactory.decodeStream(url3.openConnection().getInputStream());
                            } catch ( Exception e ) { e.printStackTrace(); }

                            widget3.setTextViewText(R.id.appwidget_text,army_end_date);

                            //이미지 적용하기
                            widget3.setImageViewBitmap(R.id.left_image2, lImg);
                            widget3.setImageViewBitmap(R.id.right_image2, rImg);

                            builder.setSmallIcon(R.mipmap.ic_launcher);
                            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                            builder.setVibrate(new long[]{0});
                            builder.setPriority(NotificationCompat.PRIORITY_MAX);
                            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                            builder.setCustomContentView(widget3);
                            builder.setContentIntent(pendingIntent);
                            break;
                        default:
                            System.out.println("none");
                    }


                    // notificationId is a unique int for each notification that you must define.
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    // Because the ID is fixed, each pass updates the one notification in place.
                    notificationManager.notify(NOTIFICATION_ID, builder.build());

                    reader.close();
                } else {
                    Log.i("결과", con.getResponseCode() + "Error");
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (
                    Exception e) {
                Log.e(TAG, e.toString());
            }

            // 오류가 나도 다음 조회까지 대기
            try {
                // 1,800,000 ms = 30 minutes between passes.
                Thread.sleep(1800000);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop starts its next pass at once.
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * The channel uses IMPORTANCE_DEFAULT. On API 26+ that level, not the builder's priority,
     * decides how the notification is shown.
     */
    private void createNotificationChannel() {
        //채널이 없을시 만들어줌
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "곰신톡 D-Day";
            String description = "desc";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    //알림 제거하기
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
