/*
 * On each broadcast, reads the Wi-Fi network state and, when Wi-Fi is connected, asks SyncService
 * to start. SyncService.startService skips the start while a sync is running.
 */
package com.cyrovik.enigma2recordplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info.isConnected()) {
            SyncService.startService(context);
        }
    }
}
