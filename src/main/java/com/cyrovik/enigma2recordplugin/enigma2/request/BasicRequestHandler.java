/*
 * Holds a relative path and an optional parameter map, which subclasses fill in their
 * constructors, and joins them into a path with an encoded query string. getPathWithQuery needs a
 * non-empty path to be set first.
 */
package com.cyrovik.enigma2recordplugin.enigma2.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class BasicRequestHandler {

    private String path;
    private Map<String,String> params;


    public void setPath(String path){
        this.path=path;
    }


    public void setParameters(final Map<String, String> params){
        this.params = params;
    }

    public String getPathWithQuery() {
        if (path == null || path.isEmpty()){
            throw new IllegalArgumentException("path has to not null and not empty");
        }
        String str = path;
        if (params != null){
            boolean isFirst = true;
            Set<String> keys = params.keySet();
            // Entries follow the map's iteration order. Empty keys are dropped and other keys are
            // used as given. Each value passes through String.valueOf, so a null value is sent as
            // the text null.
            for(String key:keys){
                if(key.isEmpty()){
                    continue;
                }
                if(isFirst){
                    isFirst = false;
                    str += "?";
                }else{
                    str += "&";
                }
                str += key+"="+prepareQueryValue(String.valueOf(params.get(key)));
            }
        }
        return str;
    }


    private static String prepareQueryValue (String value){
        try {
            value = URLEncoder.encode(value,"UTF-8");
            // Form encoding writes a space as + and a literal + as %2B, so this swap only rewrites
            // spaces: "a b+c" becomes "a%20b%2Bc".
            value = value.replace("+","%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return value;

    }
}
