/*
 * Handles a broadcast by saving the date from the intent's "dataDateLastKnown" extra and the time
 * it arrived in the "prefs" preferences file, then starting NotificationService. A partial wake
 * lock is held from before the write until after the service start is requested, so the device
 * stays awake for this work. A null intent is ignored before any lock is taken.
 */
package com.cyrovik.enigma2recordplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

public class PriviRenUpdateReceiver extends BroadcastReceiver {
    public static final int REQ_CODE = 7723;
    public static final int NOTI_ID = 68253;
    /**
     * 604800000 ms is 7 × 24 × 60 × 60 × 1000, so seven days.
     */
    private static final long MAX_TIME_LAST_START = 604800000; //7 days

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "wl123");
        wakeLock.acquire();

        // When the extra is missing, 0 is stored.
        long prevTime = intent.getLongExtra("dataDateLastKnown", 0);

        SharedPreferences preferences = context.getSharedPreferences(Var.STRING_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Var.STRING_NEW_DATE_DATA_UPDATE, prevTime);
        editor.putLong(Var.STRING_LAST_DATA_UPDATE, System.currentTimeMillis());
        // commit() writes synchronously, so both values are stored before NotificationService is
        // started.
        editor.commit();

        context.startService(new Intent(context, NotificationService.class));

        wakeLock.release();
    }
}
