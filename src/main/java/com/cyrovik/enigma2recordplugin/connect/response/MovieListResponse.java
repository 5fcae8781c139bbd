/*
 * Carries a list of Enigma2Movie objects with the outcome type and raw response text; the list is
 * stored as given, not copied.
 */
package com.cyrovik.enigma2recordplugin.connect.response;

import com.cyrovik.enigma2recordplugin.Enigma2Movie;

import java.util.List;

public class MovieListResponse extends SimpleResponse {

	private List<Enigma2Movie> movies;

	public MovieListResponse(int type, String response, List<Enigma2Movie> list) {
		super(type, response);
		this.movies = list;
	}

	public List<Enigma2Movie> getMovies() {
		return movies;
	}
}
