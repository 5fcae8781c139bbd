/*
 * Pairs the location-list request with its result handler for one profile. Both handlers are set
 * in the constructor, so exceute may be called immediately. A negative profile id makes the
 * BasicTask constructor throw before any handler is set.
 */
package com.cyrovik.enigma2recordplugin.enigma2.task;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.connect.Client;
import com.cyrovik.enigma2recordplugin.connect.response.ListResponseListener;
import com.cyrovik.enigma2recordplugin.enigma2.request.LocationListRequest;
import com.cyrovik.enigma2recordplugin.enigma2.result.LocationListResultHandler;

/**
 * Task zum Holen der Liste der Aufnahmeverzeichnisse.
 * 
 * Das Ergebnis wird an den <code>ListResponseListener</code> geliefert.
 */
public class LocationTask extends BasicTask {
	private ListResponseListener responseListener;
	
	public LocationTask(Context context, ListResponseListener responseListener, long profileId) {
		super(context, profileId);
		
		this.responseListener = responseListener;
		
		this.setRequestHandler(new LocationListRequest());
		this.setResultHandler(new LocationListResultHandler(context, this.responseListener));
	}

	@Override
	protected int getPortType() {
		// Same request port as the other request/result tasks. BasicTask hands this value to
		// Client.request together with the profile id.
		return Client.TYPE_PORT_REQUEST;
	}

}
