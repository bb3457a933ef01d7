/*
 * Runs the polling loops of GomsinBackService, RestartService and MyService against a StubServer
 * whose address goes in the server_url property, with the user id in DBHelper's mytable. It
 * checks, per widget_type, what lands in SharedPreferences, in the custom notification with id 1
 * and in the home-screen widget. The loops never return, so tests poll with waitFor, which also
 * idles the main looper so that posted work runs. Types 1 to 3 each have their own notification
 * layout, type 0 only stores the date, and an unknown user stores nothing.
 */
package com.alnero.guninday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.StubServer;

// Native graphics, as on a device: there BitmapFactory.decodeResource answers null for an id that
// is no drawable (GomsinBackService and RestartService, type 2) where the legacy shadow throws.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PollingTest {
    private Application app;
    private StubServer stub;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Port 0 lets the system pick a free port, which url() reports; members.txt preloads
        // members, and each test adds its own.
        stub = new StubServer(0, Paths.get("stubs/members.txt"));
        System.setProperty("server_url", stub.url());
    }

    @After
    public void tearDown() {
        stub.stop();
        // Cleared so that a later test doesn't reach this stopped server.
        System.clearProperty("server_url");
    }

    /** Adds a member discharged in the given number of days and stores its id as the app's user. */
    private void member(String userId, int days, String widgetType) {
        // The stub reports the days until discharge as army_end_date, so 100 here comes back as
        // "100"; a repeated id replaces the member.
        stub.addMember(userId, LocalDate.now().plusDays(days), widgetType);
        storeUserId(userId);
    }

    private void storeUserId(String userId) {
        ContentValues values = new ContentValues();
        values.put("txt", userId);
        // Same database, table and column that WebAppInterface.outLink fills, so the pass takes
        // this row as the user.
        new DBHelper(app, "newdb.db", null, 1).getWritableDatabase().insert("mytable", null, values);
    }

    /** The polling loops never return: a pass runs on a daemon thread. */
    private static Thread pass(Runnable loop) {
        Thread thread = new Thread(loop);
        // Daemon, so a loop still running when the tests end doesn't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs what the pass posted to the main looper, which in Robolectric's paused mode
            // waits until it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private String storedDate() {
        return app.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("army_end_date", null);
    }

    private View customView() {
        Notification notification = notifications.getNotification(1);
        // The custom notification uses id 1, and this gives null until it is posted; apply
        // inflates its RemoteViews so the children can be read.
        return notification == null ? null : notification.contentView.apply(app, new FrameLayout(app));
    }

    private boolean hasImage(int id) {
        View view = customView();
        // A drawable on the ImageView means the image was downloaded and set; with no notification
        // yet, this is false.
        return view != null && ((ImageView) view.findViewById(id)).getDrawable() != null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void backServiceType1ShowsDateAndFetchedImages() throws Exception {
        member("type1", 100, "1");
        // get() builds the service without onCreate, so only apigomsin runs, on the daemon thread.
        pass(Robolectric.buildService(GomsinBackService.class).get()::apigomsin);

        waitFor(() -> hasImage(R.id.left_image) && hasImage(R.id.right_image));
        assertEquals("100", storedDate());
        assertEquals(R.layout.gomsintalk_widget, notifications.getNotification(1).contentView.getLayoutId());
        assertEquals("100", text(customView(), R.id.appwidget_text));
    }

    @Test
    public void restartServiceType2ShowsDateTwiceAndRefreshesWidget() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is created before the pass so the pass's refresh finds an id to update; its
        // view is read back inside waitFor.
        int widget = widgets.createWidget(GomsintalkWidget.class, R.layout.gomsintalk_widget_big2);
        member("type2", 30, "2");
        pass(Robolectric.buildService(RestartService.class).get()::apigomsin);

        // Type 2 writes both the notification and the widget, so both are waited for.
        waitFor(() -> customView() != null && "30".equals(text(widgets.getViewFor(widget), R.id.appwidget_text_big)));
        assertEquals("30", storedDate());
        assertEquals(R.layout.gomsintalk_widget2, notifications.getNotification(1).contentView.getLayoutId());
        assertEquals("30", text(customView(), R.id.appwidget_text));
        assertEquals("30", text(customView(), R.id.appwidget_text_big));
    }

    @Test
    public void myServiceType3ShowsDateAndImages() throws Exception {
        member("type3", 5, "3");
        // Only created, with no pass thread: the test relies on onCreate alone to start
        // MyService's polling.
        Robolectric.buildService(MyService.class).create();

        waitFor(() -> hasImage(R.id.left_image2) && hasImage(R.id.right_image2));
        assertEquals("5", storedDate());
        assertEquals(R.layout.gomsintalk_widget3, notifications.getNotification(1).contentView.getLayoutId());
        assertEquals("5", text(customView(), R.id.appwidget_text));
    }

    @Test
    public void type0StoresDateWithoutNotification() throws Exception {
        member("type0", 12, "0");
        pass(Robolectric.buildService(GomsinBackService.class).get()::apigomsin);

        waitFor(() -> storedDate() != null);
        assertEquals("12", storedDate());
        assertEquals(0, notifications.size());
    }

    @Test
    public void unknownUserStoresNothing() throws Exception {
        // The stub answers an id it doesn't know with an empty JSON object that has no user_info.
        storeUserId("nobody");
        pass(Robolectric.buildService(GomsinBackService.class).get()::apigomsin);

        waitFor(() -> stub.requests.stream().anyMatch(r -> r.contains("user_id=nobody")));
        // Once the request has been seen, 300 ms and an idle give the pass time to store or post
        // anything it would.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(storedDate());
        assertEquals(0, notifications.size());
        // A failed pass waits for the next one, as a good one does.
        assertEquals(1, stub.requests.size());
    }

    @Test
    public void interruptEndsBackServicePolling() throws Exception {
        storeUserId("nobody");
        Thread thread = pass(Robolectric.buildService(GomsinBackService.class).get()::apigomsin);

        // Waits until the loop has made its first request, so the interrupt hits a running loop.
        waitFor(() -> !stub.requests.isEmpty());
        // GomsinBackService.onDestroy interrupts its polling thread.
        thread.interrupt();
        // join gives the loop 5 s to react; isAlive being false shows the interrupt ends the loop
        // rather than being swallowed.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
