/*
 * Shared base for the XML result handlers. It keeps the Context used for logging and declares the
 * two callbacks each concrete handler answers: parse for a received body, and noConnection when
 * none arrived. It also supplies helpers to find direct child elements, read their text, convert
 * numeric text and format times for logs.
 */
package com.cyrovik.enigma2recordplugin.enigma2.result;

import android.content.Context;

import java.util.Calendar;

import org.w3c.dom.Node;

public abstract class BasicResultHandler {



    private static final String TAG = "BasicResultHandler";

    protected Context context;

    public BasicResultHandler(Context context){
        this.context = context;
    }


    public abstract void parse(final String result);

    public abstract void noConnection();

    /**
     * Returns the child's whole text content, nested text included, or an empty string when no
     * child matches.
     */
    protected static String getTextFromChild(final Node parent, final String title){
        final Node childNode = getChild(parent,title);

        if (childNode == null){
            return "";
        }else {
            return childNode.getTextContent();
        }
    }

    /**
     * Checks only direct children and returns the first whose name equals title ignoring case, or
     * null if none does. A null parent or a null or empty title throws NullPointerException, which
     * the subclasses' parse methods catch as a parser failure.
     */
    protected static Node getChild(final Node parent, final String title){
        if (parent == null){
            throw new NullPointerException("GetChild: Parent has to be not null");
        }
        if (title == null || title.isEmpty()){
            throw new NullPointerException("GetChild: Title has to be not null or empty");
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()){
            if(n.getNodeName().equalsIgnoreCase(title)){
                return n;
            }
        }
        return null;
    }


    // Cuts off any fractional part; "none" counts as 0
    protected long getLong(final String text){
        // "12.7" gives 12, "-3.9" gives -3, and null or "" gives 0. Other non-numeric text makes
        // Long.valueOf throw NumberFormatException.
        if (text != null && !text.isEmpty()){
            String value = text;
            if(value.contains(".")){
                value = value.substring(0,value.indexOf("."));
            }
            if(value.toLowerCase().equals("none")){
                return 0;
            }
            return Long.valueOf(value);
        }else{
            return 0;
        }
    }


    protected static String getLogInfo(final long timeSeconds){
        // Converts seconds to milliseconds before formatting.
        return getLogInfoMs(timeSeconds * 1000);
    }

    protected static String getLogInfoMs(final long timeMs){

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        // Uses the default time zone. MONTH is 0-based, hence the +1, and no field is zero-padded,
        // so minute 7 prints as 7. The raw millisecond value follows in parentheses.
        return calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + "." +
                calendar.get(Calendar.YEAR) + " "
                + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)
                + ":" + calendar.get(Calendar.SECOND) + "." + calendar.get(Calendar.MILLISECOND)
                + " (" + timeMs + ")";
    }


}
