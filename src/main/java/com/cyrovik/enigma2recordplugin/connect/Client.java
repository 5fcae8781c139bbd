/*
 * Sends HTTP or HTTPS requests and UDP packets to a receiver described by a stored Profile,
 * looking the profile up by id on each call. request and broadcast each run in an AsyncTask: the
 * network work happens in the background, and request passes its SimpleResponse to the listener on
 * the main thread. Both refuse to send when the profile is limited to Wi-Fi and Wi-Fi is down.
 * Each constructor call also replaces the process-wide default TLS socket factory and hostname
 * verifier with ones built on MemorizingTrustManager. This affects every HttpsURLConnection opened
 * afterwards, not only those opened by this class.
 */
package com.cyrovik.enigma2recordplugin.connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;

import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.Var;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponse;
import com.cyrovik.enigma2recordplugin.connect.response.SimpleResponseListener;
import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;

import de.duenndns.ssl.MemorizingTrustManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class Client {
    private static final String TAG = "Client";

    /**
     * buildUrl turns 0 into the profile's request port and 2 into its stream port. Any other value
     * makes buildUrl throw IllegalArgumentException.
     */
    public static final int TYPE_PORT_REQUEST = 0;
    public static final int TYPE_PORT_STREAM = 2;

    private Context context;
    private ProfileManager profileManager;

    public Client(Context context) {
        this.context = context;
        profileManager = new ProfileManager(context);

        // These defaults are static, so every new Client installs them again. If setup fails, the
        // error is only logged and the earlier defaults stay in place.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            MemorizingTrustManager tm = new MemorizingTrustManager(context);
            sslContext.init(null, new X509TrustManager[] {tm}, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(tm.wrapHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()));
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            Log_.dataThrowable(e, context);
        }
    }

    /**
     * pathWithQuery is appended after "host:port/" as it is, so the caller must encode it. The
     * listener may be null. Any IOException becomes TYPE_NO_CONNECTION with a null body. This
     * includes the Wi-Fi check, timeouts, and error statuses other than 500, for which
     * getInputStream throws.
     */
    public void request(final String pathWithQuery, final int portType, final SimpleResponseListener responseListener, final long profileId) {

        new AsyncTask<Object, Object, SimpleResponse>() {
            @Override
            protected SimpleResponse doInBackground(Object... params) {
                final Profile profile = profileManager.getProfile(profileId);
                try {
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Throwing here sends the Wi-Fi refusal down the same catch path as a real
                    // network failure.
                    if (!info.isConnected() && profile.isOnlyWifi()) {
                        throw new IOException("ONLY WIFI!");
                    }
                    URL url = buildUrl(pathWithQuery, portType, profile);

                    URLConnection conn = createConnection(url, profile);
                    Log_.data(TAG, "create connection ("+profileId+") to "+url, context);

                    InputStream inputStream = null;
                    // on server error the body is read from the error stream
                    if (((HttpURLConnection) conn).getResponseCode() == 500) {
                        inputStream = ((HttpURLConnection)conn).getErrorStream();
                    } else {
                        inputStream = conn.getInputStream();
                    }

                    // A newline is appended after every line, so a body "a\r\nb" becomes "a\nb\n",
                    // with a final newline even if the body had none.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String output = "";
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        output += line + "\n";
                    }
                    // The time is stored only after the whole body has been read, so a failed
                    // request does not update it.
                    PluginService.setPreferenceNow(context, Var.STRING_LAST_RECEIVER_COMMUNICATION, profileId);
                    Log_.data(TAG, "Response for url " + url + "\n" + output, context);
                    return new SimpleResponse(SimpleResponse.TYPE_SUCCESSFUL, output);
                } catch (IOException e) {
                    Log_.dataThrowable("Error response ", e, context);
                    return new SimpleResponse(SimpleResponse.TYPE_NO_CONNECTION, null);
                }
            }

            @Override
            protected void onPostExecute(SimpleResponse simpleResponse) {
                if (responseListener != null) {
                    responseListener.response(simpleResponse);
                }
            }
        }.execute();
    }

    /**
     * Sends data as one UDP datagram to the profile's broadcast address and port. Nothing is
     * reported back: failures are only logged.
     */
    public void broadcast(final long profileId, final byte[] data) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                final Profile profile = profileManager.getProfile(profileId);
                try {
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (!info.isConnected() && profile.isOnlyWifi()) {
                        throw new IOException("ONLY WIFI!");
                    }

                    // getByName accepts either a literal address or a host name, so the stored
                    // text may be resolved by a lookup.
                    InetAddress address = InetAddress.getByName(profile.getBroadcastIp());
                    DatagramPacket packet = new DatagramPacket(data, data.length, address,
                            Integer.valueOf(profile.getBroadcastPort()));
                    DatagramSocket socket = new DatagramSocket();
                    socket.send(packet);
                    socket.close();
                    Log_.data(TAG, "WOL SENT:" + bytesToString(data), context);
                } catch (IOException e) {
                    Log_.dataThrowable("Error broadcast ",e, context);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Writes each byte as two lowercase hex digits followed by a space, e.g. {0xFF, 0x01} gives
     * "ff 01 ". A negative byte such as -1 still formats as "ff".
     */
    private static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Opens the connection without connecting yet. Both branches set the same timeouts and the
     * POST method, and no request body is written. With auth, user "a" and password "b" give
     * "a:b", which becomes the header "Basic YTpi". NO_WRAP keeps a line break out of the header
     * value.
     */
    private URLConnection createConnection(URL url, Profile profile) throws IOException {
        HttpURLConnection conn;

        // The cast matches because buildUrl chose the https scheme from the same isUseHttps flag.
        if (profile.isUseHttps()) {
            conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(profile.getReadTimeout());
            conn.setConnectTimeout(profile.getConnectTimeout());
            conn.setRequestMethod("POST");
        } else {
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(profile.getReadTimeout());
            conn.setConnectTimeout(profile.getConnectTimeout());
            conn.setRequestMethod("POST");
        }

        if (profile.isUseAuth()) {
            byte[] encodedBytes = Base64.encode((profile.getUserName() + ":" + profile.getPassword()).getBytes("UTF-8"), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + new String(encodedBytes));
        }

        conn.setRequestProperty("User-Agent", profile.getUserAgent());
        return conn;
    }

    private URL buildUrl(String pathWithQuery, int portType, Profile profile) throws MalformedURLException {
        String connectionType;
        if (profile.isUseHttps()) {
            connectionType = "https://";
        } else {
            connectionType = "http://";
        }

        String port = "";
        switch (portType) {
            case TYPE_PORT_STREAM:
                port = profile.getStreamPort();
                break;
            case TYPE_PORT_REQUEST:
                port = profile.getRequestPort();
                break;
            default:
                throw new IllegalArgumentException("Invalid port type " + portType) ;
        }

        String urlString = connectionType +
                profile.getHost() + ":" + port + "/" + pathWithQuery;
        return new URL(urlString);
    }

    /**
     * Encodes the whole recFile as a single segment, slashes included, so "/a b.ts" becomes
     * "%2Fa%20b.ts" on the stream port. Returns null if the URL is malformed. Creating a Client
     * here installs the global TLS defaults again.
     */
    public static URL createStreamUrl(String recFile, Context context, long profileId) {
        URL url = null;
        try {
            ProfileManager profileManager = new ProfileManager(context);
            String ret = prepareQueryValue(recFile);
            url = new Client(context).buildUrl(
                    ret, TYPE_PORT_STREAM, profileManager.getProfile(profileId));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log_.dataThrowable(e, context);
        }
        return url;
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into "+". A literal "+" has already become
     * "%2B", so the replace only changes spaces into the "%20" that URL paths use. If encoding
     * fails, the input is returned unchanged.
     */
    private static String prepareQueryValue(String s) {
        String ret = s;
        try {
            ret = URLEncoder.encode(s, "UTF-8")
                    .replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same encoding but keeps slashes, e.g. "/a b/" gives "/a%20b/".
     */
    private String prepareLinkForDirectory(String s) {
        return prepareQueryValue(s).replace("%2F","/");
    }
}
