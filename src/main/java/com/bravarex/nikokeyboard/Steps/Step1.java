/*
 * First setup step: checks whether any input method from this app's package is enabled, and blocks
 * moving on until it is. When the view is created, the enabled flag comes from the saved state if
 * there is one, or else from a live query of the input method manager. If the keyboard is not
 * enabled, the button opens the system input method settings and also starts
 * CheckKeyboardActiveService. The flag is assigned only in handleKeyboardActivationState and
 * survives recreation through onSaveInstanceState. The host activity receives "Step1" through
 * iCallback each time the step becomes visible.
 */
package com.bravarex.nikokeyboard.Steps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.fcannizzaro.materialstepper.AbstractStep;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.Interfaces.iCallback;
import com.bravarex.nikokeyboard.R;
import com.bravarex.nikokeyboard.Services.CheckKeyboardActiveService;

import java.util.List;

public class Step1 extends AbstractStep {

	/**
	 * Cached result of the enabled check; nextIf reads it and onSaveInstanceState stores it under
	 * "keyboard_active".
	 */
	private boolean keyboardActive;
	private iCallback callback;
	/**
	 * Method reference bound to this fragment; it is attached to the button only while the
	 * keyboard is not yet enabled.
	 */
	private final View.OnClickListener settingsClickListener =
		this::openInputMethodSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement iCallback or this cast throws ClassCastException; a
		// null activity leaves callback null, which onStepVisible tolerates.
		callback = (iCallback) getActivity();
		AppMain.logGoogleAnalytics("Setup Step 1");
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity());
		mFirebaseAnalytics.logEvent("setup_step_1", new Bundle());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Clears the click listener so the button no longer refers to this fragment; both lookups
		// are guarded because the view or the button may be absent.
		if (getView() != null) {
			Button btnSetActive = getView().findViewById(R.id.button_set);
			if (btnSetActive != null) {
				btnSetActive.setOnClickListener(null);
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wizard_step1, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Needs the inflated view to find the button and status text, which is why this runs here
		// rather than in onCreate.
		handleKeyboardActivationState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Persisted so that a recreated fragment reuses the last known state instead of querying
		// the system again.
		outState.putBoolean("keyboard_active", keyboardActive);
	}

	@Override
	public void onStepVisible() {
		if (callback != null) {
			callback.callback("Step1");
		}
	}

	private void openInputMethodSettings(View view) {
		// Start the keyboard check service
		Intent serviceIntent = new Intent(requireActivity(), CheckKeyboardActiveService.class);

		// Open the system input method settings
		Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
		// NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		// The settings screen is started with request code 0 before the service is started.
		startActivityForResult(intent, 0);

		requireActivity().startService(serviceIntent);
	}

	@Override
	public String name() {
		return "";
	}

	@Override
	public String error() {
		// When the fragment is no longer attached, this shows a toast and terminates the process;
		// otherwise it returns the enable-keyboard warning resource.
		if (!isAdded()) {
			Toast.makeText(AppMain.getInstance(), "Please restart the app!", Toast.LENGTH_LONG).show();
			System.exit(0);
			return "Please restart the app and don't choose Hardware!";
		}
		return AppMain.getInstance().getString(R.string.warning_enable_niko);
	}

	@Override
	public boolean nextIf() {
		// Returns the cached flag rather than querying the system, so it changes only when
		// handleKeyboardActivationState runs again.
		return keyboardActive;
	}

	@Override
	public String optional() {
		return "";
	}

	@Override
	public boolean isOptional() {
		return false;
	}

	// handles initial state and saved state of the enable keyboard button
	public void handleKeyboardActivationState(Bundle savedInstanceState) {
		View root = getView();
		if (root == null) {
			return;
		}
		TextView selectedTv = root.findViewById(R.id.textView_selected);
		// A saved state takes priority over a live query, so after recreation the flag is whatever
		// was last saved.
		if (savedInstanceState != null) {
			keyboardActive = savedInstanceState.getBoolean("keyboard_active");
		} else {
			keyboardActive = isInputMethodEnabled();
		}
		Button btnSetActive = root.findViewById(R.id.button_set);
		// INVISIBLE hides the button but keeps its layout space; no listener is attached in this
		// branch.
		if (keyboardActive) {
			btnSetActive.setVisibility(View.INVISIBLE);
			selectedTv.setVisibility(View.VISIBLE);
		} else {
			btnSetActive.setOnClickListener(settingsClickListener);
		}
	}

	// controls visibility of the loading overlay
	public void showLoadingOverlay() {
		View root = getView();
		if (root != null) {
			LinearLayout loadingLayout = root.findViewById(R.id.loading_layout);
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	// controls visibility of the loading overlay
	public void hideLoadingOverlay() {
		View root = getView();
		if (root != null) {
			LinearLayout loadingLayout = root.findViewById(R.id.loading_layout);
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * True when any enabled input method belongs to this app's package; if only other apps'
	 * keyboards are enabled, no package matches and the result is false. It also returns false
	 * when detached or when the input method service is unavailable.
	 */
	public boolean isInputMethodEnabled() {
		boolean isEnabled = false;

		Context activity = getActivity();
		if (activity == null) {
			return false;
		}
		String activityPackage = activity.getPackageName();

		InputMethodManager imm = (InputMethodManager)
			activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> inputMethodList = null;

		if (imm != null) {
			inputMethodList = imm.getEnabledInputMethodList();
		}

		if (inputMethodList != null) {
			for (InputMethodInfo info : inputMethodList) {
				String imePackage = info.getPackageName();
				if (activityPackage.equals(imePackage)) {
					isEnabled = true;
					break;
				}
			}
		}

		return isEnabled;
	}
}
