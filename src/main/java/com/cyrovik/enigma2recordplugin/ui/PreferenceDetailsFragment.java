package com.cyrovik.enigma2recordplugin.ui;

import android.app.Fragment;

import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.ServiceDeadException;
import com.cyrovik.enigma2recordplugin.manager.TimerManager;

/**
 * Base for the screens that show one section of a profile; back goes to the profile's overview.
 */
public abstract class PreferenceDetailsFragment extends PreferenceFragment {

    @Override
    public Fragment getPreviousFragment() {
        ProfileOverviewFragment fragment = new ProfileOverviewFragment();
        // Carries this screen's keys over to the overview.
        putKeysToFragment(fragment);
        return fragment;
    }

    /**
     * The running service's manager, so that its listeners hear of the changes; a new one when the
     * service is dead.
     */
    protected TimerManager getTimerManager() {
        try {
            return PluginService.getInstance().getTimerManager();
        } catch (ServiceDeadException e) {
            e.printStackTrace();
            return new TimerManager(getActivity(), null);
        }
    }
}
