/*
 * RecyclerView adapter showing the repetitive program filters of one profile, or a single "no
 * programs" row when there are none. The filters come from TimerManager, and currType decides
 * which layout every row uses and how many rows exist. refreshTypes announces removal of all
 * current rows and then insertion of the rows for the new state. That call is what switches
 * between the list and the placeholder after a filter is deleted through the row's delete dialog.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrovik.enigma2recordplugin.DialogBuilder;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.ProgramFilter;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.RepetitiveProgramActivity;
import com.cyrovik.enigma2recordplugin.ServiceDeadException;
import com.cyrovik.enigma2recordplugin.manager.ServiceManager;
import com.cyrovik.enigma2recordplugin.manager.TimerManager;
import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;

import java.util.List;

/**
 * Adapter to show Repetitive program filters
 */
public class RepAdapter extends RecyclerView.Adapter<RepAdapter.ViewHolder> {

    private static final String TAG = "TasksAdapter";

    /**
     * show all programs
     */
    private static final int TYPE_PROGRAMS = 0;
    /**
     * show "no programs" layout
     */
    private static final int TYPE_NO_PROGRAMS = 1;
    /**
     * One type for all rows: TYPE_PROGRAMS means one row per filter, TYPE_NO_PROGRAMS means
     * exactly one placeholder row.
     */
    private int currType = TYPE_PROGRAMS;

    private Context context;
    private RepetitiveProgramsFragment fragment;
    private long profileId;
    private TimerManager timerManager;
    private List<ProgramFilter> filters;
    private ServiceManager serviceManager;

    /**
     * Nothing observes the adapter yet when refreshTypes runs here, so its notifications have no
     * effect; the call mainly fixes currType from the loaded filters.
     */
    public RepAdapter(final RepetitiveProgramsFragment fragment, long profileId, TimerManager timerManager) {
        context = fragment.getActivity();
        this.fragment = fragment;
        this.profileId = profileId;
        this.timerManager = timerManager;

        /*
         * Get all filters
         */
        this.filters = timerManager.getProgramFilters(profileId);
        /*
         * get service manager to use
         */
        serviceManager = new ServiceManager(context, null);
        /*
         * get the current type
         */
        refreshTypes();
    }

