/*
 * Callback interface through which a ListResponse is handed to its receiver.
 */
package com.cyrovik.enigma2recordplugin.connect.response;

public interface ListResponseListener {

	public void response(ListResponse response);
}
