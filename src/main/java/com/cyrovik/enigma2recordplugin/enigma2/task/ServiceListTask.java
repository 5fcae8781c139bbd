/*
 * Fetches the channel list for one profile. Both handlers are set at construction, so exceute can
 * run at once. Unlike the about, location and movie-list tasks, the profile id is also handed to
 * the result handler, not only to BasicTask.
 */
package com.cyrovik.enigma2recordplugin.enigma2.task;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.connect.Client;
import com.cyrovik.enigma2recordplugin.connect.response.ServiceListResponseListener;
import com.cyrovik.enigma2recordplugin.enigma2.request.ServiceListRequestHandler;
import com.cyrovik.enigma2recordplugin.enigma2.result.ServiceListResultHandler;

/**
 * Task zum holen der Senderliste vom Satteliten-Receiver
 */
public class ServiceListTask extends BasicTask {
	private ServiceListResponseListener responseListener;
	
	public ServiceListTask(Context context, ServiceListResponseListener responseListener, long profileId) {
		super(context, profileId);
		
		this.responseListener = responseListener;
		
		this.setRequestHandler(new ServiceListRequestHandler());
		// profileId here is the same value BasicTask checked for being non-negative.
		this.setResultHandler(new ServiceListResultHandler(context, this.responseListener, profileId));
	}

	@Override
	protected int getPortType() {
		return Client.TYPE_PORT_REQUEST;
	}
}
