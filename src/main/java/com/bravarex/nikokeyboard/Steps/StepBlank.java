/*
 * Placeholder step that shows a blank layout and uses its name to ask the user to update Google
 * Play services and restart the app.
 */
package com.bravarex.nikokeyboard.Steps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.github.fcannizzaro.materialstepper.AbstractStep;
import com.bravarex.nikokeyboard.R;

public class StepBlank extends AbstractStep {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wizard_blank, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public String name() {
		// The embedded newline splits the message over two lines wherever the name is shown.
		return "Please, update google play services\nand restart the app";
	}
}
