/*
 * Lists the profile's timers as title and start-end rows from the timer manager, with a text shown
 * when there are none. The refresh menu item runs a RefreshTask with the running PluginService's
 * managers and redraws the list when the task reports back. If the service is dead, the error is
 * only logged.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovik.enigma2recordplugin.Enigma2Timer;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.RefreshTask;
import com.cyrovik.enigma2recordplugin.ServiceDeadException;
import com.cyrovik.enigma2recordplugin.TaskCompletedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The timers of the profile, with the tasks still waiting to record; refreshed from the box
 * through the menu.
 */
public class TimerFragment extends PreferenceDetailsFragment {

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_list, container, false);
        // Without this call, the menu callbacks below are not invoked.
        setHasOptionsMenu(true);
        TextView empty = (TextView) v.findViewById(R.id.empty);
        empty.setText(R.string.noTimers);
        listView = (ListView) v.findViewById(R.id.listView);
        listView.setEmptyView(empty);
        showTimers();
        return v;
    }

    private void showTimers() {
        List<String> rows = new ArrayList<String>();
        // Each redraw goes through getTimerManager, so after a refresh it reads the manager the
        // refresh wrote to whenever the service is alive.
        for (Enigma2Timer timer : getTimerManager().getTimers(profileId)) {
            rows.add(timer.getTitle() + "\n" + PluginService.getHumanReadableTimeFromSeconds(timer.getStartTime()) + " - "
                    + PluginService.getHumanReadableTimeFromSeconds(timer.getEndTime()));
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_timer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh_timers) {
            try {
                PluginService service = PluginService.getInstance();
                // RefreshTask reports false whatever the result, so the list is redrawn whether or
                // not the box answered.
                new RefreshTask(service.getServiceManager(), service.getTimerManager(), profileId).doTask(new TaskCompletedListener() {
                    @Override
                    public void completed(boolean failed) {
                        // The callback can arrive after the fragment has left its activity, when
                        // getActivity would give null to the adapter.
                        if (isAdded()) {
                            showTimers();
                        }
                    }
                });
            } catch (ServiceDeadException e) {
                Log_.dataThrowable(e, getActivity());
                e.printStackTrace();
            }
            // The item counts as handled even when the service is dead.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
