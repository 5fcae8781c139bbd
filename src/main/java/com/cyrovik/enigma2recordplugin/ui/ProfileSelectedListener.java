/*
 * Callback that receives the id of a chosen profile.
 */
package com.cyrovik.enigma2recordplugin.ui;

public interface ProfileSelectedListener {

    void profileSelected(long id);
}
