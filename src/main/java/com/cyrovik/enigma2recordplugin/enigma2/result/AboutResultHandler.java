/*
 * Turns the XML body of a web/about reply into an Enigma2Device and reports it to an
 * AboutResponseListener. parse reads the root element's e2about child and collects its text
 * fields, the tuner entries under e2tunerinfo and the disk fields under e2hddinfo. It wraps the
 * device in a successful AboutResponse. A caught parse error or NullPointerException yields a
 * parser-failure response instead, and noConnection reports a no-connection response.
 */
package com.cyrovik.enigma2recordplugin.enigma2.result;

import android.content.Context;

import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.connect.response.AboutResponse;
import com.cyrovik.enigma2recordplugin.connect.response.AboutResponseListener;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponse;
import com.cyrovik.enigma2recordplugin.profile.Enigma2Device;
import com.cyrovik.enigma2recordplugin.profile.Tuner;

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

public class AboutResultHandler extends BasicResultHandler {


    /**
     * Receives the response built by parse or by noConnection.
     */
    private AboutResponseListener responseListener;


    public AboutResultHandler(final Context context, final AboutResponseListener responseListener) {
        super(context);
        this.responseListener = responseListener;
    }




    @Override
    public void parse(final String result) {

        AboutResponse aboutResponse;
        try {
            // A fresh builder is created on each call, so the handler keeps no parser state
            // between replies.
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document doc = builder.parse(new InputSource(new StringReader(result)));



            // The document's first child is taken as the root element, and getChild searches only
            // its direct children, ignoring case. If e2about is missing, getChild returns null.
            // The first getTextFromChild call then throws NullPointerException, which the catch
            // turns into a parser failure.
            final Node node = doc.getFirstChild();
            final Node e2about = getChild(node, "e2about");
            // Any field missing below e2about becomes an empty string rather than an error.
            final String enigmaVersion = getTextFromChild(e2about,"e2enigmaversion");
            final String e2webifVersion = getTextFromChild(e2about,"e2webifversion");
            final String e2fpVersion = getTextFromChild(e2about,"e2fpversion");
            final String e2imageVersion = getTextFromChild(e2about,"e2imageversion");
            final String e2model = getTextFromChild(e2about,"e2model");
            final String e2lanmac = getTextFromChild(e2about,"e2lanmac");
            final String e2landhcp = getTextFromChild(e2about,"e2landhcp");
            final String e2lanip = getTextFromChild(e2about,"e2lanip");
            final String e2lanmask = getTextFromChild(e2about,"e2lanmask");
            final String e2langw = getTextFromChild(e2about,"e2langw");

            final String e2servicename = getTextFromChild(e2about,"e2servicename");
            final String e2serviceprovider = getTextFromChild(e2about,"e2serviceprovider");
            final String e2videowidth = getTextFromChild(e2about,"e2videowidth");
            final String e2videoheight = getTextFromChild(e2about,"e2videoheight");
            final String e2servicevideosize = getTextFromChild(e2about,"e2servicevideosize");
            final String e2apid = getTextFromChild(e2about,"e2apid");
            final String e2vpid = getTextFromChild(e2about,"e2vpid");
            final String e2pcrpid = getTextFromChild(e2about,"e2pcrpid");
            final String e2pmtpid = getTextFromChild(e2about,"e2pmtpid");
            final String e2txtpid = getTextFromChild(e2about,"e2txtpid");
            final String e2tsid = getTextFromChild(e2about,"e2tsid");
            final String e2onid = getTextFromChild(e2about,"e2onid");

            final String e2sid = getTextFromChild(e2about,"e2sid");

            // A missing e2tunerinfo leaves the tuner list empty, and the device is still built.
            final Node e2tunerinfo = getChild(e2about,"e2tunerinfo");
            final List<Tuner> tuners = new ArrayList<Tuner>();
            if (e2tunerinfo != null){
                final String e2nimPattern = "e2nim";
                for (Node n = e2tunerinfo.getFirstChild(); n != null; n = n.getNextSibling()){
                    // Names are matched by a case-insensitive substring test, so any element whose
                    // name contains e2nim counts, while whitespace text nodes named #text are
                    // skipped. Each match yields one Tuner from its name and type children, which
                    // are blank if absent.
                    if(n.getNodeName() != null && n.getNodeName().toLowerCase().contains(e2nimPattern)){
                        final String name = getTextFromChild(n,"name");
                        final String type = getTextFromChild(n,"type");
                        tuners.add(new Tuner(name,type));
                    }
                }
            }

            final Node e2hddinfo = getChild(e2about,"e2hddinfo");
            final String hddModel;
            final String hddCapacity;
            final String hddFree;
            // Without e2hddinfo, the three disk values are empty strings, so the device can still
            // be built.
            if (e2hddinfo != null){
                hddModel = getTextFromChild(e2hddinfo,"model");
                hddCapacity = getTextFromChild(e2hddinfo,"capacity");
                hddFree = getTextFromChild(e2hddinfo,"free");
            }else{
                hddModel = "";
                hddCapacity = "";
                hddFree = "";
            }

            // Arguments are positional, and hddFree is passed before hddCapacity here, so any
            // reordering must follow the Enigma2Device constructor's parameter order.
            Enigma2Device enigma2Device = new Enigma2Device(enigmaVersion,e2imageVersion,e2webifVersion,e2fpVersion,e2model,e2lanmac,e2landhcp,e2lanip,e2lanmask,e2langw,e2servicename,e2serviceprovider,e2videowidth,e2videoheight,e2servicevideosize,e2apid,e2vpid,e2pcrpid,e2pmtpid,e2txtpid,e2tsid,e2onid,e2sid,hddModel,hddFree,hddCapacity,tuners);
            aboutResponse = new AboutResponse(SimpleResponse.TYPE_SUCCESSFUL,null,enigma2Device);



        } catch (final ParserConfigurationException | NullPointerException
                | SAXException | IOException e) {
            // The failure response has type TYPE_FAILURE_PARSER, an empty message and no device.
            // By contrast, noConnection uses a null message.
            Log_.dataThrowable(e, context);
            e.printStackTrace();
            aboutResponse = new AboutResponse(SimpleResponse.TYPE_FAILURE_PARSER,"",null);
        }
        // Placed after the try so that the listener gets whichever response was built, success or
        // caught failure.
        responseListener.response(aboutResponse);

    }

    @Override
    public void noConnection() {
        responseListener.response(new AboutResponse(SimpleResponse.TYPE_NO_CONNECTION,null,null));
    }



}
