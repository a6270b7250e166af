/*
 * Builds its preference screen in code rather than from XML: a root screen, one category, and
 * inside it one entry whose intent opens the system's subtype settings for this keyboard. The
 * category and the entry start without titles. A host sets the titles through the two setters,
 * which must run after onCreate because both fields are null before it.
 */
package com.bravarex.nikokeyboard;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

/**
 * A preference screen that starts with a category holding one entry, which opens the system's
 * language (subtype) settings for this input method.
 */
public class InputMethodSettingsFragment extends PreferenceFragment {
    private PreferenceCategory inputMethodSettingsCategory;
    private Preference subtypeEnabler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting from an empty screen means every entry shown comes from the code below.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(root);
        inputMethodSettingsCategory = new PreferenceCategory(getActivity());
        root.addPreference(inputMethodSettingsCategory);
        subtypeEnabler = new Preference(getActivity());
        Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS);
        // The system takes the input method id in short form, here
        // "com.bravarex.nikokeyboard/.NikoKeyboard", which limits the settings page to this
        // keyboard's languages.
        intent.putExtra(Settings.EXTRA_INPUT_METHOD_ID,
                new ComponentName(getActivity(), NikoKeyboard.class).flattenToShortString());
        subtypeEnabler.setIntent(intent);
        inputMethodSettingsCategory.addPreference(subtypeEnabler);
    }

    public void setInputMethodSettingsCategoryTitle(int resId) {
        inputMethodSettingsCategory.setTitle(resId);
    }

    public void setSubtypeEnablerTitle(int resId) {
        subtypeEnabler.setTitle(resId);
    }
}
