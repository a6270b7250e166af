/*
 * Opens the settings activity under Robolectric and drives its preference list the way a user
 * would: tapping rows, typing into edit dialogs and picking list items. Each test then checks the
 * stored values through AppPrefs and PreferenceUtils, which the keyboard and scanner read, along
 * with the summaries and the intents the screen starts. setUp builds a new activity for each test
 * and keeps its first fragment, and every helper below works through that fragment.
 */
package com.bravarex.nikokeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bravarex.nikokeyboard.App.AppPrefs;
import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;
    private PreferenceFragment settings;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen is taken to be the first fragment the activity adds.
        settings = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /**
     * Preferences are looked up by the string resource behind their key, the same key the readers
     * use.
     */
    private Preference pref(int keyId) {
        return settings.findPreference(app.getString(keyId));
    }

    /** Taps the preference's row in the settings list. */
    private void tap(Preference preference) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The match is by identity, so only the exact Preference object taken from this
            // fragment is found.
            if (list.getAdapter().getItem(i) == preference) {
                // The click position is offset by the list's header count so it points at the
                // matching row rather than a header.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                return;
            }
        }
        // A preference that exists but has no row in the list fails here instead of being skipped
        // silently.
        throw new AssertionError("not listed: " + preference.getKey());
    }

    private void enter(int keyId, String text) {
        EditTextPreference preference = (EditTextPreference) pref(keyId);
        // Tapping the row opens the edit dialog. The text must be set before OK is pressed for the
        // new value to be saved.
        tap(preference);
        preference.getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the change listener update the summary before the caller checks it.
        Host.idle();
    }

    private void choose(int keyId, int index) {
        tap(pref(keyId));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The index is a position in the dialog's item list, not a stored value.
        shadowOf(dialog).clickOnItem(index);
        // The list posts its dismiss to the dialog's window, which is not attached here.
        dialog.dismiss();
        Host.idle();
    }

    @Test
    public void opensWithToolbarLanguagesAndEveryPreference() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.settings_name), toolbar.getTitle().toString());
        // The language category must be the first preference on the screen.
        PreferenceCategory languages = (PreferenceCategory) settings.getPreferenceScreen().getPreference(0);
        assertEquals(activity.getString(R.string.language_selection_title), languages.getTitle().toString());
        assertEquals(activity.getString(R.string.select_language), languages.getPreference(0).getTitle().toString());
        tap(languages.getPreference(0));
        Intent subtypes = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS, subtypes.getAction());
        // The extra names this keyboard's input method, so the system opens its subtype list.
        assertEquals("com.bravarex.nikokeyboard/.NikoKeyboard", subtypes.getStringExtra(Settings.EXTRA_INPUT_METHOD_ID));
        for (int keyId : new int[]{R.string.url_key, R.string.event_key, R.string.username_key, R.string.password_key,
                R.string.separator_key, R.string.activate_keyboard, R.string.auto_suggest_key}) {
            assertNotNull(pref(keyId));
        }
    }

    @Test
    public void everySwitchChangesWhatTheKeyboardAndScannerRead() {
        // A LinkedHashMap keeps the insertion order, so switches are toggled in a fixed sequence.
        // Each flip persists while later entries are checked.
        Map<Integer, Supplier<Boolean>> switches = new LinkedHashMap<>();
        AppPrefs prefs = new AppPrefs(app);
        switches.put(R.string.multi_mode, () -> PreferenceUtils.getMultiMode(app));
        switches.put(R.string.lookup_product_key, () -> PreferenceUtils.getLookUpProduct(app));
        switches.put(R.string.vibration_key, prefs::getVibration);
        switches.put(R.string.auto_submit_key, () -> PreferenceUtils.getAutoSubmit(app));
        switches.put(R.string.confirm_barcode_key, prefs::getConfirmation);
        switches.put(R.string.transform_to_link_key, () -> PreferenceUtils.getTransformation(app));
        switches.put(R.string.history_key, prefs::getHistory);
        switches.put(R.string.settings_play_sound, prefs::getPlaySound);
        switches.put(R.string.key_vibration, () -> PreferenceUtils.getKeyPressVibration(app));
        switches.put(R.string.auto_focus_key, () -> PreferenceUtils.getCameraAutoFocus(app));
        switches.put(R.string.small_focus_area_key, () -> PreferenceUtils.getSmallFocusArea(app));
        switches.put(R.string.auto_start_flash_key, () -> PreferenceUtils.getAutoStartFlash(app));
        switches.put(R.string.batch_scanning_key, () -> PreferenceUtils.getBatchScanning(app));
        switches.put(R.string.full_screen_scanning_key, () -> PreferenceUtils.getFullScreenScanning(app));
        switches.put(R.string.input_scan_only_key, () -> PreferenceUtils.getIsInputScanOnly(app));
        switches.put(R.string.raw_barcode_values_key, () -> PreferenceUtils.getRawBarcodeValues(app));
        switches.put(R.string.show_number_row_key, () -> PreferenceUtils.getShowNumberRow(app));
        switches.put(R.string.camera_live_viewport_key, () -> PreferenceUtils.isCameraLiveViewportEnabled(app));
        for (Map.Entry<Integer, Supplier<Boolean>> entry : switches.entrySet()) {
            SwitchPreference preference = (SwitchPreference) pref(entry.getKey());
            // The reader's current value is taken first, so the check works whatever the default
            // is.
            boolean before = entry.getValue().get();
            assertEquals(before, preference.isChecked());
            tap(preference);
            // The key is used as the failure message, so a mismatch names the switch that failed.
            assertEquals(preference.getKey(), !before, entry.getValue().get());
            assertEquals(!before, preference.isChecked());
        }
    }

    @Test
    public void textSettingsUpdateTheirSummariesWhenSetAndCleared() {
        enter(R.string.separator_key, "; ");
        assertEquals("; ", pref(R.string.separator_key).getSummary().toString());
        assertEquals("; ", PreferenceUtils.getBarcodeSeparator(app));
        enter(R.string.separator_key, "");
        assertEquals(app.getString(R.string.separator_summary), pref(R.string.separator_key).getSummary().toString());
        // An empty separator restores the default summary, and the reader falls back to ", ".
        assertEquals(", ", PreferenceUtils.getBarcodeSeparator(app));

        enter(R.string.url_key, "http://localhost:8080/scans");
        enter(R.string.username_key, "ann");
        assertEquals("http://localhost:8080/scans", pref(R.string.url_key).getSummary().toString());
        assertEquals("ann", new AppPrefs(app).getUsername());
        enter(R.string.url_key, "");
        enter(R.string.username_key, "");
        assertEquals(app.getString(R.string.url_summary), pref(R.string.url_key).getSummary().toString());
        assertEquals(app.getString(R.string.username_summary), pref(R.string.username_key).getSummary().toString());
        // Clearing the URL makes getUrl return null rather than an empty string.
        assertEquals(null, new AppPrefs(app).getUrl());

        choose(R.string.event_key, 2);
        assertEquals("OnSaveButtonClick", new AppPrefs(app).getEvent());
        assertEquals("OnSaveButtonClick", pref(R.string.event_key).getSummary().toString());
        // Choosing the first item restores the default summary and stores an event that does not
        // start with "On".
        choose(R.string.event_key, 0);
        assertEquals(app.getString(R.string.event_summary), pref(R.string.event_key).getSummary().toString());
        assertFalse(new AppPrefs(app).getEvent().startsWith("On"));
    }

    @Test
    public void autoSubmitWhileLookupIsOnWarns() {
        tap(pref(R.string.lookup_product_key));
        // Turning on auto submit while lookup is already on shows a warning dialog.
        tap(pref(R.string.auto_submit_key));
        android.app.Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        TextView message = warning.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().endsWith("Auto submit may not work properly!"));
        // The warning does not block the change: auto submit is still stored as on.
        assertTrue(new AppPrefs(app).getAutoSubmit());
    }

    @Test
    public void activateKeyboardAndAutoSuggestOpenTheirScreens() {
        // Each of these preferences opens a screen instead of storing a value, so the tests check
        // the next started intent.
        tap(pref(R.string.activate_keyboard));
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        tap(pref(R.string.auto_suggest_key));
        assertEquals(AutoSuggestSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
