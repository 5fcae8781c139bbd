/*
 * Callback interface through which a ServiceListResponse is handed to its receiver.
 */
package com.cyrovik.enigma2recordplugin.connect.response;

public interface ServiceListResponseListener {

	public void response(ServiceListResponse list);
}
