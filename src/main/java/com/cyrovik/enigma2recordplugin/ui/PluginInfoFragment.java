/*
 * Shows the app's name, its version and a full or demo description, and runs the premium purchase
 * through the static MyInAppHelper. onCreate calls run at once when the helper is already
 * connected, or registers this fragment to be run when it connects. A completed purchase, whether
 * new or found by run, is stored as a boolean in the "prefs" file and copied into
 * MyApplication.apfelsalt. onCreateView reads that field to choose the description.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrovik.enigma2recordplugin.DialogBuilder;
import com.cyrovik.enigma2recordplugin.MyApplication;
import com.cyrovik.enigma2recordplugin.MyInAppHelper;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.Var;
import com.cyrovik.enigma2recordplugin.boughtListener;

/**
 * Plugin info and the premium purchase. run() checks once for an earlier purchase or a buy
 * request passed in the intent, as soon as the store is connected.
 */
public class PluginInfoFragment extends PreferenceFragment implements Runnable {
    private static final String TAG = "PluginInfoFragment";
    /**
     * Set on the first run call, so any later call returns at once.
     */
    private boolean first = false;
    private Activity activity;
    /**
     * Static, so all instances share it, and every onCreate replaces it with a new helper for the
     * current activity.
     */
    public static MyInAppHelper myInAppHelper;

    /**
     * commit() writes the flag synchronously. The in-memory field is updated too, but an already
     * created view keeps the demo description until it is built again.
     */
    private void productBought() {
        Activity activity = getActivity();
        SharedPreferences preferences = activity.getSharedPreferences(Var.STRING_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("apfelsalat", true);
        e.commit();
        MyApplication.apfelsalt = true;
    }

    private void buy() {
        // Without a store connection, only a toast is shown and no purchase starts.
        if (!myInAppHelper.isConnected()) {
            Toast.makeText(getActivity(), R.string.noConnectionInApp, Toast.LENGTH_SHORT).show();
            return;
        }

        // On success, the purchase is stored before the success dialog is shown. Both dialogs use
        // the activity that is attached when the callback arrives.
        myInAppHelper.buyProduct("e2p_prem", new boughtListener() {
            @Override
            public void bought(boolean success) {
                if (success) {
                    productBought();
                    DialogBuilder.buildUnlockSuccessDialog(getActivity()).show();
                } else {
                    DialogBuilder.buildUnlockFailedDialog(getActivity()).show();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myInAppHelper = new MyInAppHelper(getActivity());
        if (myInAppHelper.isConnected()) {
            run();
        } else {
            myInAppHelper.setOnServiceConnectedListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.plugin_info, container, false);
        ((TextView) v.findViewById(R.id.name)).setText(R.string.app_name);
        try {
            // Reads this app's own package info. If the lookup fails, the version view keeps its
            // layout text.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) v.findViewById(R.id.version)).setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) v.findViewById(R.id.description)).setText(MyApplication.apfelsalt ? R.string.pluginBeschreibungFull : R.string.pluginBeschreibungDemo);
        v.findViewById(R.id.buyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buy();
            }
        });
        return v;
    }

    @Override
    public Fragment getPreviousFragment() {
        // Back navigation leads to a new ProfilesListFragment on every call.
        return new ProfilesListFragment();
    }

    @Override
    public void run() {
        if (first) {
            return;
        }
        first = true;
        Intent intent = getActivity().getIntent();
        // An earlier purchase takes priority: it is restored and announced, and no buy request
        // from the intent is acted on.
        if (myInAppHelper.isProductBought("e2p_prem")) {
            productBought();
            new AlertDialog.Builder(getActivity()).setMessage(R.string.restoreBuy).setPositiveButton(R.string.ok,null)
                    .create().show();
        } else if (intent != null && intent.getBooleanExtra("showDlg", false)) {
            buy();
            // Clearing the extra on the activity's intent stops a new instance of this fragment in
            // the same activity from opening the purchase again.
            intent.putExtra("showDlg", false);
        }
    }
}
