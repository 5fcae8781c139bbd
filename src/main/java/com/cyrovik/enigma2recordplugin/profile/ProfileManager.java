/*
 * Profile data goes through one ProfileTable and one LocationTable built from the given Context;
 * the other per-profile tables are opened only while a profile is deleted. Receiver queries run
 * through AboutTask and LocationTask, whose response listeners write results back into the tables.
 * About results are then announced to the registered OnProfileChangedListeners, while location
 * results go to an optional SimpleCompletedListener. The setter methods write straight to the
 * tables and notify no one, so code holding a Profile must reload it to see changes.
 */
package com.cyrovik.enigma2recordplugin.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.cyrovik.enigma2recordplugin.Enigma2Location;
import com.cyrovik.enigma2recordplugin.Log_;
import com.cyrovik.enigma2recordplugin.MarkManager;
import com.cyrovik.enigma2recordplugin.R;
import com.cyrovik.enigma2recordplugin.connect.response.AboutResponse;
import com.cyrovik.enigma2recordplugin.connect.response.AboutResponseListener;
import com.cyrovik.enigma2recordplugin.connect.response.ListResponse;
import com.cyrovik.enigma2recordplugin.connect.response.ListResponseListener;
import com.cyrovik.enigma2recordplugin.db.ChannelAssignmentTable;
import com.cyrovik.enigma2recordplugin.db.LocationTable;
import com.cyrovik.enigma2recordplugin.db.ProfileTable;
import com.cyrovik.enigma2recordplugin.db.RepetitiveProgramsTable;
import com.cyrovik.enigma2recordplugin.db.ServiceTable;
import com.cyrovik.enigma2recordplugin.enigma2.task.AboutTask;
import com.cyrovik.enigma2recordplugin.enigma2.task.LocationTask;
import com.cyrovik.enigma2recordplugin.enigma2.task.WOLTask;
import com.cyrovik.enigma2recordplugin.manager.OnProfileChangedListener;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProfileManager {


	private ProfileTable profileTable;
	private LocationTable locationTable;
	private Context context;
	private List<OnProfileChangedListener> profileChangedListeners;

	public ProfileManager (Context context) {
		this.context = context;
		profileTable = new ProfileTable(context);
		locationTable = new LocationTable(context);
		profileChangedListeners = new CopyOnWriteArrayList<OnProfileChangedListener>();
	}	
	
	public void addOnProfileChangedListener (OnProfileChangedListener onProfileChangedListener) {
		profileChangedListeners.add(onProfileChangedListener);
	}
	
	public void removeOnProfileChangedListener (OnProfileChangedListener onProfileChangedListener) {
		profileChangedListeners.remove(onProfileChangedListener);
	}

	public List<Profile> getAllProfiles () {
		return profileTable.getAllProfiles();
	}
	
	public Profile getProfile (long profileId) {
		return profileTable.getProfile(profileId);
	}

	/**
	 * Removes the profile row, then its channel assignments, services, repetitive-program filters
	 * and locations, then its preference keys, then its marked programs; no listener is notified
	 * of the deletion.
	 */
	public void deleteProfile (long profileId) {
		ChannelAssignmentTable assignmentTable = new ChannelAssignmentTable(context);
		RepetitiveProgramsTable repetitiveProgramsTable = new RepetitiveProgramsTable(context);
		ServiceTable serviceTable = new ServiceTable(context);

		profileTable.deleteProfile(profileId);
		assignmentTable.deleteAllServicesFromProfile(profileId);
		serviceTable.deleteAllServicesFromProfile(profileId);
		repetitiveProgramsTable.deleteAllFilterFromProfile(profileId);

		locationTable.deleteLocationsForProfile(profileId);

		SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Keys are matched on the prefix P<id>- including the dash, so deleting profile 1 removes
		// P1-foo but leaves P12-foo, which belongs to profile 12. Removals are only staged in the
		// editor until commit, so the key set being looped over does not change during the loop.
		for (String key : sharedPreferences.getAll().keySet()) {
			if (key.startsWith("P" + profileId + "-")) {
				editor.remove(key);
			}
		}
		// commit writes synchronously, so the keys are gone by the time deleteProfile returns.
		editor.commit();

		MarkManager markManager = new MarkManager(context);
		markManager.removeAllMarkedPrograms(profileId);
	}
	
	public long getProfilesCount () {
		return profileTable.getRowCount();
	}
	
	public List<Long> getAllProfileIds () {
		return profileTable.getAllProfileIds();
	}
	
	
	
	/**
	 * On success the device details are saved before profileAboutChangedSuccessful runs, so a
	 * listener that calls getDeviceToProfile sees the new data; on failure the previously stored
	 * details stay and only profileAboutChangeFailed is fired.
	 */
	public void refreshBoxInfo (final long profileId) {
		new AboutTask(context, new AboutResponseListener () {
			
			@Override
			public void response(AboutResponse response) {
				if (response.wasSuccessful()) {
					profileTable.setDeviceInformationsForProfile(response.getDevice(), profileId);
					profileAboutChangedSuccessful(profileId);
				} else {
					profileAboutChangeFailed(profileId);
				}
			}
		}, profileId).exceute();
	}
	
	/**
	 * The listener list is copy-on-write, so a listener may add or remove listeners while it is
	 * notified; each listener registered when the loop began is called once.
	 */
	private void profileConnectionChanged (long profileId) {
		try {
			for (OnProfileChangedListener listener : profileChangedListeners) {
				listener.profileConnectionChanged(profileId);
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
			//Hat was anderes geändert, daher nochmal aufrufen
			profileConnectionChanged(profileId);
		}	
	}
	
	/**
	 * If a listener throws ConcurrentModificationException, the loop restarts from the first
	 * listener, so listeners called before the throw receive the same event again, and it keeps
	 * restarting as long as the exception recurs.
	 */
	private void profileAboutChangedSuccessful (long profileId) {
		try {
			for (OnProfileChangedListener listener : profileChangedListeners) {
				listener.profileAboutChangedSuccessful(profileId);
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
			//Hat was anderes geändert, daher nochmal aufrufen
			profileAboutChangedSuccessful(profileId);
		}	
	}
	
	/**
	 * Same restart rule as profileAboutChangedSuccessful: listeners reached before the exception
	 * hear about the failure again on each retry.
	 */
	private void profileAboutChangeFailed (long profileId) {
		try {
			for (OnProfileChangedListener listener : profileChangedListeners) {
				listener.profileAboutChangeFailed(profileId);
			}
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
			//Hat was anderes geändert, daher nochmal aufrufen
			profileAboutChangeFailed(profileId);
		}	
	}
	
	/**
	 * Reads back whatever refreshBoxInfo last saved through the same ProfileTable.
	 */
	public Enigma2Device getDeviceToProfile (long profileId) {
		return profileTable.getDeviceToProfile(profileId);	
	}
	
	
	/**
	 * On failure a toast is shown and listener.failed is called, so callers waiting on completion
	 * go on. The listener may be null.
	 */
	public void refreshLocations (final long profileId, final SimpleCompletedListener listener) {
		new LocationTask(context, new ListResponseListener() {
			
			@Override
			public void response(ListResponse response) {
				if (response.wasSuccessful()) {
					List<String> locations = response.getList();
					setLocationsForProfile(locations, profileId);
					if (listener != null) {
						listener.completed();
					}
				} else {
					// Only a no-connection failure gets its own message; every other failure shows
					// the generic unknown-error text.
					int text;
					if (response.wasFailureNoConnection()) {
						text = R.string.noConnection;
					} else {
						text = R.string.unknownError;
					}
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
					if (listener != null) {
						listener.failed();
					}
				}
			}
		}, profileId).exceute();
	}
	
	public List<Enigma2Location> getLocations (long profileId) {
		return locationTable.getLocationsForProfile(profileId);
	}
	
	/**
	 * Deletes before adding, so the given list replaces the stored locations instead of being
	 * appended to them; an empty list leaves the profile with no locations.
	 */
	public void setLocationsForProfile (List<String> locations, long profileId) {
		removeLocationsForProfile(profileId);
		locationTable.addLocationsForProfile(locations, profileId);
	}
	
	public void removeLocationsForProfile (long profileId) {
		locationTable.deleteLocationsForProfile(profileId);
	}
	
	/**
	 * Takes profileId first but passes locationId first to the table, unlike setDescriptionType
	 * and setDefaultAfterEvent, which take the value first.
	 */
	public void setDefaultLocation (long profileId, long locationId) {
		profileTable.setDefaultLocation(locationId, profileId);
	}
	
	public void setDescriptionType (int descriptionType, long profileId) {
		profileTable.setDescriptionType(descriptionType, profileId);
		
	}
	public void setDefaultAfterEvent (int defaultAfterEvent, long profileId) {
		profileTable.setDefaultAfterEvent(defaultAfterEvent, profileId);
	}

	public String getLocationById(long locationId) {
		return locationTable.getLocationById(locationId);
	}

	/**
	 * A NullPointerException thrown by execute is logged through Log_ and not rethrown, despite
	 * the throws clause; one thrown by the WOLTask constructor, outside the try, still propagates.
	 */
	public void wakeUpDevice(long profileId) throws NullPointerException {

		WOLTask wolTask = new WOLTask(context, profileId);
		try {
			wolTask.execute();
		} catch (NullPointerException e) {
			Log_.dataThrowable(e, context);
		}
	}
}
