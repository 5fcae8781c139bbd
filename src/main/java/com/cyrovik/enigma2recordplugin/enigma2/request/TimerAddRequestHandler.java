/*
 * Builds a web/timeradd request from a service reference, begin and end values, a name, a
 * description, an optional directory and an after-event code. BasicRequestHandler then turns these
 * into an encoded query string.
 */
package com.cyrovik.enigma2recordplugin.enigma2.request;

import java.util.HashMap;
import java.util.Map;

public class TimerAddRequestHandler extends BasicRequestHandler {

    private static final String KEY_AFTEREVENT = "afterevent";
    private static final String KEY_BEGIN = "begin";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_DIRNAME = "dirname";
    private static final String KEY_DISABLED = "disabled";
    private static final String KEY_EIT = "eit";
    private static final String KEY_END = "end";
    private static final String KEY_JUSTPLAY = "justplay";
    private static final String KEY_NAME = "name";
    private static final String KEY_REPEATED = "repeated";
    private static final String KEY_SERVICE_REFERENCE = "sRef";
    private static final String KEY_TAGS = "tags";
    private static final String PATH_TIMER_ADD = "web/timeradd";

    /**
     * begin, end and afterevent are written as decimal strings. serviceReference, name and
     * description are stored as given, so a null one reaches the query as the text null.
     */
    public TimerAddRequestHandler(final String serviceReference, final long begin, final long end, final String name, final String description, final String dirName, final int afterevent) {
        final Map<String,String> params = new HashMap<String, String>();
        params.put(KEY_SERVICE_REFERENCE,serviceReference);
        params.put(KEY_BEGIN,String.valueOf(begin));
        params.put(KEY_END,String.valueOf(end));
        params.put(KEY_NAME,name);
        params.put(KEY_DESCRIPTION,description);
        // The repeated, eit, disabled, tags and justplay keys are always sent with the fixed value
        // 0, and this constructor offers no way to change them.
        params.put(KEY_REPEATED,"0");
        params.put(KEY_EIT,"0");
        params.put(KEY_DISABLED,"0");
        params.put(KEY_TAGS,"0");
        params.put(KEY_JUSTPLAY,"0");
        params.put(KEY_AFTEREVENT, String.valueOf(afterevent));
        // dirname is left out of the query entirely when it is null or empty, rather than being
        // sent blank.
        if (dirName != null && !dirName.isEmpty()){
            params.put(KEY_DIRNAME,dirName);
        }

        setPath(PATH_TIMER_ADD);
        setParameters(params);
    }



}
