/*
 * Lists the channels subscribed through the plugin manager for one profile, each beside the
 * Enigma2 service assigned to it, or shows a single placeholder row while that profile's services
 * sync or when it has none. The constructor fetches the channel list, builds channelMap from the
 * ServiceManager and loads the bouquets, then getCurrentType picks one view type for every row.
 * Tapping an allowed channel opens a dialog of bouquets and their services. Choosing a service
 * rewrites the assignment in the ServiceManager and updates channelMap in place. The
 * ServiceManager callbacks reload the map and bouquets and call refreshViewTypes, which turns each
 * change of mode into item notifications that match getItemCount.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrovik.enigma2recordplugin.DialogBuilder;
import com.cyrovik.enigma2recordplugin.Enigma2Bouquet;
import com.cyrovik.enigma2recordplugin.Enigma2Service;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.MyApplication;
import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.ServiceDeadException;
import com.cyrovik.enigma2recordplugin.manager.OnServiceChangedListener;
import com.cyrovik.enigma2recordplugin.manager.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.priviren.devplugin.Channel;

public class AssignAdapter extends RecyclerView.Adapter<AssignAdapter.ViewHolder> implements OnServiceChangedListener {

    private static final String TAG = "AssignAdapter";
    /**
     * Null when the constructor could not fetch the subscribed channels; getItemCount then reports
     * zero rows.
     */
    private List<Channel> channelList;
    private ServiceManager serviceManager;
    /**
     * Holds an entry for every channel in channelList, with a null value when the channel has no
     * assigned service.
     */
    private Map<Channel, Enigma2Service> channelMap;

    private Context context;

    private List<Enigma2Bouquet> bouquets;
    /**
     * A negative value means no host, which the no-services button answers with the no-host dialog
     * instead of a refresh.
     */
    private long profileId;
    /**
     * One of the TYPE_ constants, used for every row; set in the constructor and afterwards only
     * in refreshViewTypes, so getItemCount and the notifications sent stay in step.
     */
    private int currentViewType;

    private static final int TYPE_CHANNEL = 0;
    private static final int TYPE_SERVICE_SYNCING = 1;
    private static final int TYPE_NO_SERVICES = 2;
    private SharedPreferences prefs;
    /**
     * Copy of the string set stored under "ac"; the whole set is written back after each addition.
     */
    private Set<String> acknowledgedIds;

    /**
     * Sends a removal and an insertion at each position, so the count never changes but every row
     * is rebound; with 3 rows that is remove 0, insert 0, remove 1, insert 1, remove 2, insert 2.
     */
    public void reloadAdapter() {
        final int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            this.notifyItemRemoved(i);
            this.notifyItemInserted(i);
        }
    }



    /**
     * Linear search that returns the first channel with the given id, or null when none matches.
     */
    private Channel getChannelFromId(int channelId) {
        for (Channel c : channelList) {
            if (c.getChannelId() == channelId) {
                return c;
            }
        }
        return null;
    }


    /**
     * Replaces the map rather than clearing it. A service id below zero stands for no assignment
     * and leaves a null value, so every channel still gets a key. Needs channelList and
     * serviceManager to be set first.
     */
    private void loadChannelMap() {
        channelMap = new HashMap<>();
        for (Channel channel : channelList) {
            long serviceId = serviceManager.getServiceIdFromChannelId(channel.getChannelId(), profileId);
            Enigma2Service service = null;
            if (serviceId >= 0) {
                service = this.serviceManager.getServiceFromServiceId(serviceId);
            }
            channelMap.put(channel, service);
        }
    }

    public int getCurrentType() {
        // Syncing is checked first, so a profile that has no services yet but is fetching them
        // shows the syncing row rather than the empty one.
        if (serviceManager.isSyncing(profileId)) {
            return TYPE_SERVICE_SYNCING;
        }
        if (!serviceManager.hasServices(profileId)) {
            return TYPE_NO_SERVICES;
        }
        return TYPE_CHANNEL;
    }


    @Override
    public int getItemViewType(int position) {
        // The type does not depend on position: the list is either all channel rows or one
        // placeholder.
        return currentViewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v ;
        final int layout;
               switch (viewType) {
            case TYPE_CHANNEL:
                layout = R.layout.zuordnungs_item;
                break;
            case TYPE_SERVICE_SYNCING:
                layout = R.layout.item_services_syncing;
                break;
            case TYPE_NO_SERVICES:
                layout = R.layout.item_no_services;
                break;
            // Any value other than the three TYPE_ constants cannot be inflated here.
            default: throw new IllegalArgumentException("Illegal viewtype " + viewType);
        }
        LayoutInflater layoutinflater = LayoutInflater.from(parent.getContext());
        v = layoutinflater.inflate(layout, parent, false);
        return new AssignAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AssignAdapter.ViewHolder holder, final int position) {
        final ViewHolder viewHolder = holder ;
        // The syncing placeholder needs no binding, so only the channel and no-services types are
        // handled.
        if (viewHolder.getItemViewType() == TYPE_CHANNEL) {
            View content = viewHolder.view;
            final TextView channelTextView = ((TextView) content.findViewById(R.id.textView));
            final TextView textView = ((TextView) content.findViewById(R.id.textView2));

            final Channel channel = channelList.get(position);
            channelTextView.setText(channel.getChannelName());

            // The keys are the same Channel objects taken from channelList, both in loadChannelMap
            // and on selection.
            final Enigma2Service service = channelMap.get(channel);
            if(service != null) {
                textView.setText(service.getName());
            } else {
                // Clears text that a recycled row may still carry from another channel.
                textView.setText("");
            }

            // Allowed channels are black and open the assignment dialog; the others are grey and
            // open the unlock dialog instead.
            if (MyApplication.isAllowedToUse(context, channelList.get(position))) {
                channelTextView.setTextColor(Color.BLACK);
                textView.setTextColor(Color.BLACK);
                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read at click time rather than using the bound position, because rows
                        // may have moved since binding; the same value is used later to redraw the
                        // row.
                        final int adapterPosition = viewHolder.getAdapterPosition();
                        final Channel clickedChannel = channelList.get(adapterPosition);
                        LinearLayout content = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.zuordnung_dlg, null, false);
                        final ExpandableListView listView = (ExpandableListView) content.findViewById(R.id.listView);
                        List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
                        List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

                        // One group per bouquet and one child per service, in list order, so the
                        // group and child positions in onChildClick index straight back into
                        // bouquets and getServices.
                        for (Enigma2Bouquet bouquet : bouquets) {
                            String name = bouquet.getName();
                            Map<String, String> curGroupMap = new HashMap<String, String>();
                            groupData.add(curGroupMap);
                            curGroupMap.put("NAME", name);
                            List<Map<String, String>> children = new ArrayList<Map<String, String>>();
                            for (Enigma2Service service : bouquet.getServices()) {
                                Map<String, String> curChildMap = new HashMap<String, String>();
                                children.add(curChildMap);
                                curChildMap.put("NAME", service.getName());
                            }
                            childData.add(children);
                        }

                        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                                context,
                                groupData,
                                android.R.layout.simple_expandable_list_item_1,
                                new String[]{"NAME"},
                                new int[]{android.R.id.text1},
                                childData,
                                android.R.layout.simple_expandable_list_item_2,
                                new String[]{"NAME"},
                                new int[]{android.R.id.text2});

                        listView.setAdapter(adapter);
                        listView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
                        listView.setItemsCanFocus(false);
                        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
                        dlgBuilder.setTitle(clickedChannel.getChannelName());
                        dlgBuilder.setView(content);
                        dlgBuilder.setNegativeButton(R.string.cancel, null);
                        // Created before the child listener so that the listener can dismiss it.
                        final AlertDialog dlg = dlgBuilder.create();
                        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                            @Override
                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                // With a dead plugin service the click does nothing and the dialog
                                // stays open.
                                if (!PluginService.isDead()) {
                                    List<Enigma2Service> services = bouquets.get(groupPosition).getServices();
                                    final Enigma2Service selectedService = services.get(childPosition);
                                    int channelId = clickedChannel.getChannelId();
                                    serviceManager.removeChannel(channelId, profileId);
                                    serviceManager.addChannel(channelId, selectedService.getServiceId());
                                    dlg.dismiss();
                                    // Updating the map and notifying just this position redraws
                                    // the row with the new service name without rebuilding the
                                    // whole map.
                                    channelMap.put(clickedChannel,selectedService);
                                    notifyItemChanged(adapterPosition);
                                    // Stores channel ids only while the set holds fewer than
                                    // three; sets of size 0, 1 and 2 each accept one more id and
                                    // size 3 accepts none, and an id already present leaves the
                                    // size unchanged.
                                    if (acknowledgedIds.size()<3) {
                                        acknowledgedIds.add(String.valueOf(clickedChannel.getChannelId()));
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putStringSet("ac", acknowledgedIds);
                                        // commit writes synchronously; the set handed over is the
                                        // adapter's own copy, not the one returned by
                                        // getStringSet.
                                        editor.commit();
                                        if (!MyApplication.apfelsalt) {
                                            // Rebinds every row, so each one runs the
                                            // isAllowedToUse check again and resets its colours
                                            // and click listener.
                                            reloadAdapter();
                                        }
                                    }

                                }
                                // Returning false leaves the click unconsumed by this listener.
                                return false;
                            }
                        });
                        dlg.show();

                    }
                });
            } else {
                channelTextView.setTextColor(Color.GRAY);
                textView.setTextColor(Color.GRAY);
                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogBuilder.buildUnlockDialog(context, null).show();
                    }
                });
            }

        } else if (viewHolder.getItemViewType() == TYPE_NO_SERVICES) {
            View content = viewHolder.view;
            ((Button) content.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (profileId < 0) {
                        DialogBuilder.buildNoHostDialog(context).show();
                    } else {
                        try {
                            // A refresh already under way makes a second one pointless, so the
                            // click ends here after logging.
                            if (PluginService.getInstance().makesCompleteRefresh(profileId)) {
                                Log.w(TAG, "services are already refreshing " + profileId);
                                return;
                            }
                        } catch (ServiceDeadException e) {
                            // When ServiceDeadException is thrown the check is skipped and the
                            // refresh below is still requested.
                            Log_.dataThrowable(e, context);
                            e.printStackTrace();
                        }
                        serviceManager.refreshServiceTable(profileId);
                        // Lets the placeholder switch to the syncing row at once if the manager
                        // now reports syncing, without waiting for a callback.
                        refreshViewTypes();
                    }
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        if (currentViewType != TYPE_CHANNEL) {
            // Both placeholder types show exactly one row, whatever channelList holds.
            return 1;
        }
        if (channelList != null) {
            return channelList.size();
        }
        return 0;
    }

    /**
     * Sends notifications that match the item count change. For example, going from 5 channels to
     * a placeholder changes position 0 into the placeholder and removes 4 to 1, leaving one row.
     */
    public void refreshViewTypes() {
        int newType = getCurrentType();
        if (currentViewType == TYPE_CHANNEL && newType != TYPE_CHANNEL) {
            currentViewType = newType;
            // Counting down keeps each index valid as rows go; position 0 stays and becomes the
            // placeholder below.
            for (int i = channelList.size() - 1; i > 0; i--) {
                notifyItemRemoved(i);
            }
            // Without channels there was no row 0, so the placeholder row is a new one.
            if (channelList.isEmpty()) {
                notifyItemInserted(0);
            } else {
                notifyItemChanged(0);
            }
        } else if (newType == TYPE_CHANNEL) {
            // The old rows go, one placeholder or every channel row, and each channel row comes
            // in, so the count goes from the old count to size. This assumes channelList is not
            // null.
            int oldCount = getItemCount();
            // Set only after the old count is read, because getItemCount depends on
            // currentViewType.
            currentViewType = newType;
            for (int i = oldCount - 1; i >= 0; i--) {
                notifyItemRemoved(i);
            }
            for (int i = 0; i < channelList.size(); i++) {
                notifyItemInserted(i);
            }
        } else {
            currentViewType = newType;
            // Syncing and no-services both have one row, so that single row is swapped, for
            // example from syncing to no services.
            notifyItemRemoved(0);
            notifyItemInserted(0);
        }
    }

    /**
     * Order matters: channels must be fetched before loadChannelMap, and currentViewType is
     * computed last. If fetching channels fails, the constructor returns with channelList null,
     * channelMap and bouquets unset and currentViewType at its default 0, which is TYPE_CHANNEL,
     * so getItemCount returns 0.
     */
    public AssignAdapter(Context context, long profileID) {
        this.context = context;
        this.profileId = profileID;
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // copy, the set returned by the preferences must not be modified
        acknowledgedIds = new HashSet<String>(prefs.getStringSet("ac",new HashSet<String>()));
        try {
            serviceManager = PluginService.getInstance().getServiceManager();
        } catch (ServiceDeadException e) {
            Log_.dataThrowable(e, context);
            e.printStackTrace();
        }
        try {
            channelList = PluginService.getInstance().getPluginManager().getSubscribedChannels();

        } catch (RemoteException e) {
            Log_.dataThrowable(e, context);
            e.printStackTrace();
            return;
        } catch (ServiceDeadException e) {
            Log_.dataThrowable(e, context);
            e.printStackTrace();
            return;
        }
        loadChannelMap();
        this.bouquets = serviceManager.getAllBouquets(profileID);
        currentViewType = getCurrentType();
    }

    @Override
    public void serviceListChangeStarted(long profile) {
        // Callbacks for other profiles are ignored; for this profile the list can switch to the
        // syncing row.
        if (profile == profileId) {
            refreshViewTypes();
        }
    }

    @Override
    public void serviceListChanged(long profile) {
        if (profile == profileId) {
            // The map and bouquets are reloaded before refreshViewTypes so the rows it rebinds
            // show the new assignments.
            loadChannelMap();
            this.bouquets = serviceManager.getAllBouquets(profile);
            refreshViewTypes();
        }
    }

    @Override
    public void serviceListChangeFailedNoConnection(long profile) {
        if (profile == profileId) {
            // Recomputes the type from the manager's current state, then shows the no-connection
            // message.
            refreshViewTypes();
            Toast.makeText(context, R.string.noConnection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void serviceListChangeFailedUnknownCause(long profile) {
        if (profile == profileId) {
            refreshViewTypes();
        }
    }


    /**
     * Keeps the inflated root so onBindViewHolder can find child views and attach click listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }
}
