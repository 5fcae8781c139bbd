/*
 * Turns the receiver's timer-list XML into Enigma2Timer objects and hands them to a
 * TimerListResponseListener. parse builds a DOM tree, then walks the children of the root element.
 * For each timer element it reads the child fields and resolves the service reference to a local
 * service id through ServiceTable for this profile. The listener gets a success response with the
 * list, or a parser-failure response when one of the caught exceptions occurs. noConnection skips
 * parsing and sends a no-connection response.
 */
package com.cyrovik.enigma2recordplugin.enigma2.result;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.Enigma2Timer;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponse;
import com.cyrovik.enigma2recordplugin.connect.response.TimerListResponse;
import com.cyrovik.enigma2recordplugin.connect.response.TimerListResponseListener;
import com.cyrovik.enigma2recordplugin.db.ServiceTable;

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

public class TimerListResultHandler extends BasicResultHandler {
	private static final String TAG = "TimerListResultHandler";
	
	private TimerListResponseListener responseListener;
	/**
	 * Scopes the service-reference lookup in ServiceTable, so the same reference can map to
	 * different ids under different profiles.
	 */
	private long profileId;

	public TimerListResultHandler(TimerListResponseListener responseListener, Context context, long profileId) {
		super(context);
		
		this.responseListener = responseListener;
		this.profileId = profileId;
	}

	@Override
	public void parse(String xml) {
		TimerListResponse r;
		// A new ServiceTable is opened on each parse, using the context kept by
		// BasicResultHandler.
		ServiceTable db = new ServiceTable(context);
		
		try {
            InputSource is = new InputSource(new StringReader(xml));
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		    Document document = documentBuilder.parse(is);
		    // Starts at the first child of the root element and moves along siblings. A root with
		    // no children leaves node null, so the loop is skipped and an empty list is reported
		    // as success.
		    Node node = document.getFirstChild().getFirstChild();

		    List<Enigma2Timer> list = new ArrayList<Enigma2Timer>();
		    
		    while(node != null) {
		    	String nodeName = node.getNodeName();
		    	if(nodeName != null) {
		    		// Whitespace text nodes ("#text") and other elements fail this substring test
		    		// and are passed over without error.
		    		if(nodeName.contains("e2timer")) {
		    			// Hier werden die Daten geholt und in das Objekt gepackt
		    			long serviceId = db.getServiceIdFromServiceReference(getTextFromChild(node, "e2servicereference"), this.profileId);
		    			String name = getTextFromChild(node, "e2name");
		    			String description = getTextFromChild(node, "e2description");
		    			long eit = getLong(getTextFromChild(node, "e2eit"));
		    			// Boolean.valueOf yields true only for "true" in any letter case; "1",
		    			// "yes" or null all give false.
		    			boolean disabled = Boolean.valueOf(getTextFromChild(node, "e2disabled"));
		    			long begin = getLong(getTextFromChild(node, "e2timebegin"));
		    			long end = getLong(getTextFromChild(node, "e2timeend"));
		    			boolean justplay = Boolean.valueOf(getTextFromChild(node, "e2justplay"));
		    			int afterevent = Integer.valueOf(getTextFromChild(node, "e2afterevent"));
		    			String dirname = getTextFromChild(node, "e2location");
		    			String repeatedText = getTextFromChild(node, "e2repeated");
		    			
		    			int repeated = 0;
		    			
		    			// A plain integer such as "0" or "7" is taken as is. If the parse fails,
		    			// the fallback below makes "true" or "TRUE" become 1 and anything else
		    			// stay 0.
		    			try {
		    				repeated = Integer.valueOf(repeatedText);
		    			}
		    			catch (NumberFormatException nfe) {
		    				Log_.dataThrowable(nfe, context);
		    				// möglicherweise ist die Zahl zu groß (z.B. 4294967295) oder kein Integer
		    				// Versuchen wir mal True/False zu bekommen
		    				Boolean isValue = Boolean.valueOf(repeatedText);
		    				if(isValue) {
		    					repeated = 1;
		    				}
		    				// else repeated = 0 (default)
		    			}
		    			
		    			Enigma2Timer timer = new Enigma2Timer(
		    				begin, end, name, description, disabled, justplay, eit, 
		    				repeated, afterevent, dirname, serviceId
		    				);
		    			
		    			list.add(timer);
		    		}
		    	}
		    	node = node.getNextSibling();
		    }
		    
			// On success the message is null. The failure branches below pass "" and a null list,
			// so listeners must check the type before reading the list.
			r = new TimerListResponse(SimpleResponse.TYPE_SUCCESSFUL, null, list);
		} catch (ParserConfigurationException e) {
			Log_.dataThrowable(e, context);
			e.printStackTrace();
			r = new TimerListResponse(
				SimpleResponse.TYPE_FAILURE_PARSER, 
				"", 
				null);
		} catch (NullPointerException e) {
			Log_.dataThrowable(e, context);
			e.printStackTrace();
			r = new TimerListResponse(
				SimpleResponse.TYPE_FAILURE_PARSER, 
				"", 
				null);
		} catch (SAXException e) {
			Log_.dataThrowable(e, context);
			e.printStackTrace();
			r = new TimerListResponse(
				SimpleResponse.TYPE_FAILURE_PARSER, 
				"", 
				null);
		} catch (IOException e) {
			Log_.dataThrowable(e, context);
			e.printStackTrace();
			r = new TimerListResponse(
				SimpleResponse.TYPE_FAILURE_PARSER, 
				"", 
				null);
		}
		
		// This is the one place parse calls the listener. Each handled outcome, success or caught
		// failure, reaches it exactly once.
		this.responseListener.response(r);
	}

	@Override
	public void noConnection() {
		this.responseListener.response(new TimerListResponse(
			SimpleResponse.TYPE_NO_CONNECTION, 
			null, 
			null));
	}
}
