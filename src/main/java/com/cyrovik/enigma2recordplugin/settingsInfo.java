package com.cyrovik.enigma2recordplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.Toast;

/**
 * Preference screen for the premium purchase. run() checks once for an earlier purchase or a buy
 * request passed in the intent.
 */
public class settingsInfo extends PreferenceFragment implements Runnable {
    private static final String TAG = "settingsInfo";
    private boolean first = false;
    private Activity activity;
    public static MyInAppHelper myInAppHelper;

    /**
     * Saves the unlock flag and sets the in-memory flag so the app sees the change without a
     * restart.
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
        // Buying needs a connected in-app helper; otherwise a toast is shown and nothing happens.
        if (!myInAppHelper.isConnected()) {
            Toast.makeText(getActivity(), R.string.noConnectionInApp, Toast.LENGTH_SHORT).show();
            return;
        }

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
    }

    @Override
    public void run() {
        // Guard so the restore dialog or the purchase flow runs only once per fragment.
        if (first) {
            return;
        }
        first = true;
        Intent intent = getActivity().getIntent();
        if (myInAppHelper.isProductBought("e2p_prem")) {
            productBought();
            new AlertDialog.Builder(getActivity()).setMessage(R.string.restoreBuy).setPositiveButton(R.string.ok,null)
                    .create().show();
        } else if (intent != null && intent.getBooleanExtra("showDlg", false)) {
            buy();
            // Clears the request flag so the purchase dialog does not open again for the same
            // intent.
            intent.putExtra("showDlg", false);
        }
    }
}
