/*
 * Lists the profile's tasks that still wait for the box, one row each with its action, title,
 * start and end time and fail reason. A text is shown when there are none. A row click asks for
 * confirmation; yes deletes that task through the timer manager and rebuilds the whole list from a
 * fresh query.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovik.enigma2recordplugin.Enigma2Timer;
import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.manager.TimerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The tasks of the profile that wait for its box; a click on one offers to remove it.
 */
public class TasksFragment extends PreferenceDetailsFragment {

    private ListView listView;
    /**
     * Kept from onCreateView, so the delete in the dialog goes to the same manager the list was
     * read from.
     */
    private TimerManager timerManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_list, container, false);
        TextView empty = (TextView) v.findViewById(R.id.empty);
        empty.setText(R.string.noTasks);
        listView = (ListView) v.findViewById(R.id.listView);
        listView.setEmptyView(empty);
        timerManager = getTimerManager();
        showTasks();
        return v;
    }

    private void showTasks() {
        // Final so the click listener can index this same snapshot. Positions stay aligned because
        // each delete rebuilds both the adapter and the listener.
        final List<Enigma2Timer> tasks = timerManager.getAllTasks(profileId);
        List<String> rows = new ArrayList<String>();
        for (Enigma2Timer task : tasks) {
            rows.add(getString(task.shouldTaskAdd() ? R.string.record : R.string.delete) + ": " + task.getTitle() + "\n"
                    + PluginService.getHumanReadableTimeFromSeconds(task.getStartTime()) + " - "
                    + PluginService.getHumanReadableTimeFromSeconds(task.getEndTime()) + "\n"
                    + getString(R.string.failReason) + ": " + task.getFailReason());
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.delete)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showTasks queries again, so both the adapter and the captured
                                // task list are replaced after the delete.
                                timerManager.deleteTask(tasks.get(position));
                                showTasks();
                            }
                        }).setNegativeButton(R.string.no, null).show();
            }
        });
    }
}
