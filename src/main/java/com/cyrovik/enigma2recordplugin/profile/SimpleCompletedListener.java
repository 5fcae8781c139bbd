/*
 * Outcome callback; refreshLocations calls one of these two methods for each response.
 */
package com.cyrovik.enigma2recordplugin.profile;

public interface SimpleCompletedListener {
	
	public abstract void completed ();
	
	public abstract void failed ();

}
