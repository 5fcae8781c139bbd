/*
 * Plays an Enigma2 receiver over loopback HTTP and a UDP wake-on-LAN port. Its fixed state comes
 * from addService and addLocation, and its timers and current service change through HTTP
 * requests. Tests read that state back through the getters.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an Enigma2 receiver's web interface; the device is not rebuilt. An HTTP server on
 * 127.0.0.1 that keeps its timers in memory and answers web/about, web/getallservices,
 * web/getlocations, web/timerlist, web/timeradd, web/timerdelete and web/zap with the XML a box
 * sends. It also listens for wake-on-LAN packets on a UDP port of 127.0.0.1. stop() plays a box
 * that is switched off; start() switches it on again on the same ports.
 */
public class Enigma2Box implements HttpHandler {

    public static final String MAC = "00:09:34:12:ab:cd";

    /** bouquet name to its services, each service reference to its name */
    private final Map<String, Map<String, String>> bouquets = new LinkedHashMap<String, Map<String, String>>();
    private final List<String> locations = new ArrayList<String>();
    /** each timer as the parameters of the web/timeradd request that made it */
    private final List<Map<String, String>> timers = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile int wakeUpPackets;
    private volatile String currentService;
    private int port;
    private int wakeOnLanPort;
    private HttpServer server;
    private DatagramSocket wakeOnLanSocket;

    public void addService(String bouquet, String serviceReference, String name) {
        if (!bouquets.containsKey(bouquet)) {
            bouquets.put(bouquet, new LinkedHashMap<String, String>());
        }
        bouquets.get(bouquet).put(serviceReference, name);
    }

