/*
 * Hosts the channel assignment list built by AssignAdapter for this fragment's profileId, with a
 * menu item that refreshes the profile's service table. The refresh path applies the same checks
 * as the adapter's no-services button. A missing ServiceManager, a missing host or a refresh
 * already running each end it early. The adapter gets ServiceManager change callbacks only while
 * it is registered, from onStart to onStop.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cyrovik.enigma2recordplugin.DialogBuilder;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.ServiceDeadException;
import com.cyrovik.enigma2recordplugin.manager.ServiceManager;

public class ChannelAssignmentFragment extends PreferenceFragment {
    private static final String TAG = "ChannelAssignmentFragme";
    /**
     * Null when the plugin service was dead at construction; the menu refresh and listener
     * registration then do nothing.
     */
    private ServiceManager serviceManager;
    private AssignAdapter adapter;

    public ChannelAssignmentFragment() {
        try {
            this.serviceManager = PluginService.getInstance().getServiceManager();
        } catch (ServiceDeadException e) {
            Log_.dataThrowable(e, getActivity());
            e.printStackTrace();
        }

    }

    @Override
    public Fragment getPreviousFragment() {
        ProfileOverviewFragment fragment = new ProfileOverviewFragment();
        putKeysToFragment(fragment);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_zuordnung, container, false);

        setHasOptionsMenu(true);

        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.recyclerview);

        // A new adapter is built each time the view is created; onStart, which comes after this,
        // registers whichever one is current.
        this.adapter = new AssignAdapter(getActivity(), profileId);

        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        return rootView;

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_zuordnung, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_refresh_services) {

            if (serviceManager == null) {
                // Counted as handled, but there is no manager to refresh through.
                return true;
            }
            if ((profileId < 0)) {
                DialogBuilder.buildNoHostDialog(getActivity()).show();
                return true;
            }
            try {
                // When ServiceDeadException is thrown here the exception is logged and the refresh
                // below still runs.
                if (PluginService.getInstance().makesCompleteRefresh(profileId)) {
                    Log.w(TAG, "services are already refreshing " + profileId);
                    return true;
                }
            } catch (ServiceDeadException e) {
                Log_.dataThrowable(e, getActivity());
                e.printStackTrace();
            }
            serviceManager.refreshServiceTable(profileId);
            // Lets the list switch to the syncing row at once if the manager now reports syncing,
            // instead of waiting for serviceListChangeStarted.
            adapter.refreshViewTypes();


            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null && serviceManager != null) {
            // Adapter updates only arrive between onStart and onStop; changes made while the
            // screen is stopped are not pushed to it.
            serviceManager.addOnServiceChangedListener(adapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null && serviceManager != null) {
            serviceManager.removeOnServiceChangedListener(adapter);
        }
    }
}
