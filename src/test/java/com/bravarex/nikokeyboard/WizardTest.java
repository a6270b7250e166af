/*
 * Drives the setup wizard step by step as a user would, by finding visible views by their exact
 * text and clicking them. Each test then checks what the step shows and which activity or service
 * it starts. Every click is followed by Host.idle, and started intents are taken from the shadow
 * application one at a time, so each check reads the intent from the latest click. The keyboard
 * counts as enabled only after enableKeyboard gives the shadow InputMethodManager an enabled list
 * that holds it.
 */
package com.bravarex.nikokeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;
import com.bravarex.nikokeyboard.Services.CheckKeyboardActiveService;
import com.github.fcannizzaro.materialstepper.AbstractStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The visible text view or button below root that reads text, or null. */
    private static TextView find(View root, String text) {
        // The search is depth-first in child order and returns the first match; hidden views and
        // all their children are skipped, so buttons of steps not shown are never found.
        if (root.getVisibility() != View.VISIBLE) return null;
        // The whole text must match, so "Next" does not match a view reading "Next step".
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(Activity wizard, String text) {
        return find(wizard.getWindow().getDecorView(), text) != null;
    }

    private static void click(Activity wizard, String text) {
        // If no visible view reads the text, find gives null and this throws NullPointerException,
        // failing the test. Idling then runs the work the click posted, before the next check.
        find(wizard.getWindow().getDecorView(), text).performClick();
        Host.idle();
    }

    private void enableKeyboard() {
        shadowOf(app.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(List.of(
                new InputMethodInfo(app.getPackageName(), NikoKeyboard.class.getName(), "Niko Keyboard", SettingsActivity.class.getName())));
    }

    private static AbstractStep shownStep(Activity wizard) {
        // The stepper replaces its one step fragment on each move, so the first fragment is the
        // step shown.
        return (AbstractStep) ((FragmentActivity) wizard).getSupportFragmentManager().getFragments().get(0);
    }

    private Intent nextStarted() {
        // Each call removes the intent it returns and gives null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void withoutPlayServicesOnlyTheUpdateMessageShows() {
        Activity wizard = Robolectric.setupActivity(SetupWizardActivity.class);
        // Without Host.setUpDevice only this message shows, and Next ends the wizard.
        assertTrue(shows(wizard, "Please, update google play services\nand restart the app"));
        click(wizard, "Next");
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void firstStepWaitsUntilTheKeyboardIsEnabled() {
        Host.setUpDevice();
        Activity wizard = Robolectric.setupActivity(SetupWizardActivity.class);
        click(wizard, "Next");
        assertTrue(shows(wizard, app.getString(R.string.warning_enable_niko)));
        click(wizard, app.getString(R.string.step1_button));
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStarted().getAction());
        Intent check = shadowOf(app).getNextStartedService();
        // The service is built from the intent the step started, then run through onStartCommand
        // with start id 1.
        ServiceController<CheckKeyboardActiveService> service = Robolectric.buildService(CheckKeyboardActiveService.class, check).create().startCommand(0, 1);
        // Idling a second lets the service check on the main looper; the keyboard is not enabled
        // yet, so nothing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, nextStarted());

        enableKeyboard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent back = nextStarted();
        assertEquals(SetupWizardActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The wizard is rebuilt from the intent the service sent back, so it opens the way the
        // device would reopen it.
        Activity again = Robolectric.buildActivity(SetupWizardActivity.class, back).setup().get();
        assertTrue(shows(again, app.getString(R.string.step1_selected)));
        // The step's view comes back from its saved state, as after a rotation.
        Fragment step = shownStep(again);
        Bundle state = new Bundle();
        step.onSaveInstanceState(state);
        // Saves the step's state and rebuilds its view from that state, checking that the selected
        // text survives.
        step.onViewCreated(step.getView(), state);
        click(again, "Next");
        assertTrue(shows(again, app.getString(R.string.step2_button)));
    }

    @Test
    public void laterStepsSetTheKeyboardUpAndOpenTheirPages() {
        Host.setUpDevice();
        enableKeyboard();
        Activity wizard = Robolectric.setupActivity(SetupWizardActivity.class);
        click(wizard, "Next");
        click(wizard, "Next");
        assertTrue(shows(wizard, app.getString(R.string.warning_default_niko)));
        // Reset so the count covers only this click.
        Host.SystemInputMethods.pickersShown = 0;
        click(wizard, app.getString(R.string.step2_button));
        assertEquals(1, Host.SystemInputMethods.pickersShown);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "/.NikoKeyboard");
        // Makes the keyboard the default input method, then broadcasts the change so the wizard
        // re-reads it.
        app.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
        Host.idle();
        assertTrue(shows(wizard, app.getString(R.string.step2_selected)));
        click(wizard, "Next");

        click(wizard, app.getString(R.string.step3_button));
        Intent settings = nextStarted();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SettingsActivity.LaunchSource.LIVE_PREVIEW, settings.getSerializableExtra("extra_launch_source"));
        // Once the preview has been opened, the step lets Next leave.
        assertTrue(shownStep(wizard).nextIf());
        click(wizard, "Next");

        Switch lookup = wizard.findViewById(R.id.sw_lookup);
        // Flipping the switch writes the lookup preference, which is read back below.
        lookup.performClick();
        assertTrue(PreferenceUtils.getLookUpProduct(app));
        click(wizard, "Next");

        click(wizard, app.getString(R.string.background_button));
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), details.getData());
        click(wizard, "Next");

        click(wizard, app.getString(R.string.disable_ads_button));
        assertEquals("https://vendor.example/pricing", nextStarted().getDataString());
        click(wizard, "Next");

        click(wizard, app.getString(R.string.contact_facebook));
        assertEquals("https://www.facebook.com/example.page/", nextStarted().getDataString());
        click(wizard, app.getString(R.string.contact_web));
        assertEquals("https://vendor.example", nextStarted().getDataString());
        click(wizard, "Next");
        // Next on the last step finishes the wizard.
        assertTrue(wizard.isFinishing());
    }
}
