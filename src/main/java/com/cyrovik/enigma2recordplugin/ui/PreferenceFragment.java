/*
 * Base fragment for the preference screens. It keeps the profile id read from its arguments and
 * decides between one pane and two panes from the screen size. It places new screens in the main
 * frame or the details frame. Subclasses pass the id on with putKeysToFragment before calling
 * showFragment, and they supply getPreviousFragment, which the activity uses to handle the back
 * key.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.cyrovik.enigma2recordplugin.R;

import java.text.DateFormat;
import java.util.Date;

public abstract class PreferenceFragment extends Fragment {

    private static final String TAG = "PreferenceFragment";

    public static final String KEY_PROFILE_ID = "profileId";
    public static final String KEY_INDEX = "index";


    public static final String TAG_DETAILS = "detailsTag";
    public static final String TAG_MAIN = "mainTag";

    protected long profileId;

    /**
     * Dual pane means an extra-large screen.
     */
    protected boolean isDualPane(){
        // Masking out the size bits and comparing them to XLARGE means only extra-large screens
        // get two panes; a large screen still uses the main frame alone.
        int screenSize = getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public void showFragment(PreferenceFragment fragment, boolean addToBackStack){
        FragmentManager fm = getFragmentManager();
        // In dual pane, the flag only decides whether the fragment now in the details frame moves
        // to the main frame before the new one takes the details frame. The removal is executed at
        // once so the same instance can then be placed in another container.
        if(isDualPane()){
            Fragment alreadyInDetails = fm.findFragmentById(R.id.detailsFrame);
            if(alreadyInDetails != null && addToBackStack){
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(alreadyInDetails);
                ft.commit();
                fm.executePendingTransactions();

                //removed
                FragmentTransaction ft2 = fm.beginTransaction();
                ft2.replace(R.id.mainFrame, alreadyInDetails);
                ft2.commit();
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.detailsFrame, fragment);
            ft.commit();
        }else{
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.mainFrame, fragment);
            ft.commit();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            // A bundle without the key gives -1; with no arguments at all the field keeps its
            // default of 0.
            profileId = bundle.getLong(KEY_PROFILE_ID, -1);
        }
    }

    /**
     * Puts the key values to the given Fragment
     * @param fragment The Fragment to use
     */
    protected void putKeysToFragment(PreferenceFragment fragment){
        // A new bundle replaces any earlier arguments of the target and carries only the profile
        // id, so the target opens with no preselected index.
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_PROFILE_ID, profileId);
        fragment.setArguments(bundle);
    }

    protected void setText(TextView textView, int id, String value){
        // With a null or empty value the label is still shown, e.g. "Channel: ".
        String toSet = getString(id) + ": ";
        if(value != null && !value.isEmpty()){
            toSet = toSet + value;
        }
        textView.setText(toSet);
    }

    protected void setTextDate(TextView textView, int id, long date){
        // The date is taken as milliseconds since the epoch and formatted in the default locale's
        // short style, so a missing timestamp stored as 0 shows the epoch itself.
        String dateS = DateFormat.getInstance().format(new Date(date));
        setText(textView, id, dateS);
    }

    /**
     * Returning null tells PreferencesActivity.onBackPressed to fall back to the default back
     * handling.
     */
    public abstract Fragment getPreviousFragment();

}
