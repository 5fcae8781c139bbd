package com.cyrovik.enigma2recordplugin;

import com.cyrovik.enigma2recordplugin.manager.ServiceManager;
import com.cyrovik.enigma2recordplugin.manager.TimerManager;

import java.util.List;

/**
 * Refreshes the timer table of one profile from the box, and first its service list when the
 * profile has none yet. Like AddTask and DeleteTask it reports false whatever the result, so an
 * unreachable box does not stop the refresh of the other profiles.
 */
public class RefreshTask implements Task {

    private ServiceManager serviceManager;
    private TimerManager timerManager;
    private long profileId;

    public RefreshTask(ServiceManager serviceManager, TimerManager timerManager, long profileId) {
        this.serviceManager = serviceManager;
        this.timerManager = timerManager;
        this.profileId = profileId;
    }

    @Override
    public void doTask(final TaskCompletedListener listener) {
        // The first refresh's steps are box info, locations, services and timers; the last two
        // are taken, or only the timers when the profile has services already.
        List<Task> steps = new FirstRefreshTaskBuilder(null, timerManager, serviceManager, profileId).getTasks();
        // Relies on exactly four steps in that order: index 2 is services, 3 is timers, and the
        // end index 4 is exclusive. A profile with services gets [timers], one without gets
        // [services, timers].
        steps = steps.subList(serviceManager.hasServices(profileId) ? 3 : 2, 4);
        MultipleTaskHelper helper = new MultipleTaskHelper(steps);
        helper.setTaskCompletedListener(new TaskCompletedListener() {
            @Override
            public void completed(boolean failed) {
                if (listener != null) {
                    listener.completed(false);
                }
            }
        });
        helper.doNextTask();
    }
}
