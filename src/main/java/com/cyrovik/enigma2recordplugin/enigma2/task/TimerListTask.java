/*
 * Reads the list of scheduled timers for one profile. BasicTask.exceute sends the
 * TimerListRequestHandler path, and on success TimerListResultHandler turns the XML into
 * Enigma2Timer objects for the given listener.
 */
package com.cyrovik.enigma2recordplugin.enigma2.task;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.connect.Client;
import com.cyrovik.enigma2recordplugin.connect.response.TimerListResponseListener;
import com.cyrovik.enigma2recordplugin.enigma2.request.TimerListRequestHandler;
import com.cyrovik.enigma2recordplugin.enigma2.result.TimerListResultHandler;

/**
 * Task für die Timer-Liste Auslesung
 *
 * Das Ergebnis wird an den <code>TimerListResponseListener</code> geliefert.
 */
public class TimerListTask extends BasicTask {
	private TimerListResponseListener responseListener;
	
	public TimerListTask(Context context, TimerListResponseListener responseListener, long profileId) {
		super(context, profileId);
		
		this.responseListener = responseListener;
		
		this.setRequestHandler(new TimerListRequestHandler());
		// Argument order differs from the other result handlers: listener first, then context. The
		// profileId lets the handler map each service reference to a local id.
		this.setResultHandler(new TimerListResultHandler(this.responseListener, context, profileId));
	}

	@Override
	protected int getPortType() {
		return Client.TYPE_PORT_REQUEST;
	}
}
