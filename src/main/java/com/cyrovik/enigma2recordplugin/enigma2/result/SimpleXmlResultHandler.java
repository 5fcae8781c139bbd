/*
 * Interprets a status reply that carries e2state and an optional e2statetext under its root
 * element, mapping it to a SimpleResponse for a SimpleResponseListener. A true state gives a
 * success and any other state a box failure, both carrying the status text. Malformed XML or a
 * missing e2state gives a parser failure, and noConnection gives a no-connection response.
 */
package com.cyrovik.enigma2recordplugin.enigma2.result;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponse;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponseListener;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SimpleXmlResultHandler extends BasicResultHandler{

    private static final String TAG = "SimpleXmlResultHandler";
    private SimpleResponseListener responseListener;


    public SimpleXmlResultHandler(final Context context, final SimpleResponseListener responseListener) {
        super(context);
        this.responseListener = responseListener;
    }


    @Override
    public void parse(final String result) {
        SimpleResponse simpleResponse;
        try {
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document doc = builder.parse(new InputSource(new StringReader(result)));

            final Node node = doc.getFirstChild();
            // e2state is required. Without it, getChild returns null and getTextContent throws
            // NullPointerException, which the catch below reports as a parser failure.
            final String e2state = getChild(node, "e2state").getTextContent();
            // Boolean.valueOf is true only for "true" in any letter case. "1", "yes" and text
            // padded with whitespace such as " true" all count as false.
            final boolean state = Boolean.valueOf(e2state);
            // The status text is optional and becomes an empty string when absent.
            final String e2statetext = getTextFromChild(node, "e2statetext");
            if (state){
                simpleResponse = new SimpleResponse(SimpleResponse.TYPE_SUCCESSFUL,e2statetext);
            }else {
                simpleResponse = new SimpleResponse(SimpleResponse.TYPE_FAILURE_BOX,e2statetext);
            }

        } catch (final ParserConfigurationException | NullPointerException
                | SAXException | IOException e) {
            Log_.dataThrowable(e, context);
            e.printStackTrace();
            simpleResponse = new SimpleResponse(SimpleResponse.TYPE_FAILURE_PARSER,"");

        }
        responseListener.response(simpleResponse);
    }

    @Override
    public void noConnection() {
        responseListener.response(new SimpleResponse(SimpleResponse.TYPE_NO_CONNECTION,null));
    }



}
