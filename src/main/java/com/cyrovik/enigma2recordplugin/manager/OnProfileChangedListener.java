package com.cyrovik.enigma2recordplugin.manager;

/**
 * Callback for profile changed
 */
public interface OnProfileChangedListener {

    /**
     * Profile successful changed
     * @param profileId the id of changed profile
     */
    void profileAboutChangedSuccessful(long profileId);

    /**
     * Profile failed to change
     * @param profileId the id of profile
     */
    void profileAboutChangeFailed(long profileId);

    /**
     * Profile connection was changed
     * @param profileId the id of new profile
     */
    void profileConnectionChanged(long profileId);
}
