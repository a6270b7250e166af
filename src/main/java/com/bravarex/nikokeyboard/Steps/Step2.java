/*
 * Second setup step: requires this app's keyboard to be the system default before the stepper can
 * advance. When the view is created, the button is either hidden and a status text shown, if the
 * default input method already belongs to this package, or it opens the system input method
 * picker. While the fragment is resumed, two receivers are registered: one for input method
 * changes, and one for the in-app FILTER_DEFAULT_NIKO_KEYBOARD action, which switches the same
 * views to the done state. nextIf reads the secure setting afresh on every call.
 */
package com.bravarex.nikokeyboard.Steps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.fcannizzaro.materialstepper.AbstractStep;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.Interfaces.iCallback;
import com.bravarex.nikokeyboard.R;
import com.bravarex.nikokeyboard.Receivers.InputMethodChangeReceiver;

public class Step2 extends AbstractStep {

	/**
	 * Custom broadcast action that marks the keyboard as default; defaultReceiver handles it.
	 */
	public static final String FILTER_DEFAULT_NIKO_KEYBOARD = "nikoKeyboardDefault";
	private final InputMethodChangeReceiver inputMethodReceiver = new InputMethodChangeReceiver();
	/**
	 * Uses button and statusText, which onViewCreated assigns before onResume registers this
	 * receiver.
	 */
	private final BroadcastReceiver defaultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			button.setVisibility(View.INVISIBLE);
			statusText.setVisibility(View.VISIBLE);
		}
	};
	private View view;
	private TextView statusText;
	private Button button;
	private iCallback callback;
	private final View.OnClickListener clickListener =
		this::showInputMethodPicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement iCallback or this cast throws ClassCastException.
		callback = (iCallback) getActivity();
		AppMain.logGoogleAnalytics("Setup Step 2");
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		mFirebaseAnalytics.logEvent("setup_step_2", new Bundle());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Always writes 1 under "click", whatever the user has done.
		outState.putInt("click", 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_wizard_step2, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Looks views up through the field stored in onCreateView, which is the same view passed
		// in here.
		statusText = this.view.findViewById(R.id.textView_selected);
		button = this.view.findViewById(R.id.button_set);
		if (isDefaultKeyboard()) {
			button.setVisibility(View.INVISIBLE);
			statusText.setVisibility(View.VISIBLE);
		} else {
			button.setOnClickListener(clickListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
		// Both receivers are not exported, so the custom action has to be broadcast from within
		// this app; registering on every resume is balanced by unregistering in onPause.
		ContextCompat.registerReceiver(getActivity(), inputMethodReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		IntentFilter defaultFilter = new IntentFilter(FILTER_DEFAULT_NIKO_KEYBOARD);
		ContextCompat.registerReceiver(getActivity(), defaultReceiver, defaultFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(inputMethodReceiver);
		getActivity().unregisterReceiver(defaultReceiver);
	}

	@Override
	public void onStepVisible() {
		if (callback != null) {
			callback.callback("Step2");
		}
	}

	@Override
	public String name() {
		return "";
	}

	@Override
	public String error() {
		// Null while detached; otherwise the warning that asks the user to make the keyboard
		// default.
		if (!isAdded()) {
			return null;
		}
		return AppMain.getInstance().getString(R.string.warning_default_niko);
	}

	@Override
	public boolean nextIf() {
		return isDefaultKeyboard();
	}

	private boolean isDefaultKeyboard() {
		if (!isAdded()) {
			return false;
		}
		// DEFAULT_INPUT_METHOD holds a component id of the form package/service, so a substring
		// match on the package name is enough: this app's id contains its package, another
		// keyboard's id does not.
		String packageName = getActivity().getPackageName();
		String defaultInput = Settings.Secure.getString(getActivity().getContentResolver(),
			Settings.Secure.DEFAULT_INPUT_METHOD);
		return defaultInput.contains(packageName);
	}

	private void showInputMethodPicker(View view) {
		// Only opens the system chooser; the done state is set later by onViewCreated or by
		// defaultReceiver, not here.
		InputMethodManager imManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imManager != null) {
			imManager.showInputMethodPicker();
		}
	}

	@Override
	public boolean isOptional() {
		return false;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNext() {

	}

	@Override
	public void onPrevious() {

	}

	@Override
	public String optional() {
		return "";
	}
}
