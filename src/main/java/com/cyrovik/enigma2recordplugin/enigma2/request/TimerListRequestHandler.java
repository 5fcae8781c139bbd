/*
 * Fixes the request path to web/timerlist and sends no query parameters.
 */
package com.cyrovik.enigma2recordplugin.enigma2.request;

public class TimerListRequestHandler extends BasicRequestHandler {

    public TimerListRequestHandler() {
        setPath("web/timerlist");
    }

}
