/*
 * On start, loads a cached purchase flag and binds the billing helper to re-check whether the
 * product is bought, storing the result. It also writes a default value for any missing timestamp
 * preference so later reads find one. isAllowedToUse allows any channel when the flag is set.
 * Otherwise, once at least three channel ids are stored, it allows only those channels.
 */
package com.cyrovik.enigma2recordplugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import org.priviren.devplugin.Channel;

public class MyApplication extends Application {

	public static boolean apfelsalt = false;

	public static final String productId = "e2p_prem";

	private SharedPreferences sharedPreferences;
	private MyInAppHelper myInAppHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		this.sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Uses the cached value until checkStatus replaces it; the write goes to the static field
		// that isAllowedToUse reads.
		this.apfelsalt = sharedPreferences.getBoolean("apfelsalat", false);

		myInAppHelper = new MyInAppHelper(this);
		// If the helper is already connected the check runs now; otherwise it is deferred to the
		// connection callback.
		if (myInAppHelper.isConnected()) {
			checkStatus();
		} else {
			myInAppHelper.setOnServiceConnectedListener(new Runnable() {

				@Override
				public void run() {
					checkStatus();
				}
			});
		}
		setLong("lastDataUpdate");
		setLong("lastMovieSync");
		setLong("lastReceiverCommunication");
		setLong("lastRepetitiveRecord");
		setLong("lastServiceSync");
		setLong("lastTaskExecute");
		setLong("lastTimerSync");
		setLong("nextFailedTimer");
		setLong("pluginLastStarted");
		setLong("newDataUpdateTime");
		setLong("oldDataUpdateTime");
	}

	private void checkStatus() {
		boolean isBought = myInAppHelper.isProductBought(productId);
		boolean value = isBought;
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("apfelsalat", value);
		edit.commit();
		this.apfelsalt = value;
		// The helper is unbound once the status is stored, so it serves a single check.
		myInAppHelper.destroy();
	}

	public static boolean isAllowedToUse(Context context, Channel channel) {
		if (apfelsalt) {
			return true;
		}
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		Set<String> channelIds = prefs.getStringSet("ac", null);
		if (channelIds != null) {
			// With {"1","5","9"} stored under "ac", channel 5 is allowed and channel 7 is not;
			// with fewer than three ids or none stored, every channel is allowed.
			if (channelIds.size() >= 3) {
				int channelId = channel.getChannelId();
				for (String id : channelIds) {
					Integer i = Integer.valueOf(id);
					if (i.intValue() == channelId) {
						return true;
					}
				}
				return false;
			}
		}
		return true;
	}

	private void setLong(String keyName) {
		// Only missing keys are written, so existing timestamps survive restarts.
		if (!sharedPreferences.contains(keyName)) {
			sharedPreferences.edit().putLong(keyName, Var.DEFAULT_LONG).commit();
		}
	}
}
