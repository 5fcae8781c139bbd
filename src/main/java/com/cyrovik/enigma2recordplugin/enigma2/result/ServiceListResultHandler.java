/*
 * Builds the bouquet-and-channel tree from an XML service list and passes it to a
 * ServiceListResponseListener. parse walks the root element's children whose names contain
 * e2bouquet and creates an Enigma2Bouquet for each. It then walks that bouquet's e2servicelist,
 * adding one Enigma2Service per matching child, each stamped with the profile id given at
 * construction. A missing required element throws NullPointerException, so the whole reply becomes
 * a parser failure instead of a partial list.
 */
package com.cyrovik.enigma2recordplugin.enigma2.result;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.Enigma2Bouquet;
import com.cyrovik.enigma2recordplugin.Enigma2Service;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.connect.response.ServiceListResponse;
import com.cyrovik.enigma2recordplugin.connect.response.ServiceListResponseListener;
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

public class ServiceListResultHandler extends BasicResultHandler {

    private static final String TAG = "ServiceListResultHandle";

    private ServiceListResponseListener responseListener;
    /**
     * Passed to every Enigma2Service that parse creates.
     */
    private long profileId;

    public ServiceListResultHandler(final Context context, final ServiceListResponseListener responseListener, final long profileId) {
        super(context);
        this.responseListener = responseListener;
        this.profileId = profileId;
    }

    @Override
    public void parse(String result) {
        ServiceListResponse serviceListResponse;
        try {
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document doc = builder.parse(new InputSource(new StringReader(result)));

            Node bouquet = doc.getFirstChild().getFirstChild();
            final List<Enigma2Bouquet> enigma2bouquetList = new ArrayList<Enigma2Bouquet>();
            while ( bouquet != null ) {
                final String nodeName = bouquet.getNodeName();
                if (nodeName != null && nodeName.contains("e2bouquet")){

                    final List<Enigma2Service> enigma2ServiceList = new ArrayList<Enigma2Service>();
                    // A bouquet must have e2servicename and e2servicelist children. getChild
                    // returns null for either one when it is absent, and the chained call then
                    // throws.
                    final String bouquetName = getChild(bouquet,"e2servicename").getTextContent();
                    // The bouquet is built and added while its service list is still empty; the
                    // inner loop then adds services to that same list object.
                    final Enigma2Bouquet enigma2Bouquet = new Enigma2Bouquet(-1,bouquetName,enigma2ServiceList);
                    enigma2bouquetList.add(enigma2Bouquet);

                    final Node serviceList = getChild(bouquet,"e2servicelist");
                    Node service = serviceList.getFirstChild();
                    while( service != null ) {
                        final String serviceNodeVal = service.getTextContent();
                        // Text nodes fail the name test. Any element whose name contains e2service
                        // qualifies, matched case-sensitively.
                        if (serviceNodeVal != null && service.getNodeName().contains("e2service")){
                            // serviceName holds the e2servicereference text. Both that element and
                            // e2servicename must exist in every matched service, or the entire
                            // parse fails.
                            final String serviceName = getChild(service,"e2servicereference").getTextContent();
                            final String name = getChild(service,"e2servicename").getTextContent();
                            final Enigma2Service enigma2Service = new Enigma2Service(serviceName,name,null,-1,profileId);
                            enigma2ServiceList.add(enigma2Service);
                        }
                        service = service.getNextSibling();
                    }
                }
                bouquet = bouquet.getNextSibling();
            }
            serviceListResponse = new ServiceListResponse(SimpleResponse.TYPE_SUCCESSFUL,null,enigma2bouquetList);
        } catch (final ParserConfigurationException | NullPointerException
                | SAXException | IOException e) {
            Log_.dataThrowable(e, context);
            e.printStackTrace();
            // On failure the listener gets no bouquets at all, even if earlier bouquets had
            // already been read.
            serviceListResponse = new ServiceListResponse(SimpleResponse.TYPE_FAILURE_PARSER,"",null);

        }
        responseListener.response(serviceListResponse);
    }

    @Override
    public void noConnection() {
        responseListener.response(new ServiceListResponse(SimpleResponse.TYPE_NO_CONNECTION,null,null));
    }
}
