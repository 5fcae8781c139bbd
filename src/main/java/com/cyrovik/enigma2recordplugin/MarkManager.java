/*
 * Records which programs are marked for each profile as sets of id strings in the "prefs"
 * SharedPreferences, keyed by profile id. It mirrors marks to the plugin host by adding or
 * removing the plugin's icon on the UI thread. The queries that cover all profiles loop over every
 * profile id from the profile manager and declare ServiceDeadException. An icon is removed only
 * when no profile still marks the program. firstProgramId prunes ids below a threshold without
 * touching icons.
 */
package com.cyrovik.enigma2recordplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Set;

import org.priviren.devplugin.Program;

public class MarkManager {
	private static final String TAG = "MarkManager";

	private Context context;
	private SharedPreferences prefs;

	public MarkManager(final Context context) {
		super();
		this.context = context;
		this.prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	/**
	 * Profile 7 gives "P-7-MarkedPrograms".
	 */
	private static String getMarkKey(long profileId) {
		return "P-" + profileId + "-MarkedPrograms";
	}

	public void markProgram(final Program program, long profileId) {
		long id = program.getId();
		Log_.data(TAG, "markProgram " + id, context);
		// The stored set is copied before it is changed, since a set returned by getStringSet must
		// not be modified in place.
		Set<String> s = new HashSet<>(prefs.getStringSet(getMarkKey(profileId), new HashSet<String>()));
		s.add(String.valueOf(id));
		SharedPreferences.Editor edit = prefs.edit();
		edit.putStringSet(getMarkKey(profileId), s);
		// commit writes synchronously, so the mark is stored before the icon is requested.
		edit.commit();
		try {
			// The icon update is posted to the UI thread; failures there are only logged, so the
			// stored mark stays even if the host call fails.
			PluginService.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						PluginService.getInstance().getPluginManager().markProgramWithIcon(program, PluginService.class.getCanonicalName());
					} catch (Throwable e) {
						e.printStackTrace();
						Log_.dataThrowable(e, context);
					}
				}
			});
		} catch (Throwable e) {
			Log_.dataThrowable(e, context);
			e.printStackTrace();
		}
	}

	public void unmarkProgram(final Program programToremove, long profileId) {
		long id = programToremove.getId();
		Log_.data(TAG, "unmarkProgram " + id, context);
		Set<String> s = new HashSet<>(prefs.getStringSet(getMarkKey(profileId), new HashSet<String>()));
		s.remove(String.valueOf(id));
		SharedPreferences.Editor edit = prefs.edit();
		edit.putStringSet(getMarkKey(profileId), s);
		edit.commit();
		try {
			// All profiles are checked after this profile's entry is removed, so the icon stays
			// while another profile still marks the program.
			if (!isProgramMarked(id)) {
				PluginService.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							PluginService.getInstance().getPluginManager().unmarkProgramWithIcon(programToremove, PluginService.class.getCanonicalName());
						} catch (Throwable e) {
							e.printStackTrace();
							Log_.dataThrowable(e, context);
						}
					}
				});
			}
		} catch (Throwable e) {
			Log_.dataThrowable(e, context);
			e.printStackTrace();
		}
	}

	/**
	 * @return true if program is marked for profile
	 */
	public boolean isProgramMarked(long programId, long profileId) {
		Set<String> s = prefs.getStringSet(getMarkKey(profileId), new HashSet<String>());
		return s.contains(String.valueOf(programId));
	}

	/**
	 * @return true if program is marked in any profile
	 */
	public boolean isProgramMarked(long programId) throws ServiceDeadException {
		// Returns at the first profile holding the id; with no profiles the result is false.
		for (Long profileId : PluginService.getInstance().getProfileManager().getAllProfileIds()) {
			if (isProgramMarked(programId, profileId)) {
				return true;
			}
		}
		return false;
	}

	public void removeAllMarkedPrograms(long profileId) {
		// The set is read before its key is removed; unmarkProgram then finds nothing left to
		// remove for this profile and only decides whether to drop the icon.
		Set<String> idList = prefs.getStringSet(getMarkKey(profileId), new HashSet<String>());
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(getMarkKey(profileId));
		edit.commit();

		for (String idStr : idList) {
			try {
				long id = Long.valueOf(idStr);
				Program p = PluginService.getInstance().getPluginManager().getProgramWithId(id);
				unmarkProgram(p, profileId);
			} catch (NumberFormatException | RemoteException
					| ServiceDeadException e) {
				Log_.dataThrowable(e, context);
				e.printStackTrace();
			}
		}
	}

	public Set<Long> getMarkedPrograms(long profileId) {
		Set<String> idList = prefs.getStringSet(getMarkKey(profileId), new HashSet<String>());
		Set<Long> out = new HashSet<>();
		// Unparseable entries are logged and left out of the result.
		for (String idStr : idList) {
			try {
				out.add(Long.valueOf(idStr));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Log_.dataThrowable(e, context);
			}
		}
		return out;
	}

	public Set<Long> getMarkedPrograms() throws ServiceDeadException {
		Set<Long> out = new HashSet<>();
		// Union across profiles; an id marked in several profiles appears once.
		for (Long profileId : PluginService.getInstance().getProfileManager().getAllProfileIds()) {
			out.addAll(getMarkedPrograms(profileId));
		}
		return out;
	}

	public void unmarkProgramFromAllProfiles(Program p) throws ServiceDeadException {
		for (Long profileId : PluginService.getInstance().getProfileManager().getAllProfileIds()) {
			unmarkProgram(p, profileId);
		}
	}

	/**
	 * Applies the pruning to every profile; a ServiceDeadException is logged here instead of being
	 * thrown.
	 */
	public void firstProgramId(final long fId) {
		try {
			for (Long profileId : PluginService.getInstance().getProfileManager().getAllProfileIds()) {
				firstProgramId(fId, profileId);
			}
		} catch (ServiceDeadException e) {
			e.printStackTrace();
			Log_.dataThrowable(e, context);
		}
	}

	// drops marked program ids lower than fId for the profile
	private void firstProgramId(final long fId, final long profileId) {
		Set<String> idList = new HashSet<>(prefs.getStringSet(getMarkKey(profileId), new HashSet<String>()));

		Set<String> idListforRemove = new HashSet<>();
		for (String idStr : idList) {
			// With fId 100 and stored {"95","100","120"}, only "95" is removed; a non-numeric
			// entry makes Long.valueOf throw out of this method.
			if (Long.valueOf(idStr) < fId) {
				idListforRemove.add(idStr);
			}
		}
		// Preferences are written only when something was removed.
		if (!idListforRemove.isEmpty()) {
			for (String s : idListforRemove) {
				idList.remove(s);
			}
			SharedPreferences.Editor edit = prefs.edit();
			edit.putStringSet(getMarkKey(profileId), idList);
			edit.commit();
		}
	}
}
