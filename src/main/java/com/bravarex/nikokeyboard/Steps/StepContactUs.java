/*
 * Optional contact step whose two buttons each open an external web page with an ACTION_VIEW
 * intent, leaving the choice of app to the system. Creating the step logs a contact analytics
 * event. The step never blocks progress: nextIf is always true, and the error text is empty while
 * attached and null when detached.
 */
package com.bravarex.nikokeyboard.Steps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.github.fcannizzaro.materialstepper.AbstractStep;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.R;

public class StepContactUs extends AbstractStep {

	private View view;
	private FirebaseAnalytics mFirebaseAnalytics;
	private int clickCount = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppMain.logGoogleAnalytics("Setup Step contact");
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		mFirebaseAnalytics.logEvent("setup_step_contact", new Bundle());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("click", clickCount);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_wizard_contact, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Both buttons are looked up through the view stored in onCreateView, so this depends on
		// onCreateView having run first.
		final Button fbButton = this.view.findViewById(R.id.fb_button);
		final Button webButton = this.view.findViewById(R.id.web_button);

		fbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ACTION_VIEW with an https URI lets the system choose a browser or a matching app
				// to show the page.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/example.page/"));
				startActivity(browserIntent);
			}
		});

		webButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://vendor.example"));
				startActivity(browserIntent);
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
		// Always true, so the user may move on without tapping either button.
		return true;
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
