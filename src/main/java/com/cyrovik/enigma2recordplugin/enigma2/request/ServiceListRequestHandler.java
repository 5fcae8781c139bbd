/*
 * Fixes the request path to web/getallservices and sends no query parameters.
 */
package com.cyrovik.enigma2recordplugin.enigma2.request;

public class ServiceListRequestHandler extends BasicRequestHandler {

    public ServiceListRequestHandler() {
        setPath("web/getallservices");
    }

}
