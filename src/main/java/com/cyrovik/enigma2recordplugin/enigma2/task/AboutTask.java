/*
 * Prepares an about request for one profile. The constructor installs both handlers that
 * BasicTask.exceute requires, so the task can run right after construction, and the parsed reply
 * goes to the given AboutResponseListener.
 */
package com.cyrovik.enigma2recordplugin.enigma2.task;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.connect.Client;
import com.cyrovik.enigma2recordplugin.connect.response.AboutResponseListener;
import com.cyrovik.enigma2recordplugin.enigma2.request.AboutRequestHandler;
import com.cyrovik.enigma2recordplugin.enigma2.result.AboutResultHandler;

public class AboutTask extends BasicTask {
	private AboutResponseListener responseListener;
	
	public AboutTask(Context context, AboutResponseListener responseListener, long profileId) {
		super(context, profileId);

		this.responseListener = responseListener;
		
		this.setRequestHandler(new AboutRequestHandler());
		this.setResultHandler(new AboutResultHandler(context, this.responseListener));
	}

	@Override
	protected int getPortType() {
		// BasicTask passes this port type to Client.request on every execution.
		return Client.TYPE_PORT_REQUEST;
	}

}
