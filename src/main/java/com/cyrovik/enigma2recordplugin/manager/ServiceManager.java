/*
 * Keeps a per-profile copy of the receiver's bouquets and services in the database, maps channel
 * ids to those stored services, and passes service-list events on to registered listeners.
 * refreshServiceTable marks the profile as syncing, announces the start, and runs a
 * ServiceListTask. Its response handler clears the mark, rewrites the profile's services on
 * success, and reports success or one of two failure kinds. The class implements
 * OnServiceChangedListener itself, so each event method fans out to every registered listener. The
 * channel-assignment methods delegate to ChannelAssignmentTable; autoCollateChannelsToServices
 * pairs channels with stored services by name.
 */
package com.cyrovik.enigma2recordplugin.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrovik.enigma2recordplugin.Enigma2Bouquet;
import com.cyrovik.enigma2recordplugin.Enigma2Service;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.PluginService;
import com.cyrovik.enigma2recordplugin.connect.response.ServiceListResponse;
import com.cyrovik.enigma2recordplugin.connect.response.ServiceListResponseListener;
import com.cyrovik.enigma2recordplugin.db.BouquetTable;
import com.cyrovik.enigma2recordplugin.db.ChannelAssignmentTable;
import com.cyrovik.enigma2recordplugin.db.ServiceTable;
import com.cyrovik.enigma2recordplugin.enigma2.task.ServiceListTask;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.priviren.devplugin.Channel;

public class ServiceManager implements OnServiceChangedListener {

    private static final String TAG = "ServiceManager";
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified: the loop
     * walks a snapshot taken when iteration began.
     */
    private List<OnServiceChangedListener> serviceChangedListeners;
    private ChannelAssignmentTable channelTable;
    private ServiceTable serviceTable;
    private BouquetTable bouquetTable;
    private Context context;
    /**
     * Ids of profiles whose refresh is in flight; refreshServiceTable checks it so a second call
     * for the same profile starts no second task.
     */
    private Set<Long> syncing;

    public ServiceManager(Context context, OnServiceChangedListener listener) {

        this.context = context;
        this.serviceChangedListeners = new CopyOnWriteArrayList<>();
        // A null listener is skipped here, so the notification loops never call through null for
        // the constructor's argument.
        if (listener != null) {

            serviceChangedListeners.add(listener);
        }
        channelTable = new ChannelAssignmentTable(context);
        serviceTable = new ServiceTable(context);
        bouquetTable = new BouquetTable(context);
        syncing = new HashSet<>();
    }

    public String getServiceReferenceFromChannelId(int channelId, long profileId){

        return this.channelTable.getServiceReferenceFromChannelId(channelId, profileId);
    }

    public void addOnServiceChangedListener(OnServiceChangedListener listener) {

        this.serviceChangedListeners.add(listener);
    }

    public void removeOnServiceChangedListener(OnServiceChangedListener listener) {

        this.serviceChangedListeners.remove(listener);
    }

    public long getServiceIdFromChannelId(int channelId, long profileId){

        return channelTable.getServiceIdFromChannelId(channelId, profileId);
    }

    public int getChannelIdFromServiceId(long serviceId){

        return channelTable.getChannelIdFromServiceId((int)serviceId);
    }

    public int getChannelIdFromServiceReference(String serviceReference, long profileId) {

        return channelTable.getChannelIdFromServiceReference(serviceReference, profileId);
    }

    public boolean
    hasServices(long profileId){

        // A count of zero, for a profile never synced or one whose list came back empty, gives
        // false.
        long serviceCount = this.serviceTable.getServicesCount(profileId);
        return serviceCount > 0;
    }

    /**
     * Listeners get serviceListChangeStarted before the task runs, then exactly one of changed,
     * failed with no connection, or failed for an unknown cause when the response arrives.
     */
    public void refreshServiceTable(final long profileId) {
        if (!isSyncing(profileId)) {
            syncing.add(profileId);
            serviceListChangeStarted(profileId);
            ServiceListResponseListener listener = new ServiceListResponseListener() {
                @Override
                public void response(ServiceListResponse response) {
                    // Cleared before the outcome is checked, so a failed refresh does not block
                    // later refreshes for this profile.
                    syncing.remove(profileId);

                    if (response.wasSuccessful()) {
                        List<Enigma2Bouquet> bouquets = response.getBouquets();
                        // Old services of the profile go before the new ones are written, so
                        // services dropped on the receiver do not stay in the table.
                        serviceTable.deleteAllServicesFromProfile(profileId);

                        for (Enigma2Bouquet bouquet : bouquets) {
                            String bouquetName = bouquet.getName();
                            // Each bouquet gets a new row, and its returned id links the bouquet's
                            // services to it in the next call; the profile id is narrowed to int
                            // for this table.
                            long newBouquetId = bouquetTable.addBouquet(bouquetName, (int)profileId);
                            List<Enigma2Service> services = bouquet.getServices();
                            serviceTable.addServices(newBouquetId, services, profileId);
                        }

                        // Stores the profile id under "lastServiceSync" before listeners hear of
                        // the change.
                        PluginService.setPreferenceNow(context, "lastServiceSync", profileId);
                        serviceListChanged(profileId);
                    } else if (response.wasFailureNoConnection()){
                        serviceListChangeFailedNoConnection(profileId);
                    } else {
                        serviceListChangeFailedUnknownCause(profileId);
                    }
                }
            };

            ServiceListTask task = new ServiceListTask(context, listener, profileId);
            task.exceute();
        } else {
            // A duplicate call only logs; callers still learn the result through the events of the
            // refresh already running.
            Log.i(TAG, "services are already syncing");
        }
    }

