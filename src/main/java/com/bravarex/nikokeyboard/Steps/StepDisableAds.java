/*
 * Setup step that offers a button opening the pricing web page and never blocks progress. The
 * listener is attached right after inflation in onCreateView, and creating the step logs a
 * disable-ads analytics event. When the step becomes visible, the host is called back with null
 * instead of a step name. Although the step is marked as not optional, nextIf always returns true.
 */
package com.bravarex.nikokeyboard.Steps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.github.fcannizzaro.materialstepper.AbstractStep;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.Interfaces.iCallback;
import com.bravarex.nikokeyboard.R;

public class StepDisableAds extends AbstractStep {

	private iCallback callback;
	private View.OnClickListener clickListener =
		this::openPricingPage;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement iCallback or this cast throws ClassCastException.
		callback = (iCallback) getActivity();
		AppMain.logGoogleAnalytics("Setup Step Disable Ads");
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		mFirebaseAnalytics.logEvent("disable_ads", new Bundle());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wizard_disable_ads, container, false);
		// Wired here, directly on the freshly inflated view, so onViewCreated has nothing to set
		// up.
		view.findViewById(R.id.button_set).setOnClickListener(clickListener);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStepVisible() {
		if (callback != null) {
			// Passes null rather than a step name to the host callback.
			callback.callback(null);
		}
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
		return false;
	}


	@Override
	public void onNext() {

	}

	@Override
	public void onPrevious() {

	}

	private void openPricingPage(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the viewer start in a task separate from the setup screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.parse("https://vendor.example/pricing");
		Uri data = Uri.parse("https://vendor.example/pricing");
		intent.setData(data);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setData(uri);
			startActivity(intent);
		}
	}
}
