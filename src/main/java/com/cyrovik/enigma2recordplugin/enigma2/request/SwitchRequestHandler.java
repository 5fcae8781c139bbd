package com.cyrovik.enigma2recordplugin.enigma2.request;

import java.util.HashMap;
import java.util.Map;

public class SwitchRequestHandler extends BasicRequestHandler {

    private static final String KEY_SERVICE_REFERENCE = "sRef";
    private static final String PATH_SWITCH = "web/zap";

    /**
     * Constructor for switch to a service ref
     * @param serviceReference Service reference to switch
     */
    public SwitchRequestHandler(final String serviceReference) {
        // The reference is sent as sRef. A null reference goes out as the text "null".
        final Map<String,String> params = new HashMap<String, String>();
        params.put(KEY_SERVICE_REFERENCE,serviceReference);
        setPath(PATH_SWITCH);
        setParameters(params);
    }

}