    public void addLocation(String location) {
        locations.add(location);
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        port = server.getAddress().getPort();
        wakeOnLanSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), wakeOnLanPort));
        wakeOnLanPort = wakeOnLanSocket.getLocalPort();
        final DatagramSocket socket = wakeOnLanSocket;
        Thread listener = new Thread("wake-on-LAN") {
            @Override
            public void run() {
                byte[] buffer = new byte[256];
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        if (isMagicPacket(packet)) {
                            wakeUpPackets++;
                        }
                    }
                } catch (IOException closed) {
                    // stop() closed the socket
                }
            }
        };
        listener.setDaemon(true);
        listener.start();
    }

    public synchronized void stop() {
        // Closing both sockets plays a switched-off box, and it also ends the listener thread;
        // start() reopens on the same ports because it reuses port and wakeOnLanPort.
        server.stop(0);
        wakeOnLanSocket.close();
    }

    public int getPort() {
        return port;
    }

    public int getWakeOnLanPort() {
        return wakeOnLanPort;
    }

    public int getWakeUpPackets() {
        return wakeUpPackets;
    }

    public String getCurrentService() {
        return currentService;
    }

    public List<Map<String, String>> getTimers() {
        synchronized (timers) {
            return new ArrayList<Map<String, String>>(timers);
        }
    }

    /** Each request as path and query, in the order they came. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** Six bytes 0xff, then this box's MAC sixteen times. */
    private static boolean isMagicPacket(DatagramPacket packet) {
        byte[] data = packet.getData();
        // Only an exact 102-byte packet for this box's MAC counts, so a magic packet with a
        // password suffix is not counted.
        if (packet.getLength() != 102) {
            return false;
        }
        String[] mac = MAC.split(":");
        for (int i = 0; i < 102; i++) {
            int expected = i < 6 ? 0xff : Integer.parseInt(mac[(i - 6) % 6], 16);
            if ((data[i] & 0xff) != expected) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, String> params = parseQuery(query);
        String body;
        if (path.equals("/web/about")) {
            body = about();
        } else if (path.equals("/web/getallservices")) {
            body = services();
        } else if (path.equals("/web/getlocations")) {
            StringBuilder xml = new StringBuilder("<e2locations>");
            for (String location : locations) {
                xml.append("<e2location>").append(escape(location)).append("</e2location>");
            }
            body = xml.append("</e2locations>").toString();
        } else if (path.equals("/web/timerlist")) {
            body = timerList();
        } else if (path.equals("/web/timeradd")) {
            body = timerAdd(params);
        } else if (path.equals("/web/timerdelete")) {
            body = timerDelete(params);
        } else if (path.equals("/web/zap")) {
            body = zap(params.get("sRef"));
        } else {
            // Only the seven paths above are answered; any other path, including ones a real box
            // serves, gets a 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * A fixed answer that never changes: the versions, model, disk and tuners are constants, and
     * the MAC is the MAC constant.
     */
    private String about() {
        return "<e2abouts><e2about>"
                + "<e2enigmaversion>2024-01-01</e2enigmaversion><e2imageversion>7.3</e2imageversion>"
                + "<e2webifversion>1.8</e2webifversion><e2fpversion>2</e2fpversion><e2model>Stand-in box</e2model>"
                + "<e2lanmac>" + MAC + "</e2lanmac><e2landhcp>True</e2landhcp><e2lanip>127.0.0.1</e2lanip>"
                + "<e2lanmask>255.0.0.0</e2lanmask><e2langw>127.0.0.1</e2langw>"
                + "<e2hddinfo><model>Stand-in disk</model><capacity>1000 GB</capacity><free>800 GB</free></e2hddinfo>"
                + "<e2tunerinfo><e2nim><name>Tuner A</name><type>DVB-S2</type></e2nim>"
                + "<e2nim><name>Tuner B</name><type>DVB-C</type></e2nim></e2tunerinfo>"
                + "</e2about></e2abouts>";
    }

    private String services() {
        StringBuilder xml = new StringBuilder("<e2servicelistrecursive>");
        for (Map.Entry<String, Map<String, String>> bouquet : bouquets.entrySet()) {
            xml.append("<e2bouquet><e2servicereference>1:7:1:0:0:0:0:0:0:0:").append(escape(bouquet.getKey()))
                    .append("</e2servicereference><e2servicename>").append(escape(bouquet.getKey()))
                    .append("</e2servicename><e2servicelist>");
            for (Map.Entry<String, String> service : bouquet.getValue().entrySet()) {
                xml.append("<e2service><e2servicereference>").append(escape(service.getKey()))
                        .append("</e2servicereference><e2servicename>").append(escape(service.getValue()))
                        .append("</e2servicename></e2service>");
            }
            xml.append("</e2servicelist></e2bouquet>");
        }
        return xml.append("</e2servicelistrecursive>").toString();
    }

    private String timerList() {
        StringBuilder xml = new StringBuilder("<e2timerlist>");
        for (Map<String, String> timer : getTimers()) {
            String dirname = timer.get("dirname");
            // Each timer is listed with e2disabled 0 and echoes the raw parameters it was added
            // with; a missing dirname shows as None.
            xml.append("<e2timer><e2servicereference>").append(escape(timer.get("sRef")))
                    .append("</e2servicereference><e2name>").append(escape(timer.get("name")))
                    .append("</e2name><e2description>").append(escape(timer.get("description")))
                    .append("</e2description><e2eit>").append(timer.get("eit"))
                    .append("</e2eit><e2timebegin>").append(timer.get("begin"))
                    .append("</e2timebegin><e2timeend>").append(timer.get("end"))
                    .append("</e2timeend><e2disabled>0</e2disabled><e2justplay>").append(timer.get("justplay"))
                    .append("</e2justplay><e2afterevent>").append(timer.get("afterevent"))
                    .append("</e2afterevent><e2location>").append(escape(dirname == null ? "None" : dirname))
                    .append("</e2location><e2repeated>").append(timer.get("repeated"))
                    .append("</e2repeated></e2timer>");
        }
        return xml.append("</e2timerlist>").toString();
    }

    private String timerAdd(Map<String, String> params) {
        if (!knowsService(params.get("sRef"))) {
            return result(false, "service reference not found");
        }
        synchronized (timers) {
            for (Map<String, String> timer : timers) {
                // The stub's only conflict rule is an overlap on the same service, whatever tuners
                // the box reports; for example, timers on one service from 100 to 200 and from 150
                // to 250 conflict.
                if (timer.get("sRef").equals(params.get("sRef")) && Long.parseLong(timer.get("begin")) < Long.parseLong(params.get("end"))
                        && Long.parseLong(timer.get("end")) > Long.parseLong(params.get("begin"))) {
                    return result(false, "Conflicting Timer(s) detected! " + timer.get("name"));
                }
            }
            timers.add(params);
        }
        return result(true, "Timer '" + params.get("name") + "' added");
    }

    private String timerDelete(Map<String, String> params) {
        synchronized (timers) {
            for (Map<String, String> timer : timers) {
                // A timer is deleted only when sRef, begin and end all match as strings; only the
                // first such timer goes.
                if (timer.get("sRef").equals(params.get("sRef")) && timer.get("begin").equals(params.get("begin"))
                        && timer.get("end").equals(params.get("end"))) {
                    timers.remove(timer);
                    return result(true, "The timer '" + timer.get("name") + "' has been deleted successfully");
                }
            }
        }
        return result(false, "No matching Timer found");
    }

    private String zap(String serviceReference) {
        if (!knowsService(serviceReference)) {
            return result(false, "Service not found");
        }
        currentService = serviceReference;
        return result(true, "Active service is now '" + serviceReference + "'");
    }

    private boolean knowsService(String serviceReference) {
        for (Map<String, String> services : bouquets.values()) {
            if (services.containsKey(serviceReference)) {
                return true;
            }
        }
        return false;
    }

    private static String result(boolean state, String text) {
        return "<e2simplexmlresult><e2state>" + (state ? "True" : "False") + "</e2state><e2statetext>"
                + escape(text) + "</e2statetext></e2simplexmlresult>";
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
