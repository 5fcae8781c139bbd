/*
 * Runs one sync at a time in the background. onHandleIntent builds a TimerManager that reports
 * back to this service and loads all profiles. It then either runs the pending tasks or finishes
 * at once. When tasksCompleted fires, refreshTimer walks the profile list by the index pos and
 * requests one profile's timer table at a time. Each timer-list callback, whether it succeeds or
 * fails, moves on to the next profile until all are done. The static isRunning flag blocks
 * overlapping runs, and stopService starts NotificationService, releases the wake lock and clears
 * the flag.
 */
package com.cyrovik.enigma2recordplugin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.cyrovik.enigma2recordplugin.connect.response.AboutResponse;
import com.cyrovik.enigma2recordplugin.connect.response.AboutResponseListener;
import com.cyrovik.enigma2recordplugin.manager.OnTimerChangedListener;
import com.cyrovik.enigma2recordplugin.manager.TimerManager;
import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;

import java.util.List;

import org.priviren.devplugin.Program;

public class SyncService extends IntentService implements OnTimerChangedListener, AboutResponseListener {

    private static final String TAG = "SyncService";
    /**
     * This flag is static and shared by startService and onHandleIntent. It is set only in
     * onHandleIntent and cleared in stopService and onDestroy.
     */
    private static boolean isRunning = false;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set when handling begins and cleared in onDestroy.
     */
    public static SyncService instance;

    private TimerManager timerManager;
    private List<Profile> profiles;
    /**
     * Index of the next profile whose timer table refreshTimer will request. tasksCompleted resets
     * it to 0.
     */
    private int pos;

    /**
     * The flag is set only inside onHandleIntent, so it does not cover an intent that is queued
     * but not yet handled. The check at the start of onHandleIntent catches that case.
     */
    public static void startService(Context context) {
        if (isRunning) {
            Log.w(TAG,"Servie is already running");
        } else {
            context.startService(new Intent(context, SyncService.class));
        }
    }

    public SyncService() {
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (isRunning) {
            Log.e(TAG, "Service is already running! Stopping this instance");
            stopSelf();
        } else {
            isRunning = true;
            instance = this;
            Log_.data(TAG, "SyncService", this);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncServiceLock");
            // Released in stopService, which the end of refreshTimer, the no-connection callbacks
            // and a failed response all reach.
            wakeLock.acquire();

            timerManager = new TimerManager(this, this);
            profiles =  new ProfileManager(this).getAllProfiles();

            // With no tasks, the service finishes at once and no timer list is refreshed.
            if (timerManager.getTasksCount() > 0) {
                timerManager.doTasks();
            } else {
                stopService();
            }
        }
    }

    private void stopService() {
        Log_.data(TAG, "start notificationService ", this);
        startService(new Intent(this, NotificationService.class));
        wakeLock.release();
        isRunning = false;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static state even when the service is destroyed without stopService having
        // run.
        isRunning = false;
        instance = null;
    }

    @Override
    public void addTimerSuccessful(Program program, Enigma2Timer timer, long profileId) {
    }

    @Override
    public void addTimerFailedNoConnection(Program program, Enigma2Timer timer, long profileId) {
        Log.i(TAG, "no connection to addTimer");
        stopService();
    }

    /**
     * The three timer-list callbacks all call refreshTimer, so one unreachable box does not stop
     * the other profiles from being refreshed.
     */
    @Override
    public void timerListChanged(List<Enigma2Timer> enigma2Timers, long profileId) {
        Log.i(TAG, "Timerlist changed successful " + profileId);
        refreshTimer();
    }

    @Override
    public void timerListChangeFailedNoConnection(long profileId) {
        Log.i(TAG, "no connection to timerList " + profileId);
        refreshTimer();
    }

    @Override
    public void timerListChangeFailedUnknownCause(long profileId) {
        refreshTimer();
    }

    /**
     * Example with two profiles: tasksCompleted sets pos to 0, which requests profile 0 and sets
     * pos to 1. Its callback requests profile 1 and sets pos to 2. The next callback finds 2 ==
     * size and finishes. NotificationService is started here and again inside stopService.
     */
    private void refreshTimer() {
        if (pos < profiles.size()) {
            timerManager.refreshTimerTable(profiles.get(pos).getProfileId());
            pos++;
        } else {
            startService(new Intent(this, NotificationService.class));
            stopService();
        }
    }

    @Override
    public void deleteTimerSuccessful(Program program, Enigma2Timer timer, long profileId) {
    }

    @Override
    public void deleteTimerFailedNoConnection(Program program, Enigma2Timer timer, long profileId) {
        Log.i(TAG, "no connection to delete timer");
        stopService();
    }

    @Override
    public void timerChangedFailed(Program program, Enigma2Timer timer, String reason, long profileId) {

    }

    @Override
    public void timerChangedFailedUnknownCause(Program program, Enigma2Timer timer, long profileId) {

    }

    /**
     * Resets the index so that each completed task run refreshes every profile from the first one.
     */
    @Override
    public void tasksCompleted() {
        Log_.data(TAG,"Tasks completed -> refresh timer list", this);
        pos = 0;
        refreshTimer();
    }

    /**
     * Result of the box check. If the box answered, the queued tasks are run. Otherwise the sync
     * ends without touching any timer.
     */
    @Override
    public void response(AboutResponse aboutResponse) {
        if (aboutResponse.wasSuccessful()) {
            Log_.data(TAG, "Box is online. Start working on tasks", this);
            timerManager.doTasks();
        } else {
            Log_.data(TAG, "No connection to receiver - stop service",this);
            stopService();
        }
    }
}
