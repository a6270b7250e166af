/*
 * Optional setup step with one button that opens SettingsActivity, marked as launched from the
 * live preview, and counts each tap. clickCount starts at 1, rises on each tap, and is saved and
 * restored under "click". nextIf lets the stepper go on only once the count exceeds 1, that is,
 * after at least one tap. The error text is empty while attached and null when detached.
 */
package com.bravarex.nikokeyboard.Steps;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.github.fcannizzaro.materialstepper.AbstractStep;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.SettingsActivity;
import com.bravarex.nikokeyboard.R;

public class Step3 extends AbstractStep {

	private View view;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * A value of 1 means no tap yet; the first tap makes it 2 and unlocks nextIf.
	 */
	private int clickCount = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the saved count and keeps the default of 1 when the key is absent.
		if (savedInstanceState != null) clickCount = savedInstanceState.getInt("click", clickCount);
		AppMain.logGoogleAnalytics("Setup Step 3");
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		mFirebaseAnalytics.logEvent("setup_step_3", new Bundle());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("click", clickCount);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_wizard_step3, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Button button = this.view.findViewById(R.id.button_settings);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getContext(), SettingsActivity.class);
				intent.putExtra("extra_launch_source", SettingsActivity.LaunchSource.LIVE_PREVIEW);
				startActivity(intent);
				// Incremented after startActivity returns, so a launch that throws leaves the
				// count unchanged.
				clickCount++;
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
		return (clickCount > 1);
	}

	@Override
	public boolean isOptional() {
		return true;
	}

	@Override
	public void onNext() {

	}

	@Override
	public void onPrevious() {

	}
}
