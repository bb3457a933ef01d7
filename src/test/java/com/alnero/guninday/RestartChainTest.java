package com.alnero.guninday;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestartChainTest {

    @Test
    public void destroyedServiceIsRestartedThroughAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(GomsinBackService.class).create().destroy();
        // onDestroy interrupts the calling thread.
        Thread.interrupted();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertEquals(AlarmRecever.class.getName(),
                shadowOf(operation).getSavedIntent().getComponent().getClassName());

        operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(RestartService.class.getName(), restart.getComponent().getClassName());

        Robolectric.buildService(RestartService.class, restart).create().startCommand(0, 1);
        assertEquals(GomsinBackService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
