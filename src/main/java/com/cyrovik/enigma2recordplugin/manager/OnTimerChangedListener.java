package com.cyrovik.enigma2recordplugin.manager;

import com.cyrovik.enigma2recordplugin.Enigma2Timer;

import java.util.List;

import org.priviren.devplugin.Program;

/**
 * Callback for a timer changed event
 */
public interface OnTimerChangedListener {

    /**
     * Timer list changed
     * @param timers the timer list
     * @param profileId the id of profile
     */
    void timerListChanged(List<Enigma2Timer> timers, long profileId);

    /**
     * Timer list changed failed because of no connection
     * @param profileId the id of profile
     */
    void timerListChangeFailedNoConnection(long profileId);

    /**
     * Timer list changed failed because of unknown cause
     * @param profileId the id of profile
     */
    void timerListChangeFailedUnknownCause(long profileId);

    /**
     * Add timer failed because of no connection
     * @param program the program of the timer
     * @param timer the timer
     * @param profileId the id of profile
     */
    void addTimerFailedNoConnection(Program program, Enigma2Timer timer, long profileId);

    /**
     * Add timer successful
     * @param program the program of the timer
     * @param timer the timer
     * @param profileId the id of profile
     */
    void addTimerSuccessful(Program program, Enigma2Timer timer, long profileId);

    /**
     * Delete timer failed because of no connection
     * @param program the program of the timer
     * @param timer the timer
     * @param profileId the id of profile
     */
    void deleteTimerFailedNoConnection(Program program, Enigma2Timer timer, long profileId);

    /**
     * Delete timer was successful
     * @param program the program of the timer
     * @param timer the timer
     * @param profileId the id of profile
     */
    void deleteTimerSuccessful(Program program, Enigma2Timer timer, long profileId);

    /**
     * Timer change failed
     * @param program the program of the timer
     * @param timer the timer, null when a new timer was to be added
     * @param error the message of the box
     * @param profileId the id of profile
     */
    void timerChangedFailed(Program program, Enigma2Timer timer, String error, long profileId );

    /**
     * Timer changed failed unknown cause
     * @param program the program of the timer
     * @param timer the timer, null when a new timer was to be added
     * @param profileId the id of profile
     */
    void timerChangedFailedUnknownCause(Program program, Enigma2Timer timer, long profileId);

    /**
     * Task which require database access completed
     */
    void tasksCompleted();
}
