/*
 * Callback interface that receives a SimpleResponse, whatever its outcome type.
 */
package com.cyrovik.enigma2recordplugin.connect.response;

public interface SimpleResponseListener {
	public void response(SimpleResponse response);
}
