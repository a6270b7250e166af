/*
 * Setup step whose button takes the user to the system app-details settings page for this app's
 * package. If no activity handles that screen, it falls back to the general list of installed
 * applications. Creating the step logs a work-in-background analytics event.
 */
package com.bravarex.nikokeyboard.Steps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.github.fcannizzaro.materialstepper.AbstractStep;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.R;

public class StepResolveStartInBackgroundPermission extends AbstractStep {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppMain.logGoogleAnalytics("Work in background");
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		mFirebaseAnalytics.logEvent("setup_work_background", new Bundle());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_permission_resolve_flutter_local_notifications,
			container,
			false);
		// The listener is wired in onCreateView right after inflation, on the view that is then
		// returned.
		Button button = v.findViewById(R.id.button_set);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppDetailsSettings();
			}
		});
		return v;
	}

	private void openAppDetailsSettings() {
		final String packageName = AppMain.getInstance().getPackageName();

		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// The package: scheme selects this app's own details page; a package name p gives
			// "package:p".
			intent.setData(Uri.parse("package:" + packageName));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			startActivity(intent);
		}
	}


	@Override
	public String name() {
		return "";
	}

}
