package com.cyrovik.enigma2recordplugin;

/**
 * Callback for a finished Task; failed tells whether it went wrong.
 */
public interface  TaskCompletedListener {
    void completed(boolean failed);
}
