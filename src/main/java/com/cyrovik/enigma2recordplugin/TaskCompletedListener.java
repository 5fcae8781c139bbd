package com.cyrovik.enigma2recordplugin;

/**
 * Callback for a finished Task; success tells whether it worked.
 */
public interface  TaskCompletedListener {
    void completed(boolean success);
}
