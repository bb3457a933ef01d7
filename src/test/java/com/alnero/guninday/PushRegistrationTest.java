/*
 * Checks that WebAppInterface.outLink, given a login URL, stores the query's user_id in newdb.db's
 * mytable and posts user_id, user_token and MainActivity.token as register_id to the stub's
 * /api/pushRegister. It also checks that a URL without user_id does neither.
 */
package com.alnero.guninday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private Application app;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = new StubServer(0, Paths.get("stubs/members.txt"));
        System.setProperty("server_url", stub.url());
        // FCM's token can't be had here.
        MainActivity.token = "fcm-token";
    }

    @After
    public void tearDown() {
        stub.stop();
        System.clearProperty("server_url");
        // The static token outlives the test, so it is reset for the next one.
        MainActivity.token = null;
    }

    private Cursor storedIds() {
        return new DBHelper(app, "newdb.db", null, 1).getWritableDatabase()
                .query("mytable", null, null, null, null, null, null);
    }

    @Test
    public void outLinkStoresUserIdAndRegistersForPush() {
        new WebAppInterface(app).outLink("https://service.example/login?user_id=soldier1&user_token=t1");

        Cursor ids = storedIds();
        // moveToLast is false on an empty table, so the test fails when nothing was stored.
        assertTrue(ids.moveToLast());
        assertEquals("soldier1", ids.getString(ids.getColumnIndex("txt")));

        // The stub records a form only when user_id and register_id are both non-empty, so a null
        // token would leave this list empty.
        assertEquals(1, stub.registrations.size());
        Map<String, String> form = stub.registrations.get(0);
        assertEquals("soldier1", form.get("user_id"));
        assertEquals("t1", form.get("user_token"));
        assertEquals("fcm-token", form.get("register_id"));
    }

    @Test
    public void outLinkWithoutUserIdRecordsNothing() {
        new WebAppInterface(app).outLink("https://service.example/login?user_token=t1");

        // moveToFirst is false, meaning no row was stored.
        assertFalse(storedIds().moveToFirst());
        assertTrue(stub.registrations.isEmpty());
    }
}
