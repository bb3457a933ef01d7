/*
 * Turns each delivery of the alarm into a start of RestartService; the received intent's extras
 * are ignored, and only the SDK level chooses which start call is made.
 */
package com.alnero.guninday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarm that GomsinBackService sets when it is destroyed, and starts RestartService.
 */
public class AlarmRecever extends BroadcastReceiver {

    /**
     * Every delivery starts the service anew, so repeated alarms rely on RestartService coping
     * with repeated starts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent in = new Intent(context, RestartService.class);
        // RestartService goes foreground itself, as a start through startForegroundService requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(in);
        } else {
            context.startService(in);
        }
    }
}
