package com.cyrovik.enigma2recordplugin.enigma2.task;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.connect.Client;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponse;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponseListener;
import com.cyrovik.enigma2recordplugin.enigma2.request.BasicRequestHandler;
import com.cyrovik.enigma2recordplugin.enigma2.result.BasicResultHandler;

/**
 * Basisklasse für die Task-Klassen, 
 * welche mit dem Server auf dem Satelittenreceiver kommunzieren.
 * 
 * Jede Task wird mit einem <code>BasicRequestHandler</code> und einem 
 * <code>BasicResultHandler</code> erweitert. Der Client übernimmt die 
 * Verbindung zum Satteliten Receiver.
 * Der <code>Client</code> liefert als Ergebnis einen 
 * <code>SimpleResponse</code>. Im Erfolgsfall wird die 
 * <code>parse()</code>-Methode im <code>BasicResultHandler</code> 
 * aufgerufen, im Fehlerfall die <code>noConnection()</code>-Methode.
 * 
 * Die Klasse dient zur Vereinfachung der Aktionen.
 */
public abstract class BasicTask implements SimpleResponseListener {
	private static final String TAG = "BasicTask";
	
	/**
	 * This is the port type passed to Client.request. Every task shown here returns
	 * Client.TYPE_PORT_REQUEST.
	 */
	protected abstract int getPortType();
	
	private Context context;
	private BasicRequestHandler requestHandler;
	private BasicResultHandler resultHandler;
	protected long profileId;
	
	public BasicTask(Context context, long profileId) {
		this.context = context;
		this.profileId = profileId;
		
		// Negative profile ids are rejected and zero is allowed. The throw happens after the
		// fields are set, but the object is never handed out.
		if(profileId < 0) {
			throw new IllegalArgumentException("illegale profile id " + profileId);
		}
	}
	
	public long getProfileId() {
		return this.profileId;
	}
	
	/**
	 * Setzt den <code>RequestHandler</code>
	 */
	protected void setRequestHandler(BasicRequestHandler handler) {
		this.requestHandler = handler;
	}
	
	/**
	 * Setzt den <code>ResultHandler</code>
	 */
	protected void setResultHandler(BasicResultHandler handler) {
		this.resultHandler = handler;
	}
	
	/**
	 * Führt den Request aus. Das Endergebnis wird in der Methode 
	 * <code>response</code> behandelt.
	 * 
	 * Eine <code>NullPointer</code> Exception wird geworfen, wenn <code>
	 * requestHandler</code> und/oder <code>resultHandler</code> <code>null</code> 
	 * ist.
	 */
	public void exceute() {
		// Subclasses must set both handlers, normally in their constructor, before the request is
		// sent.
		if(this.requestHandler == null) {
			throw new NullPointerException("You have to set a requestHandler before executing this method!");
		}
		if(this.resultHandler == null) {
			throw new NullPointerException("You have to set a resultHandler before executing this method!");
		}
		
		// Client verpackt den String in ein Packet, sendet es los und liefert das Ergebnis
		Client client = new Client(this.context);
		// The task passes itself as listener, so Client reports the outcome through response()
		// below.
		client.request(this.requestHandler.getPathWithQuery(), getPortType(), this, this.profileId);
	}

	@Override
	public void response(SimpleResponse result) {
		// parse() only ever sees successful responses. Every unsuccessful result, whatever its
		// cause, goes to noConnection().
		if(result.wasSuccessful()) {
			// Response wurde geliefert
			this.resultHandler.parse(result.getResponse());
		}
		else {
			this.resultHandler.noConnection();
		}
	}
}
