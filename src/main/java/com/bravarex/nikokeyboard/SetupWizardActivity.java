/*
 * Fills the stepper with its pages and then lets StepperActivity create itself. When Play services
 * are ready, the wizard gets seven steps in a fixed order; otherwise it holds only the blank step.
 * Steps report which page is showing through callback, which logs it.
 */
package com.bravarex.nikokeyboard;

import android.os.Bundle;

import com.github.fcannizzaro.materialstepper.StepperActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.Interfaces.iCallback;
import com.bravarex.nikokeyboard.Steps.Step1;
import com.bravarex.nikokeyboard.Steps.Step2;
import com.bravarex.nikokeyboard.Steps.Step3;
import com.bravarex.nikokeyboard.Steps.StepBlank;
import com.bravarex.nikokeyboard.Steps.StepContactUs;
import com.bravarex.nikokeyboard.Steps.StepDisableAds;
import com.bravarex.nikokeyboard.Steps.StepItemLookup;
import com.bravarex.nikokeyboard.Steps.StepResolveStartInBackgroundPermission;

/**
 * The app's start: the setup steps, or only the request to update Play services when they are
 * missing.
 */
public class SetupWizardActivity extends StepperActivity implements iCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any result other than SUCCESS, whether missing, disabled or outdated, leads to the blank
        // step alone.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            addStep(new Step1());
            addStep(new Step2());
            addStep(new Step3());
            addStep(new StepItemLookup());
            addStep(new StepResolveStartInBackgroundPermission());
            addStep(new StepDisableAds());
            addStep(new StepContactUs());
        } else {
            addStep(new StepBlank());
        }
        // Runs after every addStep, so the stepper starts with the full list in place.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void callback(String step) {
        // Each shown step becomes one analytics event named after it; a step "Step2" logs "Setup
        // wizard shows Step2".
        AppMain.logGoogleAnalytics("Setup wizard shows " + step);
    }
}
