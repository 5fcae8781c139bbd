/*
 * Loads one profile into an edit form and writes the form back on save. Stored timeouts are
 * divided by 1000 for display and multiplied again on save; pre and post times are divided and
 * multiplied by 60 the same way. Most fields go to ProfileTable in one update call. The default
 * location, after-event action and description type are saved through ProfileManager afterwards. A
 * profile that has not had its first connection then gets a complete refresh through the running
 * PluginService, and the screen goes back to the previous fragment.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.cyrovik.enigma2recordplugin.Enigma2Location;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.ServiceDeadException;
import com.cyrovik.enigma2recordplugin.db.ProfileTable;
import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;

import java.util.List;

/**
 * Connection and recording settings of the profile. Timeouts are edited in seconds and the pre and
 * post times in minutes. Saving a profile that never reached its box starts the complete refresh
 * from the box.
 */
public class ConnectionFragment extends PreferenceDetailsFragment {

    private static final String TAG = "ConnectionFragment";

    /**
     * Root of the inflated layout; every set/get helper looks its view up here, so it must be
     * assigned before any helper runs.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_connection, container, false);
        final ProfileManager profileManager = new ProfileManager(getActivity());
        final Profile profile = profileManager.getProfile(profileId);

        setEdit(R.id.editName, profile.getProfileName());
        setEdit(R.id.editHost, profile.getHost());
        setEdit(R.id.editRequestPort, profile.getRequestPort());
        setEdit(R.id.editStreamPort, profile.getStreamPort());
        // Integer division drops the remainder: a stored 7500 shows as 7 and is saved back as
        // 7000.
        setEdit(R.id.editConnectTimeout, String.valueOf(profile.getConnectTimeout() / 1000));
        setEdit(R.id.editReadTimeout, String.valueOf(profile.getReadTimeout() / 1000));
        ((CheckBox) view.findViewById(R.id.checkHttps)).setChecked(profile.isUseHttps());
        ((CheckBox) view.findViewById(R.id.checkAuth)).setChecked(profile.isUseAuth());
        setEdit(R.id.editUser, profile.getUserName());
        setEdit(R.id.editPassword, profile.getPassword());
        ((CheckBox) view.findViewById(R.id.checkOnlyWifi)).setChecked(profile.isOnlyWifi());
        // A stored 300 shows as 5; a stored 90 shows as 1 and is saved back as 60.
        setEdit(R.id.editPreTime, String.valueOf(profile.getPreProgramTime() / 60));
        setEdit(R.id.editPostTime, String.valueOf(profile.getPostProgramTime() / 60));
        setEdit(R.id.editBroadcastIp, profile.getBroadcastIp());
        setEdit(R.id.editBroadcastPort, profile.getBroadcastPort());
        setEdit(R.id.editBootTime, String.valueOf(profile.getBootTime()));
        setEdit(R.id.editUserAgent, profile.getUserAgent());
        // the positions of these arrays are the stored values
        setSpinner(R.id.spinnerWol, getResources().getStringArray(R.array.wolTime), profile.getWolTime());
        setSpinner(R.id.spinnerAfterEvent, getResources().getStringArray(R.array.afterEvent), profile.getDefaultAfterEvent());
        setSpinner(R.id.spinnerDescription, getResources().getStringArray(R.array.descriptionType), profile.getDescription());

        final List<Enigma2Location> locations = profileManager.getLocations(profileId);
        String[] locationNames = new String[locations.size()];
        // Stays -1 when no location matches the stored default, and setSpinner then leaves the
        // spinner on its first entry.
        int selected = -1;
        for (int i = 0; i < locationNames.length; i++) {
            locationNames[i] = locations.get(i).getLocation();
            if (locations.get(i).getId() == profile.getDefaultLoationId()) {
                selected = i;
            }
        }
        setSpinner(R.id.spinnerLocation, locationNames, selected);

        view.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // All parses run before updateProfile is called, so an empty or non-numeric
                    // timeout, pre time, post time or boot time aborts the save with nothing
                    // written. The return also skips the location, after-event and description
                    // saves below.
                    new ProfileTable(getActivity()).updateProfile(getEdit(R.id.editName), getEdit(R.id.editHost),
                            Integer.parseInt(getEdit(R.id.editConnectTimeout)) * 1000, Integer.parseInt(getEdit(R.id.editReadTimeout)) * 1000,
                            getEdit(R.id.editRequestPort), getEdit(R.id.editStreamPort),
                            Long.parseLong(getEdit(R.id.editPreTime)) * 60, Long.parseLong(getEdit(R.id.editPostTime)) * 60,
                            ((CheckBox) view.findViewById(R.id.checkHttps)).isChecked(), ((CheckBox) view.findViewById(R.id.checkAuth)).isChecked(),
                            getEdit(R.id.editUser), getEdit(R.id.editPassword), ((CheckBox) view.findViewById(R.id.checkOnlyWifi)).isChecked(),
                            profileId, getEdit(R.id.editBroadcastIp), getEdit(R.id.editBroadcastPort),
                            getSpinner(R.id.spinnerWol), Integer.parseInt(getEdit(R.id.editBootTime)), getEdit(R.id.editUserAgent));
                } catch (NumberFormatException e) {
                    Toast.makeText(getActivity(), R.string.unknownError, Toast.LENGTH_SHORT).show();
                    return;
                }
                // INVALID_POSITION (-1) when the location list is empty, so the default location
                // is only set when an entry exists.
                int location = getSpinner(R.id.spinnerLocation);
                if (location >= 0) {
                    profileManager.setDefaultLocation(profileId, locations.get(location).getId());
                }
                profileManager.setDefaultAfterEvent(getSpinner(R.id.spinnerAfterEvent), profileId);
                profileManager.setDescriptionType(getSpinner(R.id.spinnerDescription), profileId);

                // Only a profile that has not connected yet is refreshed. If the service is dead,
                // the error is logged and the screen still goes back.
                if (!profile.hadFirstConnection(getActivity())) {
                    try {
                        PluginService.getInstance().doCompleteRefresh(profileId, null);
                    } catch (ServiceDeadException e) {
                        Log_.dataThrowable(e, getActivity());
                        e.printStackTrace();
                    }
                }
                showFragment((PreferenceFragment) getPreviousFragment(), false);
            }
        });
        return view;
    }

    private void setEdit(int id, String value) {
        ((EditText) view.findViewById(id)).setText(value);
    }

    private String getEdit(int id) {
        // Trimmed, so a number typed with surrounding spaces still parses and the stored strings
        // carry no outer blanks.
        return ((EditText) view.findViewById(id)).getText().toString().trim();
    }

    private void setSpinner(int id, String[] entries, int position) {
        Spinner spinner = (Spinner) view.findViewById(id);
        spinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, entries));
        // A position of -1 or past the end leaves the adapter's default selection, the first
        // entry.
        if (position >= 0 && position < entries.length) {
            spinner.setSelection(position);
        }
    }

    private int getSpinner(int id) {
        // -1 when the spinner has no entries.
        return ((Spinner) view.findViewById(id)).getSelectedItemPosition();
    }
}
