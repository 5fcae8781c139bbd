/*
 * Shows the profile's repeat filters in a vertical list backed by RepAdapter. The adapter gets
 * this fragment, the profile id and the timer manager from the base class, which is the running
 * service's manager whenever the service is alive.
 */
package com.cyrovik.enigma2recordplugin.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrovik.enigma2recordplugin.R;

/**
 * The repeat filters of the profile; a click on one opens the dialog that deletes it.
 */
public class RepetitiveProgramsFragment extends PreferenceDetailsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_zuordnung, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RepAdapter(this, profileId, getTimerManager()));
        return rootView;
    }
}
