/*
 * Holds one receiver profile's connection, authentication, recording and wake-up settings as
 * values fixed when the object is built, with getters and no setters. ProfileManager's setters
 * write to ProfileTable, so a Profile already in hand keeps its old values until it is loaded
 * again. The DESCRIPTION_ and WOL_TIME_ constants name the codes used for the description and
 * wolTime fields. DefaultProfile supplies starting values for most of the other settings.
 */
package com.cyrovik.enigma2recordplugin.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrovik.enigma2recordplugin.PluginService;

public class Profile {

    /**
     * Codes 0 to 3 for the description field; DefaultProfile.DESCRIPTION uses DESCRIPTION_LONG,
     * which is 1.
     */
    public static final int DESCRIPTION_NONE = 0;
    public static final int DESCRIPTION_LONG = 1;
    public static final int DESCRIPTION_SHORT = 2;
    public static final int DESCRIPTION_ONLY_SHORT_IF_NOT_SUB_OF_LONG = 3;

    /**
     * Codes 0 to 2 for the wolTime field; DefaultProfile.WOL_TIME is 0, the same code as
     * WOL_TIME_NEVER.
     */
    public static final int WOL_TIME_NEVER = 0;
    public static final int WOL_TIME_PRIVIREN_START = 1;
    public static final int WOL_TIME_ACTION = 2;

    private long id;
    private String profileName;

    private boolean onlyWifi;

    private String host;
    private int connectTimeout;
    private int readTimeout;

    private String userAgent;

    /**
     * Ports are kept as strings, so any numeric check or parsing is left to the code that uses
     * them.
     */
    private String requestPort;
    private String streamPort;
    private String broadcastIp;
    private String broadcastPort;

    private long preProgramTime;
    private long postProgramTime;

    private int wolTime;
    private int bootTime;

    private boolean useHttps;
    private boolean useAuth;

    private String userName;
    private String password;

    private long locationId;
    private int afterEvent;
    private int description;

    /**
     * Parameter order differs from field order: id is 16th, after onlyWifi, and useragent is
     * second to last, so check positions when adding a setting. No value is checked or defaulted
     * here; nulls and out-of-range codes are stored as given.
     */
    public Profile (String profileName, String host, int connectTimeout, int readTimeout, String requestPort, String streamPort,
					long preProgramTime, long postProgramTime, boolean useHttps, boolean useAuth, String userName,
					String password, long locationId, int afterEvent, boolean onlyWifi, long id, String broadcastIp,
					String broadcastPort, int wolTime, int bootTime, String useragent, int description) {
        this.profileName = profileName;
        this.host = host;
        this.onlyWifi = onlyWifi;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.requestPort = requestPort;
        this.streamPort = streamPort;
        this.preProgramTime = preProgramTime;
        this.postProgramTime = postProgramTime;
        this.useHttps = useHttps;
        this.useAuth = useAuth;
        this.userName = userName;
        this.password = password;
        this.locationId = locationId;
        this.afterEvent = afterEvent;
        this.id = id;
        this.broadcastIp = broadcastIp;
        this.broadcastPort = broadcastPort;
        this.wolTime = wolTime;
        this.bootTime = bootTime;
        this.userAgent = useragent;
        this.description = description;
    }

	public int getDescription() {
		return description;
	}

    public String getProfileName () {
        return profileName;
    }

    public String getHost () {
        return host;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public String getRequestPort() {
        return requestPort;
    }

    public String getStreamPort() {
        return streamPort;
    }

    public long getPreProgramTime() {
        return preProgramTime;
    }

    public long getPostProgramTime() {
        return postProgramTime;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseAuth() {
        return useAuth;
    }

    /**
     * Returns the id passed to the constructor; this id also keys the preference that
     * hadFirstConnection checks.
     */
    public long getProfileId() {
        return id;
    }

    public int getDefaultAfterEvent () {
        return afterEvent;
    }

    public long getDefaultLoationId () {
        return locationId;
    }

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    public String getBroadcastIp() {
        return broadcastIp;
    }

    public String getBroadcastPort() {
        return broadcastPort;
    }

    public int getWolTime() {
        return wolTime;
    }

    public int getBootTime() {
        return bootTime;
    }

    /**
     * True as soon as the private prefs file holds any value under the lastReceiverCommunication
     * key built for this profile's id; the stored value itself is not read, so any entry there
     * counts.
     */
    public boolean hadFirstConnection(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return sharedPreferences.contains(PluginService.getPreferenceTimeKey("lastReceiverCommunication", id));
    }

	public String getUserAgent() {
		return userAgent;
	}
}
