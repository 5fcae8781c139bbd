/*
 * Parses the XML reply to a location-list request into a list of strings and hands it to a
 * ListResponseListener. parse walks the root element's direct children and keeps, in document
 * order, the text of each one whose name contains e2location. A caught XML error or
 * NullPointerException produces a parser-failure response, and noConnection sends a no-connection
 * response.
 */
package com.cyrovik.enigma2recordplugin.enigma2.result;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.connect.response.ListResponse;
import com.cyrovik.enigma2recordplugin.connect.response.ListResponseListener;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponse;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LocationListResultHandler extends BasicResultHandler {

    private ListResponseListener responseListener;

    public LocationListResultHandler(final Context context, final ListResponseListener responseListener) {
        super(context);
        this.responseListener = responseListener;
    }

    @Override
    public void parse(final String result) {
        ListResponse listResponse;
        try {
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document doc = builder.parse(new InputSource(new StringReader(result)));

            // The document's first child is taken as the root. A root with no children leaves
            // location null, so the loop is skipped and the result is a successful empty list.
            Node location = doc.getFirstChild().getFirstChild();
            final List<String> locationList = new ArrayList<String>();
            while (location != null) {
                final String nodeName = location.getNodeName();
                // The test is a case-sensitive substring match, so whitespace text nodes are
                // skipped while any element whose name contains e2location is kept.
                if (nodeName != null && nodeName.contains("e2location")){
                    locationList.add(location.getTextContent());
                }
                location = location.getNextSibling();
            }
            listResponse = new ListResponse(SimpleResponse.TYPE_SUCCESSFUL, null, locationList);

        } catch (final ParserConfigurationException | NullPointerException
                | SAXException | IOException e) {
            e.printStackTrace();
            Log_.dataThrowable(e, context);
            // The failure response carries an empty message and a null list, so a listener has to
            // check the type before reading the list.
            listResponse = new ListResponse(SimpleResponse.TYPE_FAILURE_PARSER, "", null);

        }
        responseListener.response(listResponse);
    }

    @Override
    public void noConnection() {
        responseListener.response(new ListResponse(SimpleResponse.TYPE_NO_CONNECTION,null,null));
    }
}
