/*
 * Builds a web/timerdelete request that identifies the timer by its service reference plus its
 * begin and end values, with begin and end sent as decimal strings.
 */
package com.cyrovik.enigma2recordplugin.enigma2.request;

import java.util.HashMap;
import java.util.Map;

public class TimerDeleteRequestHandler extends BasicRequestHandler {

    private static final String KEY_BEGIN = "begin";
    private static final String KEY_END = "end";
    private static final String KEY_SERVICE_REFERENCE = "sRef";
    private static final String PATH_TIMER_DELETE = "web/timerdelete";

    /**
     * The order of parameters in the final query follows HashMap iteration, not the order of these
     * puts.
     */
    public TimerDeleteRequestHandler(final String serviceReference, final long begin, final long end) {
        final Map<String,String> params = new HashMap<String, String>();
        params.put(KEY_SERVICE_REFERENCE,serviceReference);
        params.put(KEY_BEGIN,String.valueOf(begin));
        params.put(KEY_END,String.valueOf(end));
        setPath(PATH_TIMER_DELETE);
        setParameters(params);
    }

}
