/*
 * Top-level menu for one profile: a list of sections, each opening its own settings screen for the
 * profile id held by this fragment. A click builds the section fragment, copies the profile id
 * into it and hands it to showFragment. When this menu sits in the details frame, opening a
 * section first moves the menu to the main frame. An index in the arguments opens a section as
 * soon as the view is built.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyrovik.enigma2recordplugin.R;

/**
 * The Overview Fragment on top level for one profile
 */
public class ProfileOverviewFragment extends PreferenceFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "ProfileOverviewFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View overview = inflater.inflate(R.layout.profile_overview, container, false);
        ListView listView = (ListView) overview.findViewById(R.id.listView2);
        // The order of the profileOverview string array must match the switch cases in
        // onItemClick, 0 to 6.
        String[] elements = getResources().getStringArray(R.array.profileOverview);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, elements);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        Bundle args = getArguments();
        if(args != null){
            // A non-negative index preselects a section; onItemClick is called with null views
            // because it only reads the position.
            int index = args.getInt(KEY_INDEX, -1);
            if(index >= 0){
                onItemClick(null, null, index, -1);
            }
        }

        return overview;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        //check if we are in details
        boolean addToBackstack = false;
        // The menu counts as being in the details frame only in dual pane, after the profile list
        // placed it there; the flag then makes showFragment move the menu to the main frame.
        Fragment currentDetails = getActivity().getFragmentManager().findFragmentById(R.id.detailsFrame);
        if(currentDetails == this){
            addToBackstack = true;
        }
        // Positions outside 0 to 6 fall through and open nothing.
        switch (i) {
            case 0: {
                ConnectionFragment connectionFragment = new ConnectionFragment();
                putKeysToFragment(connectionFragment);
                showFragment(connectionFragment, addToBackstack);
                break;
            }
            case 1: {
                ChannelAssignmentFragment channelAssignmentFragment = new ChannelAssignmentFragment();
                putKeysToFragment(channelAssignmentFragment);
                showFragment(channelAssignmentFragment, addToBackstack);
                break;
            }
            case 2: {
                BoxInfoFragment boxInfoFragment = new BoxInfoFragment();
                putKeysToFragment(boxInfoFragment);
                showFragment(boxInfoFragment, addToBackstack);
                break;
            }
            case 3: {
                ProfilePluginInfoFragment profilePluginInfoFragment = new ProfilePluginInfoFragment();
                putKeysToFragment(profilePluginInfoFragment);
                showFragment(profilePluginInfoFragment, addToBackstack);
                break;
            }
            case 4:{
                RepetitiveProgramsFragment repetitiveProgramsFragment = new RepetitiveProgramsFragment();
                putKeysToFragment(repetitiveProgramsFragment);
                showFragment(repetitiveProgramsFragment, addToBackstack);
                break;
            }
            case 5:{
                TasksFragment tasksFragment = new TasksFragment();
                putKeysToFragment(tasksFragment);
                showFragment(tasksFragment, addToBackstack);
                break;
            }
            case 6:{
                TimerFragment timerFragment = new TimerFragment();
                putKeysToFragment(timerFragment);
                showFragment(timerFragment, addToBackstack);
                break;
            }
        }
    }

    @Override
    public Fragment getPreviousFragment() {
        // Back from the menu builds a fresh list without arguments, so it does not reopen a
        // profile on its own.
        return new ProfilesListFragment();
    }
}
