/*
 * Screen listing every profile, with buttons to add a profile and to open the plugin info. The
 * launch arguments, if any, decide whether a profile overview or the info screen opens straight
 * away. Creating a profile adds a row to the list, then writes it to the table, appends it to the
 * adapter and opens its overview with only the profile id set.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyrovik.enigma2recordplugin.DialogBuilder;
import com.cyrovik.enigma2recordplugin.MyApplication;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.db.ProfileTable;

/**
 * Main Fragment to list all available profiles
 */
public class ProfilesListFragment extends PreferenceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.profile_list, container, false);
        Button newProfile = (Button) v.findViewById(R.id.newProfileBtn);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.profilesView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter gets this fragment so its row clicks are routed through showFragment.
        final ProfilesAdapter profilesAdapter = new ProfilesAdapter(getActivity(), this);
        recyclerView.setAdapter(profilesAdapter);
        Bundle args = getArguments();
        if(args != null){
            long selectedId = args.getLong(KEY_PROFILE_ID, -1);
            int overviewIndex = args.getInt(KEY_INDEX, -1);
            // When "showInfo" is set, the info screen wins and any profile id in the arguments is
            // ignored; the info fragment receives the same arguments.
            boolean showPluginInfo = args.getBoolean("showInfo", false);
            // A negative or missing id opens no overview; e.g. id 4 with index 2 opens profile 4
            // at its third section.
            if(selectedId >= 0 && !showPluginInfo){
                profilesAdapter.showFragment(selectedId, overviewIndex);
            }

            if(showPluginInfo){
                PluginInfoFragment infoFragment = new PluginInfoFragment();
                infoFragment.setArguments(args);
                showFragment(infoFragment, false);
            }
        }

        newProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileTable profileTable = new ProfileTable(getActivity());
                // While MyApplication.apfelsalt is false, only one profile may exist; asking for a
                // second one shows the unlock dialog and nothing is created.
                if(!MyApplication.apfelsalt && profileTable.getAllProfileIds().size() >= 1){
                    DialogBuilder.buildUnlockDialog(getActivity(), getActivity()).show();
                }else{
                    // The row is added to the table first, so the adapter can load the new profile
                    // by its id.
                    long profileId = profileTable.addProfile();
                    ProfileOverviewFragment overviewFragment = new ProfileOverviewFragment();
                    profilesAdapter.addProfile(profileId);

                    Bundle bundle = new Bundle();
                    bundle.putLong(PreferenceFragment.KEY_PROFILE_ID, profileId);
                    overviewFragment.setArguments(bundle);
                    showFragment(overviewFragment, false);
                }
            }
        });

        Button pluginInfo = (Button) v.findViewById(R.id.infoBtn);
        pluginInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PluginInfoFragment infoFragment = new PluginInfoFragment();
                showFragment(infoFragment, false);
            }
        });

        return v;
    }

    @Override
    public Fragment getPreviousFragment() {
        // The list has no previous screen, so the activity's default back handling takes over
        // here.
        return null;
    }
}
