/*
 * Fixes the request path to web/movielist and sends no query parameters.
 */
package com.cyrovik.enigma2recordplugin.enigma2.request;

public class MovieListRequestHandler extends BasicRequestHandler{


    public MovieListRequestHandler() {
        setPath("web/movielist");
    }

}
