/*
 * Shows the Enigma2 device details stored for the current profile: version, model, network and
 * disk fields in fixed text views, plus a name line and a type line added at runtime for each
 * tuner. initViews fills them from the ProfileManager and runs on view creation, in onStart and
 * after a successful box info change. The refresh menu item asks the ProfileManager to fetch the
 * details again. The outcome arrives through the OnProfileChangedListener methods, which are
 * registered only between onStart and onStop.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.ServiceDeadException;
import com.cyrovik.enigma2recordplugin.manager.OnProfileChangedListener;
import com.cyrovik.enigma2recordplugin.profile.Enigma2Device;
import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;
import com.cyrovik.enigma2recordplugin.profile.Tuner;

import java.util.ArrayList;
import java.util.List;

public class BoxInfoFragment extends PreferenceDetailsFragment implements OnProfileChangedListener {

    /**
     * Root layout that the tuner text views are added to and removed from.
     */
    private LinearLayout rootView;

    private static final String TAG = "BoxInfoFragment";

    /**
     * Stays null when the plugin service was dead at construction; initViews then returns early,
     * and neither listener registration nor refresh takes place.
     */
    private ProfileManager profileManager;
    private Profile profile;
    private TextView enigmaView;
    private TextView webIfView;
    private TextView fpView;
    private TextView imageView;
    private TextView e2modelView;
    private TextView lanIpView;
    private TextView lanDHCPView;
    private TextView lanMacView;
    private TextView lanMaskView;
    private TextView lanGwView;
    private TextView hddFreeView;
    private TextView hddModelView;
    private TextView hddCapacityView;
    /**
     * Tuner views added by earlier initViews calls, so the next call can take them out of rootView
     * before adding new ones.
     */
    private List<TextView> tunerViews;

    @Override
    public Fragment getPreviousFragment() {
        ProfileOverviewFragment fragment = new ProfileOverviewFragment();
        putKeysToFragment(fragment);
        return fragment;
    }


    public BoxInfoFragment() {
        try {
            this.profileManager = PluginService.getInstance().getProfileManager();
        } catch (ServiceDeadException e) {
            Log_.dataThrowable(e, getActivity());
            e.printStackTrace();
        }
        tunerViews = new ArrayList<TextView>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = (LinearLayout) inflater.inflate(R.layout.layout_box_info, container, false);

        // Needed for onCreateOptionsMenu to be called, which adds the refresh item.
        setHasOptionsMenu(true);

        enigmaView = (TextView) rootView.findViewById(R.id.enigmaVersion);
        webIfView = (TextView) rootView.findViewById(R.id.webIfVersion);
        fpView = (TextView) rootView.findViewById(R.id.fpVersion);
        imageView = (TextView) rootView.findViewById(R.id.imageVersion);
        e2modelView = (TextView) rootView.findViewById(R.id.e2model);
        lanIpView = (TextView) rootView.findViewById(R.id.lanIP);
        lanDHCPView = (TextView) rootView.findViewById(R.id.lanDHCP);
        lanMacView = (TextView) rootView.findViewById(R.id.lanMac);
        lanMaskView = (TextView) rootView.findViewById(R.id.lanMask);
        lanGwView = (TextView) rootView.findViewById(R.id.lanGW);
        hddFreeView = (TextView) rootView.findViewById(R.id.hddFree);
        hddModelView = (TextView) rootView.findViewById(R.id.hddModel);
        hddCapacityView = (TextView) rootView.findViewById(R.id.hddCapacity);

        // Fills the views at once; onStart runs initViews again.
        initViews();

        return rootView;

    }

    private void initViews() {
        if (profileManager == null) {
            return;
        }
        this.profile = profileManager.getProfile(profileId);

        // Without this step each call would stack another set of tuner lines under the old ones.
        for (TextView tunerView : tunerViews) {
            rootView.removeView(tunerView);
        }

        Enigma2Device device = profileManager.getDeviceToProfile(profileId);
        // With no device stored, the fixed views keep the text they already had and no tuner lines
        // are added.
        if (device != null) {

            setText(enigmaView, R.string.enigmaVersion, device.getEnigmaVersion());
            setText(webIfView, R.string.webIfVersion, device.getWebifversion());
            setText(fpView, R.string.fpVersion, device.getFpversion());
            setText(imageView, R.string.imageVersion, device.getImageVersion());
            setText(e2modelView, R.string.model, device.getE2model());

            setText(lanIpView, R.string.ip, device.getLanip());
            setText(lanDHCPView, R.string.dhcp, device.getLandhcp());
            setText(lanMacView, R.string.mac, device.getLanmac());
            setText(lanMaskView, R.string.mask, device.getLanmask());
            setText(lanGwView, R.string.gw, device.getLangw());

            setText(hddFreeView, R.string.freeSpace, device.getHddFree());
            setText(hddCapacityView, R.string.capacity, device.getHddCapacity());
            setText(hddModelView, R.string.hddModel, device.getHddModel());

            // Each tuner adds two lines at the end of rootView, so a box with 2 tuners adds 4
            // views.
            for (Tuner tuner : device.getTuners()) {
                TextView tunerName = new TextView(getActivity());
                TextView tunerType = new TextView(getActivity());
                tunerViews.add(tunerName);
                tunerViews.add(tunerType);
                rootView.addView(tunerName);
                rootView.addView(tunerType);

                tunerName.setText(getString(R.string.name) + ": " + tuner.getName());
                tunerType.setText(getString(R.string.type) + ": " + tuner.getType());

            }


        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with removal in onStop. A dead service leaves nothing to
        // register with.
        if (profileManager != null) {
            profileManager.addOnProfileChangedListener(this);
        }
        initViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (profileManager != null) {
            profileManager.removeOnProfileChangedListener(this);
        }
    }

    @Override
    public void profileConnectionChanged(long profile) {

    }

    @Override
    public void profileAboutChangedSuccessful(long profile) {
        initViews();
    }

    @Override
    public void profileAboutChangeFailed(long profile) {
        // The old text stays on screen; only a short no-connection message is shown.
        Toast.makeText(getActivity(), R.string.noConnection, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_box_info, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh_box_info) {
            // The result comes back through profileAboutChangedSuccessful or
            // profileAboutChangeFailed while the listener is registered. With a dead service
            // there is nothing to refresh, but the item still counts as handled.
            if (profileManager != null) {
                profileManager.refreshBoxInfo(profileId);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
