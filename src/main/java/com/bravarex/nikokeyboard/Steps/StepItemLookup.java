/*
 * Optional setup step with one switch that turns product lookup on or off through PreferenceUtils.
 * The switch is set from the stored preference before its listener is attached, and each toggle
 * writes the new value at once, so there is no separate save step. Progress is never blocked
 * because nextIf is always true.
 */
package com.bravarex.nikokeyboard.Steps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.annotation.Nullable;

import com.github.fcannizzaro.materialstepper.AbstractStep;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;
import com.bravarex.nikokeyboard.R;

public class StepItemLookup extends AbstractStep {

    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppMain.logGoogleAnalytics("Setup Step Item lookup");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseAnalytics.logEvent("setup_step_item_lookup", new Bundle());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_wizard_item_lookup, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Found through the view stored in onCreateView, so onCreateView must have run before
        // this.
        Switch swLookup = this.view.findViewById(R.id.sw_lookup);

        // Setting the checked state before adding the listener keeps this initial sync from
        // writing the preference back.
        swLookup.setChecked(PreferenceUtils.getLookUpProduct(getContext()));
        swLookup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Writes the new value immediately on every toggle, so leaving the step needs no
                // extra save.
                PreferenceUtils.setLookupProduct(getContext(), isChecked);
            }
        });
    }

    @Override
    public void onStepVisible() {
    }

    @Override
    public String name() {
        return "";
    }

    @Override
    public String optional() {
        return "";
    }

    @Override
    public String error() {
        if (!isAdded()) {
            return null;
        }

        return "";
    }

    @Override
    public boolean nextIf() {
        return true;
    }

    @Override
    public boolean isOptional() {
        // Optional and always passable, so the user can skip the switch entirely.
        return true;
    }

    @Override
    public void onNext() {

    }

    @Override
    public void onPrevious() {

    }
}
