/*
 * Follows the restart chain: destroying GomsinBackService schedules an alarm aimed at
 * AlarmRecever, sending that alarm starts RestartService, and RestartService's start command
 * starts GomsinBackService again. The second test starts both services twice and counts the live
 * threads running their anonymous classes. It expects one thread per service, and none for
 * GomsinBackService after destroy.
 */
package com.alnero.guninday;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RestartChainTest {

    @Test
    public void destroyedServiceIsRestartedThroughAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(GomsinBackService.class).create().destroy();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The earliest scheduled alarm; its operation is the broadcast meant for AlarmRecever.
        PendingIntent operation = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertEquals(AlarmRecever.class.getName(),
                shadowOf(operation).getSavedIntent().getComponent().getClassName());

        operation.send();
        // send queues the broadcast on the main looper; idling delivers it, and AlarmRecever's
        // start is then recorded on the application's shadow.
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(RestartService.class.getName(), restart.getComponent().getClassName());

        Robolectric.buildService(RestartService.class, restart).create().startCommand(0, 1);
        assertEquals(GomsinBackService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The live threads that run the given class's code. */
    private static long threadsIn(String className) {
        // A thread counts once if any frame of its stack is in the class, however deep that frame
        // is.
        return Thread.getAllStackTraces().values().stream()
                .filter(trace -> Arrays.stream(trace).anyMatch(frame -> frame.getClassName().equals(className)))
                .count();
    }

    @Test
    public void repeatedStartsKeepOnePollingThreadThatDestroyEnds() throws Exception {
        // The first anonymous class declared in each service, which the test takes as that
        // service's polling loop.
        String backLoop = GomsinBackService.class.getName() + "$1";
        String restartLoop = RestartService.class.getName() + "$1";
        ServiceController<GomsinBackService> back = Robolectric.buildService(GomsinBackService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        // Two separate RestartService instances, each started once, must still leave only one loop
        // thread between them.
        Robolectric.buildService(RestartService.class, new Intent()).create().startCommand(0, 1);
        Robolectric.buildService(RestartService.class, new Intent()).create().startCommand(0, 2);
        // One second for the threads to start; an earlier count could miss one.
        Thread.sleep(1000);
        assertEquals(1, threadsIn(backLoop));
        assertEquals(1, threadsIn(restartLoop));

        back.destroy();
        Thread.sleep(1000);
        assertEquals(0, threadsIn(backLoop));
    }
}
