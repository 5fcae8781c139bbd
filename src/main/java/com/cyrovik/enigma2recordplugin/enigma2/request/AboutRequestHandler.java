/*
 * Fixes the request path to web/about and sends no query parameters.
 */
package com.cyrovik.enigma2recordplugin.enigma2.request;

public class AboutRequestHandler extends BasicRequestHandler{


    public AboutRequestHandler() {
        setPath("web/about");
    }

}
