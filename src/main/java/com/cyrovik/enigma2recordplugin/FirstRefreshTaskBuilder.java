/*
 * Builds an ordered list of four asynchronous tasks that refresh one profile's receiver data: box
 * info, then locations, then the service table, then the timer table. Each task starts one
 * refresh. It reports to its TaskCompletedListener with completed(false) on success or
 * completed(true) on failure, once an outcome for its own profile arrives. Three tasks register a
 * listener that filters by profile id and unregisters itself on the first matching outcome. The
 * location task passes a callback instead. MultipleTaskHelper can run such a list in order,
 * starting each task only after the previous one reported success.
 */
package com.cyrovik.enigma2recordplugin;

import com.cyrovik.enigma2recordplugin.manager.OnProfileChangedListener;
import com.cyrovik.enigma2recordplugin.manager.OnServiceChangedListener;
import com.cyrovik.enigma2recordplugin.manager.OnTimerChangedListener;
import com.cyrovik.enigma2recordplugin.manager.ServiceManager;
import com.cyrovik.enigma2recordplugin.manager.TimerManager;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;
import com.cyrovik.enigma2recordplugin.profile.SimpleCompletedListener;

import java.util.ArrayList;
import java.util.List;

import org.priviren.devplugin.Program;

public class FirstRefreshTaskBuilder {

    /**
     * Holds the four tasks in execution order; it is filled once in the constructor, and getTasks
     * returns this same list object.
     */
    private List<Task> tasks;

    public FirstRefreshTaskBuilder(final ProfileManager profileManager, final TimerManager timerManager, final ServiceManager serviceManager, final long profileIdTask) {
        super();
        // Only negative ids are rejected; zero passes.
        if (profileIdTask < 0) {
            throw new IllegalArgumentException("invalid profileId " + profileIdTask);
        }
        Task boxInfo = new Task() {
            @Override
            public void doTask(final TaskCompletedListener listener) {
                // The listener is registered before refreshBoxInfo is called, so an outcome
                // reported during or right after that call is not missed.
                profileManager.addOnProfileChangedListener(new OnProfileChangedListener() {
                    @Override
                    public void profileConnectionChanged(long profileId) {

                    }

                    @Override
                    public void profileAboutChangedSuccessful(long profileId) {
                        if (profileIdTask == profileId) {
                            // Removing itself makes the listener one-shot, so a later refresh of
                            // the same profile doesn't call this finished task's listener again.
                            profileManager.removeOnProfileChangedListener(this);
                            if (listener != null) {
                                // false means success: MultipleTaskHelper treats completed(false)
                                // as the signal to start the next task.
                                listener.completed(false);
                            }
                        }
                    }

                    @Override
                    public void profileAboutChangeFailed(long profileId) {
                        if (profileIdTask == profileId) {
                            profileManager.removeOnProfileChangedListener(this);
                            if (listener != null) {
                                // true reports failure, which makes MultipleTaskHelper stop the
                                // sequence and pass the failure on.
                                listener.completed(true);
                            }
                        }
                    }
                });
                profileManager.refreshBoxInfo(profileIdTask);
            }
        };
        Task locations = new Task() {
            @Override
            public void doTask(final TaskCompletedListener listener) {
                // Locations use a per-call callback rather than a registered listener, so there is
                // nothing to unregister.
                profileManager.refreshLocations(profileIdTask, new SimpleCompletedListener() {
                    @Override
                    public void completed() {
                        if (listener != null) {
                            listener.completed(false);
                        }
                    }

                    @Override
                    public void failed() {
                        if (listener != null) {
                            listener.completed(true);
                        }
                    }
                });
            }
        };
        Task services = new Task() {
            @Override
            public void doTask(final TaskCompletedListener listener) {
                serviceManager.addOnServiceChangedListener(new OnServiceChangedListener() {
                    @Override
                    public void serviceListChanged(long profileId) {
                        // Same one-shot pattern as box info: match the profile, unregister,
                        // report.
                        if (profileId == profileIdTask) {
                            serviceManager.removeOnServiceChangedListener(this);
                            if (listener != null) {
                                listener.completed(false);
                            }
                        }
                    }

                    @Override
                    public void serviceListChangeFailedNoConnection(long profileId) {
                        // Both failure variants, no connection and unknown cause, are reported the
                        // same way, as failed.
                        if (profileId == profileIdTask) {
                            serviceManager.removeOnServiceChangedListener(this);
                            if (listener != null) {
                                listener.completed(true);
                            }
                        }
                    }

                    @Override
                    public void serviceListChangeFailedUnknownCause(long profileId) {
                        if (profileId == profileIdTask) {
                            serviceManager.removeOnServiceChangedListener(this);
                            if (listener != null) {
                                listener.completed(true);
                            }
                        }
                    }

                    @Override
                    public void serviceListChangeStarted(long profileId) {

                    }
                });
                serviceManager.refreshServiceTable(profileIdTask);
            }
        };
        Task timers = new Task() {
            @Override
            public void doTask(final TaskCompletedListener listener) {
                timerManager.addOnTimerChangedListener(new OnTimerChangedListener() {
                    @Override
                    public void timerListChanged(List<Enigma2Timer> list, long profileId) {
                        // The timer list itself is not used; only the arrival of a list for this
                        // profile completes the task.
                        if (profileId == profileIdTask) {
                            timerManager.removeOnTimerChangedListener(this);
                            if (listener != null) {
                                listener.completed(false);
                            }
                        }
                    }

                    @Override
                    public void timerListChangeFailedNoConnection(long profileId) {
                        if (profileId == profileIdTask) {
                            timerManager.removeOnTimerChangedListener(this);
                            if (listener != null) {
                                listener.completed(true);
                            }
                        }
                    }

                    @Override
                    public void timerListChangeFailedUnknownCause(long profileId) {
                        if (profileId == profileIdTask) {
                            timerManager.removeOnTimerChangedListener(this);
                            if (listener != null) {
                                listener.completed(true);
                            }
                        }
                    }

                    @Override
                    public void addTimerSuccessful(Program program, Enigma2Timer timer, long profileId) {

                    }

                    @Override
                    public void addTimerFailedNoConnection(Program program, Enigma2Timer timer, long profileId) {

                    }

                    @Override
                    public void deleteTimerSuccessful(Program program, Enigma2Timer timer, long profileId) {

                    }

                    @Override
                    public void deleteTimerFailedNoConnection(Program program, Enigma2Timer timer, long profileId) {

                    }

                    @Override
                    public void timerChangedFailed(Program program, Enigma2Timer timer, String error, long profileId) {

                    }

                    @Override
                    public void timerChangedFailedUnknownCause(Program program, Enigma2Timer timer, long profileId) {

                    }

                    @Override
                    public void tasksCompleted() {

                    }
                });
                // Issued after the listener is registered, like the box info and service
                // refreshes.
                timerManager.refreshTimerTable(profileIdTask);
            }
        };

        // List order is the run order under MultipleTaskHelper; a failure in an earlier task means
        // the later ones never start.
        tasks = new ArrayList<>();
        tasks.add(boxInfo);
        tasks.add(locations);
        tasks.add(services);
        tasks.add(timers);
    }

    /**
     * Returns the internal list, not a copy.
     */
    public List<Task> getTasks() {
        return tasks;
    }
}
