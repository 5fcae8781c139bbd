/*
 * Shows one of several DialogBuilder dialogs inside a dialog-themed activity, chosen by the int
 * extra "dialog" in the launching intent. The theme follows the "useDarkTheme" flag in the "prefs"
 * shared preferences, defaulting to dark, and is set before the dialog is built. The activity
 * finishes itself when paused, and for the profile list also when that dialog is dismissed.
 */
package com.cyrovik.enigma2recordplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class DialogActivity extends Activity{
	
	private static final String TAG = "DialogActivity";
	/**
	 * Intent extra keys: the names and ids go to the profile list (case 6), the filter id to case
	 * 8 and the profile id to case 7.
	 */
	public static final String KEY_PROFILE_NAMES = "profileNames";
	public static final String KEY_PROFILE_IDS = "profileIds";
	public static final String KEY_FILTER_ID = "filterId";
	public static final String KEY_PROFILE_ID = "profileId";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int whichDialog = getIntent().getIntExtra("dialog", -1);
		boolean useDarkTheme =	(getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("useDarkTheme", true));
		int theme = useDarkTheme
				? android.R.style.Theme_Holo_Dialog
				: android.R.style.Theme_Holo_Light_Dialog;
		this.setTheme(theme);
		AlertDialog dlg;
		// A missing "dialog" extra reads as -1 and, like any number other than 0, 2, 4, 5, 6, 7 or
		// 8, ends in the IllegalArgumentException below.
		switch(whichDialog){
			case 0:
				dlg = DialogBuilder.buildIpDialog(this);
				break;
			case 2:
				dlg = DialogBuilder.buildLookZuordnungDialog(this);
				break;
			case 4:
				dlg = DialogBuilder.buildUnlockDialog(this, this);
				break;
			case 5:
				dlg = DialogBuilder.buildRecordFailedDialog(this);
				break;
			case 7:
				long profileId = getIntent().getLongExtra(KEY_PROFILE_ID, -1L);
				dlg = DialogBuilder.buildRecordAdvancedDialog(this, profileId, DialogBuilder.advancedRecordListener);
				break;
			case 6:
				String[] profileNames = getIntent().getStringArrayExtra(KEY_PROFILE_NAMES);
				long[] profileIds = getIntent().getLongArrayExtra(KEY_PROFILE_IDS);
				dlg = DialogBuilder.buildSelectProfileListDialog(this, DialogBuilder.profileSelectedListener, profileNames, profileIds);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				break;
			case 8:
				long filterId = getIntent().getLongExtra(KEY_FILTER_ID, -1L);
				try {
					dlg = DialogBuilder.buildDeleteRepetitiveProgramDialog(this, PluginService.getInstance().getTimerManager(), filterId, new Runnable() {
						@Override
						public void run() {
							Toast toast = Toast.makeText(DialogActivity.this,R.string.deleteSuccessful , Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				} catch (ServiceDeadException e) {
					e.printStackTrace();
					dlg = null;
				}
				break;
			default:
				throw new IllegalArgumentException("Illegal dialog number " + whichDialog);
		}
		if(dlg != null) {
			dlg.show();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(Build.VERSION.SDK_INT == 23) {
			//Android 6 only: make the activity visible explicitly
			setVisible(true); 
		}
	}
}
