/*
 * Fixes the request path to web/getlocations and sends no query parameters.
 */
package com.cyrovik.enigma2recordplugin.enigma2.request;

public class LocationListRequest extends BasicRequestHandler {

    public LocationListRequest() {
        setPath("web/getlocations");
    }

}