    public boolean isSyncing(long profileId) {
        return syncing.contains(profileId);
    }

    /**
     * Collates the channels to their best matching services in the database
     * and stores up to three collated channel ids in a SharedPreference.
     * Also removes old collations for same services.
     *
     * @param channels the channels to collate
     * @param profileId the id of profile
     */
    public void autoCollateChannelsToServices(List<Channel> channels, long profileId) {
        // Holds at most three ids, those of the first matched channels in list order; with five
        // matches, only the first three are stored.
        Set<String> collatedChannelIds = new HashSet<>();

        for (int i = 0; i < channels.size(); i++) {
            Channel channel = channels.get(i);
            String channelTitle = channel.getChannelName();
            int channelId = channel.getChannelId();
            long bestServiceId = serviceTable.findBestServiceForName(channelTitle, profileId);

            // A negative id means no service matched the name, and the channel keeps whatever
            // assignment it had.
            if (bestServiceId >= 0) {
                // Clearing the service's old channel and the channel's old service first keeps the
                // mapping one to one. For example, if service 7 belonged to channel 12 and channel
                // 30 now matches it, 12 loses 7 and 30 loses its old service before 30 is paired
                // with 7.
                channelTable.removeService(bestServiceId);
                channelTable.removeChannel(channelId, profileId);
                channelTable.addChannel(channelId, bestServiceId);

                if (collatedChannelIds.size() < 3) {
                    String channelIdString = String.valueOf(channelId);

                    collatedChannelIds.add(channelIdString);
                }
            }
        }

        // The set is written even when empty, replacing the earlier value; commit writes
        // synchronously.
        SharedPreferences sharedPref = context.getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet("ac", collatedChannelIds);
        editor.commit();
    }

    public Enigma2Service getServiceFromServiceId(long serviceId) {

        return serviceTable.getServiceFromServiceId(serviceId);
    }

    public List<Enigma2Bouquet> getAllBouquets(long profileId) {

        return bouquetTable.getAllBouquetsWithServices(profileId);
    }

    public void addChannel(int channelId, long serviceId) {
        this.channelTable.addChannel(channelId, serviceId);
    }

    public void removeChannel(int channelId, long profileId) {
        // A negative id means the channel has no assigned service, so nothing is removed.
        long serviceId = channelTable.getServiceIdFromChannelId(channelId, profileId);

        // Both sides of the pairing are removed, the channel row and the service row.
        if (serviceId >= 0) {
            channelTable.removeChannel(channelId, profileId);
            channelTable.removeService(serviceId);
        }
    }

    public List<Long> getServiceIdsForServiceName(String serviceName, long profileId) {

        return this.serviceTable.getServiceIdsForServiceName(serviceName, profileId);
    }

    @Override
    public void serviceListChanged(long profileId) {
        try {
            for (OnServiceChangedListener listener : serviceChangedListeners) {
                listener.serviceListChanged(profileId);
            }
        } catch (ConcurrentModificationException e) {
            Log_.dataThrowable(e, context);
            e.printStackTrace();
            // Restarts the notification from the first listener. The list is copy-on-write, so a
            // listener that adds or removes listeners does not lead here.
            serviceListChanged(profileId);
        }
    }

    @Override
    public void serviceListChangeFailedNoConnection(long profileId) {
        try {
            for (OnServiceChangedListener listener : serviceChangedListeners) {
                listener.serviceListChangeFailedNoConnection(profileId);
            }
        } catch (ConcurrentModificationException e) {
            Log_.dataThrowable(e, context);
            e.printStackTrace();
            // As in serviceListChanged, a retry sends the event again to listeners that already
            // received it.
            serviceListChangeFailedNoConnection(profileId);
        }
    }

    @Override
    public void serviceListChangeFailedUnknownCause(long profileId) {
        try {
            for (OnServiceChangedListener listener : serviceChangedListeners) {
                listener.serviceListChangeFailedUnknownCause(profileId);
            }
        } catch (ConcurrentModificationException e) {
            Log_.dataThrowable(e, context);
            e.printStackTrace();
            serviceListChangeFailedUnknownCause(profileId);
        }
    }

    @Override
    public void serviceListChangeStarted(long profileId) {
        try {
            // Listeners hear of the start synchronously, before refreshServiceTable creates the
            // task.
            for (OnServiceChangedListener listener : serviceChangedListeners) {
                listener.serviceListChangeStarted(profileId);
            }
        } catch (ConcurrentModificationException e) {
            Log_.dataThrowable(e, context);
            e.printStackTrace();
            serviceListChangeStarted(profileId);
        }
    }
}
