/*
 * Requests the recording list from the receiver for one profile. BasicTask.exceute sends the
 * MovieListRequestHandler path, and a successful reply is parsed by MovieListResultHandler, which
 * reports to the listener given here. Both handlers are set in the constructor as exceute
 * requires.
 */
package com.cyrovik.enigma2recordplugin.enigma2.task;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.connect.Client;
import com.cyrovik.enigma2recordplugin.connect.response.MovieListResponseListener;
import com.cyrovik.enigma2recordplugin.enigma2.request.MovieListRequestHandler;
import com.cyrovik.enigma2recordplugin.enigma2.result.MovieListResultHandler;

/**
 * Führt den Befehl aus, welcher die Liste mit den Aufnahmen vom Satteliten-Receiver
 * zurück liefert
 */
public class MovieListTask extends BasicTask {
	private MovieListResponseListener responseListener;
	
	public MovieListTask(Context context, MovieListResponseListener responseListener, long profileId) {
		super(context, profileId);

		this.responseListener = responseListener;
		
		this.setRequestHandler(new MovieListRequestHandler());
		// Receives the constructor parameter directly, which is the same object stored in the
		// field above.
		this.setResultHandler(new MovieListResultHandler(context, responseListener));
	}

	@Override
	protected int getPortType() {
		return Client.TYPE_PORT_REQUEST;
	}
}
