/*
 * Holds a snapshot of the details a receiver reports: software versions and model, network
 * settings, the current service with its stream values, disk figures and a tuner list.
 * ProfileManager.refreshBoxInfo hands one from a successful AboutResponse to ProfileTable for
 * storage, and getDeviceToProfile reads one back from that table. Every value is set at
 * construction and there are no setters. Numeric-looking values such as video size or free disk
 * space stay strings, so any caller that needs numbers must parse them and handle text that
 * doesn't parse.
 */
package com.cyrovik.enigma2recordplugin.profile;

import java.util.List;

public class Enigma2Device {
	
	private static final String TAG = "Enigma2Device";

	private String enigmaVersion;
	private String imageVersion;
	private String webifversion;
	private String fpversion;
	private String e2model;
	private String lanmac;
	private String landhcp;
	private String lanip;
	private String lanmask;
	private String langw;
	private String servicename;
	private String serviceProvider;
	private String videowidth;
	private String videoheight;
	private String servicevideosize;
	private String apid;
	private String vpid;
	private String pcrpid;
	private String pmtpid;
	private String txtpid;
	private String tsid;
	private String onid;
	private String sid;
	private String hddModel;
	private String hddFree;
	private String hddCapacity;

	private List<Tuner> tuners;
	
	/**
	 * The 26 String parameters are positional and all share one type, so swapping two arguments
	 * still compiles but stores the values under the wrong getters; keep every caller in exactly
	 * this order.
	 */
	public Enigma2Device(String enigmaVersion, String imageVersion,
			String webifversion, String fpversion, String e2model,
			String lanmac, String landhcp, String lanip, String lanmask,
			String langw, String servicename, String serviceProvider,
			String videowidth, String videoheight, String servicevideosize,
			String apid, String vpid, String pcrpid, String pmtpid,
			String txtpid, String tsid, String onid, String sid,
			String hddModel,
			String hddFree,
			String hddCapacity, List<Tuner> tuners) {
		super();
		this.enigmaVersion = enigmaVersion;
		this.imageVersion = imageVersion;
		this.webifversion = webifversion;
		this.fpversion = fpversion;
		this.e2model = e2model;
		this.lanmac = lanmac;
		this.landhcp = landhcp;
		this.lanip = lanip;
		this.lanmask = lanmask;
		this.langw = langw;
		this.servicename = servicename;
		this.serviceProvider = serviceProvider;
		this.videowidth = videowidth;
		this.videoheight = videoheight;
		this.servicevideosize = servicevideosize;
		this.apid = apid;
		this.vpid = vpid;
		this.pcrpid = pcrpid;
		this.pmtpid = pmtpid;
		this.txtpid = txtpid;
		this.tsid = tsid;
		this.onid = onid;
		this.sid = sid;
		this.hddModel = hddModel;
		this.hddFree = hddFree;
		this.hddCapacity = hddCapacity;
		// The list reference is stored as given, not copied, so later changes to the caller's list
		// show through getTuners.
		this.tuners = tuners;
	}

	public String getEnigmaVersion() {
		return enigmaVersion;
	}

	public String getWebifversion() {
		return webifversion;
	}

	public String getImageVersion() {
		return imageVersion;
	}

	public String getFpversion() {
		return fpversion;
	}

	public String getE2model() {
		return e2model;
	}

	public String getLanmac() {
		return lanmac;
	}

	public String getLandhcp() {
		return landhcp;
	}

	public String getLanip() {
		return lanip;
	}

	public String getLanmask() {
		return lanmask;
	}

	public String getLangw() {
		return langw;
	}

	public String getServicename() {
		return servicename;
	}

	public String getServiceProvider() {
		return serviceProvider;
	}

	public String getVideowidth() {
		return videowidth;
	}

	public String getVideoheight() {
		return videoheight;
	}

	public String getServicevideosize() {
		return servicevideosize;
	}

	public String getApid() {
		return apid;
	}

	public String getVpid() {
		return vpid;
	}

	public String getPcrpid() {
		return pcrpid;
	}

	public String getPmtpid() {
		return pmtpid;
	}

	public String getTxtpid() {
		return txtpid;
	}

	public String getTsid() {
		return tsid;
	}

	public String getOnid() {
		return onid;
	}

	public String getSid() {
		return sid;
	}

	public String getHddModel() {
		return hddModel;
	}

	public String getHddCapacity() {
		return hddCapacity;
	}

	public String getHddFree() {
		return hddFree;
	}
	
	/**
	 * Returns the stored list itself, so a caller that modifies it also changes this object's
	 * tuners.
	 */
	public List<Tuner> getTuners() {
		return tuners;
	}
	
	

}
