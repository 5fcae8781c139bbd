/*
 * Tests the work done while PriviRen is not in front: a data-update broadcast, the notification
 * service and the sync started on a Wi-Fi connection. Each test sends a broadcast or starts a
 * service, then runs any started service by hand through Robolectric.buildService, because
 * Robolectric only records started services. Results are checked through the shadowed
 * NotificationManager, the shared preferences and the box object of PluginTestBase.
 */
package com.cyrovik.enigma2recordplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The jobs that run without PriviRen in front: the Wi-Fi sync, PriviRen's data-update broadcast
 * and the notifications.
 */
public class BackgroundJobsTest extends PluginTestBase {

    /**
     * Lists every notification currently posted, as read from the shadow of the system
     * NotificationManager.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Throws if a notification has no EXTRA_TEXT, so a missing text shows up as a test failure.
     */
    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Runs the service the way the system does with the intent that was started. */
    private void run(Intent started) {
        // Checks that the intent really targets NotificationService before running it as one.
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void dataUpdateBroadcastStoresTheDateAndNotifiesOfTheRepeatFilters() throws Exception {
        new com.cyrovik.enigma2recordplugin.db.RepetitiveProgramsTable(app).addProgramFilter(
                new ProgramFilter(-1, 1, "Tatort", 20, 15, 21, 45, 0, 0, profileId));
        // Clears services started during setup, so getNextStartedService below returns the one the
        // broadcast started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("org.priviren.devplugin.DATA_UPDATE").putExtra("dataDateLastKnown", 1234L));
        idle();
        // The broadcast's dataDateLastKnown extra is stored as the new data date, and the update
        // time is stored as a positive value.
        assertEquals(1234L, prefs().getLong(Var.STRING_NEW_DATE_DATA_UPDATE, 0));
        assertTrue(prefs().getLong(Var.STRING_LAST_DATA_UPDATE, 0) > 0);
        run(shadowOf(app).getNextStartedService());
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.notiNewData), text(notifications().get(0)));

        NotificationService.cancelAllNotifications(app);
        assertTrue(notifications().isEmpty());
        // Once the old data date equals the new one, 1234, there is no new data to report, and the
        // service posts nothing.
        prefs().edit().putLong(Var.STRING_OLD_DATE_DATA_UPDATE, 1234L).commit();
        run(new Intent(app, NotificationService.class));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void waitingTasksAreNotifiedUnlessSwitchedOff() throws Exception {
        queueRecordTask();
        run(new Intent(app, NotificationService.class));
        assertEquals(1, notifications().size());
        assertEquals("1 tasks wait for the receiver.", text(notifications().get(0)));

        NotificationService.cancelAllNotifications(app);
        // Switching the task message off suppresses the notification even though the task is still
        // queued.
        prefs().edit().putBoolean(Var.STRING_SHOW_TASK_MESSAGE, false).commit();
        run(new Intent(app, NotificationService.class));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void wifiConnectionSyncsTheTasksAndTimersThenNotifies() throws Exception {
        queueRecordTask();
        box.start();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Without a Wi-Fi network, the connectivity broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // Read before the sync so the wait below can see this per-profile key, P plus the profile
        // id, move forward.
        final long lastSync = prefs().getLong("P" + profileId + "-lastTimerSync", 0);
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Passes once the queued record task has become a box timer, the sync time has
                // advanced and the sync has started a further service.
                return box.getTimers().size() == 1 && prefs().getLong("P" + profileId + "-lastTimerSync", 0) > lastSync
                        && shadowOf(app).peekNextStartedService() != null;
            }
        });
        assertEquals(0, new com.cyrovik.enigma2recordplugin.db.TaskTable(app).getTasksCount());
        assertEquals(1, new com.cyrovik.enigma2recordplugin.db.TimerTable(app).getAllTimers(profileId).size());
        // Runs that further service, which run asserts is NotificationService.
        run(shadowOf(app).getNextStartedService());
    }
}
