package com.cyrovik.enigma2recordplugin.manager;

/**
 * Callback for a service changed event
 */
public interface OnServiceChangedListener {

    /**
     * Service list changed
     * @param profileId the id of profile
     */
    void serviceListChanged(long profileId);

    /**
     * Service list changed failed no connection
     * @param profileId the id of profile
     */
    void serviceListChangeFailedNoConnection(long profileId);

    /**
     * Service list changed failed unknown cause
     * @param profileId the id of profile
     */
    void serviceListChangeFailedUnknownCause(long profileId);

    /**
     * Service list start
     * @param profileId the id of profile
     */
    void serviceListChangeStarted(long profileId);
}
