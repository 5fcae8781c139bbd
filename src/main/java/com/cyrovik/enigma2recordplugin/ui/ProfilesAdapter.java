/*
 * RecyclerView adapter listing all profiles by name. Clicking a row opens that profile's overview
 * through the owning fragment's showFragment. A long click offers delete or wake-up. A deletion
 * reloads the list and also removes an open overview of that profile from the details frame. New
 * profiles are appended through addProfile, so the list and the adapter's notifications stay in
 * step.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.db.ProfileTable;
import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;

import java.util.List;

public class ProfilesAdapter extends RecyclerView.Adapter<ProfilesAdapter.ViewHolder> {

    /**
     * The activity is kept to reach its fragment manager when a profile is deleted; it is the same
     * object as the context.
     */
    private Activity activity;
    private Context context;
    private ProfileTable profileTable;
    private ProfileManager profileManager;
    /**
     * Loaded from ProfileTable when the adapter is built and replaced from ProfileManager after
     * each deletion; positions in this list are the adapter positions.
     */
    private List<Profile> profiles;
    /**
     * The fragment whose showFragment places the overview in the right frame.
     */
    private PreferenceFragment fragment;

    public ProfilesAdapter(Activity context, PreferenceFragment fragment){
        this.context = context;
        this.activity = context;
        profileManager = new ProfileManager(this.context);
        profileTable = new ProfileTable(this.context);
        profiles = profileTable.getAllProfiles();
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.profile_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        Profile profile = profiles.get(position);
        View view = holder.itemView;
        TextView textView = (TextView) view.findViewById(R.id.profileName);
        textView.setText(profile.getProfileName());

        // Kept final so the click and dialog listeners act on this row's profile even after
        // rebinding.
        final long profileId = profile.getProfileId();

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An index of -1 opens the overview without preselecting a section.
                showFragment(profileId, -1);
            }
        });

        //long click context menu
        view.setLongClickable(true);
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Item 0 of the contextActions array deletes the profile and item 1 wakes up the
                // device; any other index does nothing.
                AlertDialog alertDialog = new AlertDialog.Builder(context).setItems(R.array.contextActions, new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //delete profile
                        if(i == 0){
                            profileManager.deleteProfile(profileId);
                            // The list is reloaded from the manager; the row's position is read
                            // now, because the one captured at bind time can be stale after an
                            // earlier removal.
                            profiles = profileManager.getAllProfiles();
                            notifyItemRemoved(holder.getAdapterPosition());

                            FragmentManager fragmentManager = activity.getFragmentManager();
                            // An overview still showing the deleted profile in the details frame
                            // is removed, so no screen keeps editing a profile that no longer
                            // exists.
                            Fragment fragment = fragmentManager.findFragmentById(R.id.detailsFrame);

                            if (fragment != null) {
                                if (fragment instanceof ProfileOverviewFragment) {
                                    long id = ((ProfileOverviewFragment) fragment).profileId;
                                    if (id == profileId) {
                                        fragmentManager.beginTransaction().remove(fragment).commit();
                                    }
                                }
                            }
                        }else if(i == 1){

                            profileManager.wakeUpDevice(profileId);
                        }
                    }
                }).create();
                alertDialog.show();

                // Returning true consumes the long click, so the normal click does not follow.
                return true;
            }
        });
    }

    public void addProfile(long id){
        // The profile goes to the end of the list, so with three profiles the new one is announced
        // at position 3.
        Profile profile = profileManager.getProfile(id);
        profiles.add(profile);
        notifyItemInserted(profiles.size()-1);
    }

    /**
     * The index goes into KEY_INDEX so the overview can open a section directly. Passing false
     * means an overview already in the details frame is replaced rather than moved to the main
     * frame.
     */
    public void showFragment(long id, int index){
        ProfileOverviewFragment fragment = new ProfileOverviewFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(PreferenceFragment.KEY_PROFILE_ID, id);
        bundle.putInt(PreferenceFragment.KEY_INDEX, index);
        fragment.setArguments(bundle);
        this.fragment.showFragment(fragment, false);
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
