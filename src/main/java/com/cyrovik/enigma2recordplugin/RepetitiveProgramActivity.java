/*
 * Shows a program handed over in the intent extras and turns it into a repeat filter. The text
 * views show the title, the channel, the zero-padded start and end times and the weekday name. One
 * spinner picks the repeat type and hides the weekday row for daily; the other picks a profile
 * from ProfileManager. The button builds the filter from the extras and both spinner positions,
 * stores it through the running PluginService's timer manager and asks the service to program the
 * repeat filters. It closes the activity whether or not the service was reachable.
 */
package com.cyrovik.enigma2recordplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyrovik.enigma2recordplugin.profile.Profile;
import com.cyrovik.enigma2recordplugin.profile.ProfileManager;

import java.text.DateFormatSymbols;
import java.util.List;

/**
 * Creates a repeat filter for the program PluginService hands over in the extras: the program's
 * title, channel and times, daily or weekly on its weekday, for the chosen profile.
 */
public class RepetitiveProgramActivity extends Activity {

    private static final String TAG = "RepetitiveProgramActivity";

    /**
     * Two digits, so 8 gives "08".
     */
    public static String getHumanRedableHour(int value) {
        // Values from 10 up are returned unchanged, so 12 stays "12"; the same helper serves both
        // hours and minutes.
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * The name of a Calendar.DAY_OF_WEEK value in the language of the context.
     */
    public static String getHumanReadableWeekday(int weekday, Context context) {
        // getWeekdays() leaves index 0 empty, so the array is indexed directly by Calendar.SUNDAY
        // (1) to Calendar.SATURDAY (7).
        return DateFormatSymbols.getInstance(context.getResources().getConfiguration().locale).getWeekdays()[weekday];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repetitive_program);

        Bundle extras = getIntent().getExtras();
        // A missing int extra reads as 0, so an absent time shows as 00.
        final int channelId = extras.getInt("channelId");
        final String title = extras.getString("programTitle");
        final int startHour = extras.getInt("startHour");
        final int startMinute = extras.getInt("startMinute");
        final int endHour = extras.getInt("endHour");
        final int endMinute = extras.getInt("endMinute");
        final int weekday = extras.getInt("weekday");

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.title) + ": " + title);
        ((TextView) findViewById(R.id.channel)).setText(getString(R.string.channel) + ": " + extras.getString("channelDisplayName"));
        ((TextView) findViewById(R.id.starttime)).setText(getString(R.string.startTime) + ": " + getHumanRedableHour(startHour) + ":" + getHumanRedableHour(startMinute));
        ((TextView) findViewById(R.id.endtime)).setText(getString(R.string.endTime) + ": " + getHumanRedableHour(endHour) + ":" + getHumanRedableHour(endMinute));
        final TextView weekdayView = (TextView) findViewById(R.id.weekday);
        // Stays visible until the spinner's selection callback runs; selecting daily, position 0,
        // hides it.
        weekdayView.setText(getString(R.string.weekday) + ": " + getHumanReadableWeekday(weekday, this));

        // position 0 is daily, 1 weekly: the repeat types of ProgramFilter
        final Spinner repeatSpinner = (Spinner) findViewById(R.id.spinner);
        repeatSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.daily), getString(R.string.weekly)}));
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift
                // when the repeat type changes.
                weekdayView.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // profileNames is filled in the same order as this list, so a spinner position indexes
        // straight back into profiles.
        final List<Profile> profiles = new ProfileManager(this).getAllProfiles();
        String[] profileNames = new String[profiles.size()];
        for (int i = 0; i < profileNames.length; i++) {
            profileNames[i] = profiles.get(i).getProfileName();
        }
        final Spinner profileSpinner = (Spinner) findViewById(R.id.spinner2);
        profileSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, profileNames));

        ((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long profileId = profiles.get(profileSpinner.getSelectedItemPosition()).getProfileId();
                // -1 marks a filter that has not been stored; the weekday is passed even when the
                // daily type is selected.
                ProgramFilter filter = new ProgramFilter(-1, channelId, title, startHour, startMinute, endHour, endMinute,
                        repeatSpinner.getSelectedItemPosition(), weekday, profileId);
                try {
                    PluginService service = PluginService.getInstance();
                    service.getTimerManager().addProgramFilter(filter);
                    // Called right after the add, so the service programs a filter list that
                    // already holds the new filter.
                    service.programRepetitivePrograms();
                } catch (ServiceDeadException e) {
                    Log_.dataThrowable(e, RepetitiveProgramActivity.this);
                    e.printStackTrace();
                }
                // Reached after success and after a dead service alike; when getInstance throws,
                // the filter is not stored.
                finish();
            }
        });
    }
}