    /**
     * refresh the current type if not refreshed automatically
     */
    public void refreshTypes(){
        // Removals are announced first using the current counts, then the type is chosen from the
        // filters in memory and the new rows are announced.
        int i;
        /*
         * remove the current items
         */
        if(currType == TYPE_PROGRAMS){
            // Counting down keeps each announced index inside the shrinking list. After a delete,
            // filters is already one shorter, so e.g. with three filters and one deleted, two
            // removals are announced here.
            for(i = filters.size() -1; i >= 0; i--){
                notifyItemRemoved(i);
            }
        }else if(currType == TYPE_NO_PROGRAMS){
            notifyItemRemoved(0);
            // The "no programs" row shows an empty list, so the filters are loaded again to see
            // the ones added since.
            filters = timerManager.getProgramFilters(profileId);
        }

        // In the empty case only the placeholder is inserted; otherwise the list is reloaded, e.g.
        // two remaining filters give two insertions at 0 and 1.
        int newType = getType();
        if(newType == TYPE_NO_PROGRAMS){
            currType = newType;
            notifyItemInserted(0);
        }else if(newType == TYPE_PROGRAMS){
            currType = newType;
            // The filters are reloaded here when some exist; in the empty case the list stays as
            // it is.
            filters = timerManager.getProgramFilters(profileId);
            for(i = 0; i < filters.size(); i++){
                notifyItemInserted(i);
            }
        }
    }
    /**
     * get a info about the current tasks state
     * @return one of {@link #TYPE_NO_PROGRAMS}, {@link #TYPE_PROGRAMS}
     */
    private int getType(){
        // Decided only from the filters in memory, without asking TimerManager.
        int type = TYPE_NO_PROGRAMS;
        if(!filters.isEmpty()){
            type = TYPE_PROGRAMS;
        }
        return type;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        //check if there is only the no programs view
        int resource;
        // The view type is always currType, so all rows share one layout.
        if(viewType == TYPE_NO_PROGRAMS){
            resource = R.layout.item_no_programs;
        }else{
            resource = R.layout.repetitive_info;
        }

        v = LayoutInflater.from(context).inflate(resource, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Only filter rows are bound; the placeholder layout needs no data.
        int type = holder.getItemViewType();
        if(type == TYPE_PROGRAMS){
            final ProgramFilter filter = filters.get(position);

            View view = holder.view;

            /*
             * find all views
             */
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView starttime = (TextView) view.findViewById(R.id.starttime);
            TextView endtime = (TextView) view.findViewById(R.id.endtime);
            TextView channelView = (TextView) view.findViewById(R.id.channel);
            TextView repView = (TextView) view.findViewById(R.id.repetitive);
            TextView weekdayView = (TextView) view.findViewById(R.id.weekday);
            TextView profileView = (TextView) view.findViewById(R.id.profile);

            /*
             * set texts
             */
            fragment.setText(title, R.string.title, filter.getTitle());

            // Hour and minute each go through getHumanRedableHour and are joined with a colon.
            String startString = context.getString(R.string.startTime) + ": " + RepetitiveProgramActivity.getHumanRedableHour(filter.getStartHour()) + ":" + RepetitiveProgramActivity.getHumanRedableHour(filter.getStartMinute());
            starttime.setText(startString);

            String endString = context.getString(R.string.endTime) + ": " + RepetitiveProgramActivity.getHumanRedableHour(filter.getEndHour()) + ":" + RepetitiveProgramActivity.getHumanRedableHour(filter.getEndMinute());
            endtime.setText(endString);

            String channelName = "";
            // When the plugin service is dead, the exception is logged and the channel label is
            // left empty.
            try {
                channelName = PluginService.getInstance().getChannelForId(filter.getChannelId()).getChannelName();
            } catch (ServiceDeadException e) {
                Log_.dataThrowable(e, context);
                e.printStackTrace();
            }
            String repetitive = context.getString(R.string.daily);
            // repeat type 1 means weekly on a fixed weekday
            if(filter.getRepeatType() == 1){
                repetitive = context.getString(R.string.weekly);
            }
            // The profile is looked up on every bind; if it is missing, the label shows without a
            // name.
            ProfileManager profileManager = new ProfileManager(context);
            Profile profile = profileManager.getProfile(profileId);
            String profileName = "";
            if(profile != null){
                profileName = profile.getProfileName();
            }
            fragment.setText(channelView, R.string.channel, channelName);
            fragment.setText(repView, R.string.repetitive, repetitive);
            // The weekday row is shown only for weekly filters; INVISIBLE keeps its space so the
            // row height stays the same.
            if(filter.getRepeatType() == 1){
                weekdayView.setVisibility(View.VISIBLE);
                fragment.setText(weekdayView, R.string.weekday, RepetitiveProgramActivity.getHumanReadableWeekday(filter.getWeekday(), context));
            }else{
                weekdayView.setVisibility(View.INVISIBLE);
            }
            fragment.setText(profileView, R.string.profile, profileName);
            // A click opens the delete dialog with the filter's id; the Runnable updates this
            // adapter after the filter is deleted.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //delete current item
                    //message for user
                    DialogBuilder.buildDeleteRepetitiveProgramDialog(context, timerManager,
                            filter.getId(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    /*
                                     * remove this from filters
                                     */
                                    filters.remove(filter);
                                    // The position is read when the callback runs, since the
                                    // bind-time position can be stale after earlier removals.
                                    notifyItemRemoved(holder.getAdapterPosition());
                                    /*
                                     * show "no programs" layout if needed
                                     */
                                    refreshTypes();
                                }
                            }).show();

                }
            });
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, so a type change needs refreshTypes to replace all
        // rows.
        return currType;
    }

    @Override
    public int getItemCount() {
        // The placeholder state always counts one row, whatever the filters list holds.
        if(currType == TYPE_PROGRAMS){
            return filters.size();
        }else{
            //show only the "no programs" layout
            return 1;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        //holder to bind
        public View view;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }


}
