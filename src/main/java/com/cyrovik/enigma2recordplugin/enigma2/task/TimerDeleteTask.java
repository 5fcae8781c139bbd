/*
 * Deletes one timer on the receiver. The timer is identified by its service reference together
 * with its begin and end times, all fixed at construction. The reply is handled by
 * SimpleXmlResultHandler and delivered to the given listener.
 */
package com.cyrovik.enigma2recordplugin.enigma2.task;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.connect.Client;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponseListener;
import com.cyrovik.enigma2recordplugin.enigma2.request.TimerDeleteRequestHandler;
import com.cyrovik.enigma2recordplugin.enigma2.result.SimpleXmlResultHandler;

/**
 * Löscht einen bestehenden Timer.
 */
public class TimerDeleteTask extends BasicTask {
	private SimpleResponseListener responseListener;
	
	public TimerDeleteTask(Context context, SimpleResponseListener responseListener, 
			String serviceReference, long begin, long end, long profileId) {
		super(context, profileId);
		
		this.responseListener = responseListener;
		
		// The begin and end values must match the stored timer for the receiver to find it, so
		// pass the same times the timer was created or listed with.
		this.setRequestHandler(new TimerDeleteRequestHandler(serviceReference, begin, end));
		this.setResultHandler(new SimpleXmlResultHandler(context, this.responseListener));
	}

	@Override
	protected int getPortType() {
		return Client.TYPE_PORT_REQUEST;
	}
}
