/*
 * Activity hosting the preference fragments in a main frame and, on extra-large screens, a details
 * frame. It starts with the profile list, handing it the launch intent's extras so the list can
 * jump straight to a profile screen or to the plugin info. The back key is resolved through the
 * main fragment's getPreviousFragment rather than a fragment back stack. Activity results are
 * forwarded to the in-app helper kept by PluginInfoFragment.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.cyrovik.enigma2recordplugin.R;

/**
 * Configuration Activity of the plugin
 */
public class PreferencesActivity extends Activity{

    public static final String KEY_PROFILE_ID = "profileId";
    public static final String KEY_INDEX = "index";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_layout);

        Fragment overlayFragment = new ProfilesListFragment();
        // The extras may carry a profile id, an overview index and a "showInfo" flag, which
        // ProfilesListFragment reads to open a screen directly.
        Bundle args = getIntent().getExtras();
        overlayFragment.setArguments(args);

        //show main fragment
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mainFrame, overlayFragment, PreferenceFragment.TAG_MAIN);
        fragmentTransaction.commit();

    }

    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getFragmentManager();
        // The cast assumes the main frame only ever holds a PreferenceFragment; with an empty main
        // frame the back key is swallowed and nothing happens.
        PreferenceFragment fragment = (PreferenceFragment) fragmentManager.findFragmentById(R.id.mainFrame);
        if(fragment != null){
            Fragment previous = fragment.getPreviousFragment();
            if (previous != null){
                boolean dualPane = fragment.isDualPane();
                // On two panes, going back moves the current main screen into the details frame
                // and puts its previous screen in the main frame. The removal runs synchronously
                // first so the same instance can be added to the other container.
                if(dualPane){
                    //remove the current one
                    fragmentManager.beginTransaction().remove(fragment).commit();
                    fragmentManager.executePendingTransactions();

                    //put the current one back
                    fragmentManager.beginTransaction().replace(R.id.detailsFrame, fragment).commit();

                    //put the previous one to the background
                    fragmentManager.beginTransaction().replace(R.id.mainFrame, previous).commit();

                }else{
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.mainFrame, previous);
                    fragmentTransaction.commit();
                }
            }else{
                // Only a screen without a previous one, such as the profile list, lets back use
                // the default behaviour, which finishes the activity.
                super.onBackPressed();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper is a static field, so the result only reaches it while the info screen has
        // created one.
        if (PluginInfoFragment.myInAppHelper != null) {
            PluginInfoFragment.myInAppHelper.activityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}
