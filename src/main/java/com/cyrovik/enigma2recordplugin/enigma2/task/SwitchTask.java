/*
 * Asks the receiver to switch to the channel named by a service reference. The reference is stored
 * in SwitchRequestHandler at construction, and the receiver's reply is parsed by
 * SimpleXmlResultHandler, which TimerAddTask and TimerDeleteTask also use.
 */
package com.cyrovik.enigma2recordplugin.enigma2.task;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.connect.Client;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponseListener;
import com.cyrovik.enigma2recordplugin.enigma2.request.SwitchRequestHandler;
import com.cyrovik.enigma2recordplugin.enigma2.result.SimpleXmlResultHandler;

/**
 * Schaltet den geforderten Sender auf dem Satteliten-Receiver ein.
 */
public class SwitchTask extends BasicTask {
	private SimpleResponseListener responseListener;
	
	public SwitchTask(Context context, SimpleResponseListener responseListener, String serviceReference, long profileId) {
		super(context, profileId);
		
		this.responseListener = responseListener;
		
		// The reference is fixed when the task is created; switching to another channel needs a
		// new task.
		this.setRequestHandler(new SwitchRequestHandler(serviceReference));
		this.setResultHandler(new SimpleXmlResultHandler(context, this.responseListener));
	}

	@Override
	protected int getPortType() {
		return Client.TYPE_PORT_REQUEST;
	}
}
