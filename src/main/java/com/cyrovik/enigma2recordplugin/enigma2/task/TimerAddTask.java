/*
 * Schedules a new recording on the receiver for one profile. All timer fields are fixed at
 * construction inside TimerAddRequestHandler, and the receiver's reply goes through
 * SimpleXmlResultHandler to the given listener. Like every BasicTask, it fails at construction for
 * a negative profile id.
 */
package com.cyrovik.enigma2recordplugin.enigma2.task;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.connect.Client;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponseListener;
import com.cyrovik.enigma2recordplugin.enigma2.request.TimerAddRequestHandler;
import com.cyrovik.enigma2recordplugin.enigma2.result.SimpleXmlResultHandler;

/**
 * Einplanen einer neuen Aufnahme auf dem Satteliten-Receiver
 */
public class TimerAddTask extends BasicTask {
	private SimpleResponseListener responseListener;
	
	public TimerAddTask(Context context, 
	                    SimpleResponseListener responseListener, 
	                    String serviceReference, 
	                    long begin, 
	                    long end, 
	                    String name,
	                    String description,
	                    String dirname,
	                    int afterevent,
	                    long profileId) {
		super(context, profileId);
		
		this.responseListener = responseListener;
		
		// Every timer value is forwarded unchanged. profileId is not passed here; it reaches
		// Client.request only through BasicTask.
		this.setRequestHandler(new TimerAddRequestHandler(
				serviceReference, 
				begin, 
				end, 
				name, 
				description, 
				dirname,
				afterevent));
		
		// A plain success or failure is all that comes back; no timer object is built from the
		// reply.
		this.setResultHandler(new SimpleXmlResultHandler(context, this.responseListener));
	}

	@Override
	protected int getPortType() {
		return Client.TYPE_PORT_REQUEST;
	}
}
