/*
 * Callback interface through which a TimerListResponse is handed to its receiver.
 */
package com.cyrovik.enigma2recordplugin.connect.response;

public interface TimerListResponseListener {

	public void response(TimerListResponse list);
}
