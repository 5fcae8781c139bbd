/*
 * Callback for a purchase attempt; success tells whether the product was bought.
 */
package com.cyrovik.enigma2recordplugin;

public interface boughtListener {
    void bought(boolean success);
}
