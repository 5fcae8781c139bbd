/*
 * Shows status data for one profile: the times of the last timer sync, the last service sync and
 * the last contact with the receiver, plus the number of tasks. The times come from the "prefs"
 * shared preferences, under keys made per profile by PluginService.getPreferenceTimeKey, and the
 * count comes from TimerManager.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.manager.TimerManager;

/**
 * Fragment to show Plugin specific information for the given profile id
 */
public class ProfilePluginInfoFragment extends PreferenceDetailsFragment {

    private static final String TAG = "ProfilePluginInfoFragme";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.plugin_profile_info, container, false);

        TextView timerSync = (TextView) v.findViewById(R.id.timerSync);
        TextView serviceSync = (TextView) v.findViewById(R.id.serviceSync);
        TextView box = (TextView) v.findViewById(R.id.receiverCommunication);
        TextView taskCount = (TextView) v.findViewById(R.id.tasksCount);

        // A key that was never written gives 0, which setTextDate shows as the epoch date.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);

        long lastTimerSync = sharedPreferences.getLong(PluginService.getPreferenceTimeKey("lastTimerSync", profileId), 0);
        setTextDate(timerSync, R.string.lastTimerSync, lastTimerSync);

        long lastServiceSync = sharedPreferences.getLong(PluginService.getPreferenceTimeKey("lastServiceSync", profileId), 0);
        setTextDate(serviceSync, R.string.lastServiceSync, lastServiceSync);

        long lastReceiverCommunication = sharedPreferences.getLong(PluginService.getPreferenceTimeKey("lastReceiverCommunication", profileId), 0);
        setTextDate(box, R.string.lastBoxCom, lastReceiverCommunication);

        // A TimerManager is made only to count the profile's tasks; its second argument is null.
        TimerManager manager = new TimerManager(getActivity(), null);
        int tasksCounter = manager.getTasksCount(profileId);
        setText(taskCount, R.string.tasksCount, String.valueOf(tasksCounter));

        return v;
    }


}
