/*
 * Posts up to two notifications on each start and then stops itself. The first is posted when the
 * stored date of the newest data differs from the date the repeat filters last ran for, and at
 * least one filter exists. The second shows the count of tasks still waiting for the box, when
 * that count is positive and the task message setting is on. Both notifications go through the
 * notify helper, which makes a tap open the host app when it is installed. cancelAllNotifications
 * removes both by the same two ids.
 */
package com.cyrovik.enigma2recordplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.cyrovik.enigma2recordplugin.manager.TimerManager;

/**
 * Started by the daily alarm, by PriviRenUpdateReceiver and by SyncService. Tells the user that
 * opening PriviRen records the repeat filters' programs when PriviRen has new data, and how many
 * tasks wait for the box; then it stops.
 */
public class NotificationService extends Service {

    private static final String TAG = "NotificationService";
    /**
     * One above the update receiver's id, so each notification keeps its own slot and can be
     * replaced or cancelled on its own.
     */
    private static final int NOTI_ID_TASKS = PriviRenUpdateReceiver.NOTI_ID + 1;

    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(PriviRenUpdateReceiver.NOTI_ID);
        notificationManager.cancel(NOTI_ID_TASKS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences(Var.STRING_PREF, MODE_PRIVATE);
        TimerManager timerManager = new TimerManager(this, null);
        long newDataDate = prefs.getLong(Var.STRING_NEW_DATE_DATA_UPDATE, Var.DEFAULT_LONG);
        long oldDataDate = prefs.getLong(Var.STRING_OLD_DATE_DATA_UPDATE, Var.DEFAULT_LONG);
        Log_.data(TAG, "data date " + newDataDate + ", last repeat run for " + oldDataDate, this);
        // Both dates fall back to Var.DEFAULT_LONG, so when neither date is stored they are equal
        // and nothing is posted. With no filters there is nothing to record, so the notice is
        // skipped.
        if (newDataDate != oldDataDate && !timerManager.getProgramFilters().isEmpty()) {
            notify(PriviRenUpdateReceiver.NOTI_ID, getString(R.string.notiNewData));
        }
        int tasks = timerManager.getTasksCount();
        // Zero tasks posts nothing; with 3 waiting tasks, 3 is passed as the format argument of
        // the string.
        if (tasks > 0 && prefs.getBoolean(Var.STRING_SHOW_TASK_MESSAGE, Var.DEFAULT_SHOW_TASK_MESSAGE)) {
            notify(NOTI_ID_TASKS, getString(R.string.notiTasks, tasks));
        }
        // Stopping with this start id leaves the service running if a newer start arrived
        // meanwhile. START_NOT_STICKY keeps it from being restarted after the process is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * A tap opens PriviRen, which activates the plugin; the plugin then runs its repeat filters
     * and its tasks.
     */
    private void notify(int id, String text) {
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.noti_icon)
                .setAutoCancel(true);
        // Null when the host app is not installed; the notification is then posted with no tap
        // action.
        Intent open = getPackageManager().getLaunchIntentForPackage("org.priviren.priviren");
        if (open != null) {
            // Both notifications use the same request code and launch intent, so
            // FLAG_UPDATE_CURRENT makes them share one pending intent, updated on each post.
            builder.setContentIntent(PendingIntent.getActivity(this, PriviRenUpdateReceiver.REQ_CODE, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; returning null refuses any bind.
        return null;
    }
}
