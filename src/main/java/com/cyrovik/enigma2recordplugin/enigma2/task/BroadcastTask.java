package com.cyrovik.enigma2recordplugin.enigma2.task;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.connect.Client;

/**
 * Basis Klasse für Broadcast-Tasks.
 */
public class BroadcastTask {
	protected Context context;
	protected byte[] msg;
	protected long profileId;
	
	public BroadcastTask(Context context, long profileId) {
		this.context = context;
		this.profileId = profileId;
		
		// This is the same rule as in BasicTask: negative profile ids throw and zero is allowed.
		if(profileId < 0) {
			throw new IllegalArgumentException("illegale profile id " + profileId);
		}
	}
	
	/**
	 * Setzt das Byte-Array welches als Broadcast abgeschickt wird
	 */
	protected void setBytes(byte[] bytes) {
		this.msg = bytes;
	}
	
	/**
	 * Führt den Broadcast aus.
	 */
	public void execute() {
		// While msg is null, execute() throws. This is what happens with a WOLTask built for a
		// profile without a MAC address.
		if(this.msg == null) {
			throw new NullPointerException("Call setBytes() before execute()");
		}
		
		// Client verschickt die Bytes als Broadcast
		Client client = new Client(this.context);
		client.broadcast(this.profileId, this.msg);
	}
}
