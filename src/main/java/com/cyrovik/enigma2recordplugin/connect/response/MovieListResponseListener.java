/*
 * Callback interface through which a MovieListResponse is handed to its receiver.
 */
package com.cyrovik.enigma2recordplugin.connect.response;

public interface MovieListResponseListener {

	public void response(MovieListResponse movieList);

}
