/*
 * Hosts the keyboard's settings screen as a single preference fragment under an app-compat
 * toolbar, and logs each start to analytics. getIntent always adds extras that open the Settings
 * fragment with no header list, and isValidFragment admits only that fragment. The nested Settings
 * fragment inflates keyboard_settings and then binds each preference to one AppPrefs instance: it
 * seeds the shown value from AppPrefs and, for most preferences, installs a listener that writes
 * each change back. The auto-submit and product-lookup switches check each other and warn when
 * both would be on. Text preferences mirror their stored value in the summary.
 */
package com.bravarex.nikokeyboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravarex.nikokeyboard.App.AppCompatPreferenceActivity;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.App.AppPrefs;

public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Where the screen was opened from, passed in the extra "extra_launch_source".
     */
    public enum LaunchSource {
        LIVE_PREVIEW
    }

    private AppEventsLogger logger;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * {@inheritDoc}
     */
    @Override
    public Intent getIntent() {
        // The launch intent is copied and the extras are added to the copy on every call, so
        // however the activity was started it opens straight into Settings without the header
        // list.
        final Intent modIntent = new Intent(super.getIntent());
        modIntent.putExtra(EXTRA_SHOW_FRAGMENT, Settings.class.getName());
        modIntent.putExtra(EXTRA_NO_HEADERS, true);
        return modIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same start is logged three times: to Facebook app events, through AppMain's Google
        // Analytics helper, and to Firebase with an empty parameter bundle.
        logger = AppEventsLogger.newLogger(this);
        logger.logEvent("Settings started");
        AppMain.logGoogleAnalytics("Settings started");
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent("settings_started", new Bundle());

        setTitle(R.string.settings_name);

        setupToolbar();
    }

    private void setupToolbar() {
        // The toolbar layout is inflated into the root content view before it can be found by id
        // and set as the support action bar.
        getLayoutInflater().inflate(R.layout.toolbar, (ViewGroup) findViewById(android.R.id.content));

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // getSupportActionBar can return null; the up arrow is enabled only when a bar exists, and
        // its clicks are handled in onMenuItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home (up) item behaves like back. True is returned for every item, including items
        // not handled here.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the Settings fragment may be loaded through the fragment extra; any other class
        // name is refused.
        return Settings.class.getName().equals(fragmentName);
    }

    /**
     * Extends the input method settings fragment, so the parent's language section appears
     * alongside the preferences from keyboard_settings; its titles are set in onCreate.
     */
    public static class Settings extends InputMethodSettingsFragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View result = super.onCreateView(inflater, container, savedInstanceState);

            // The parent may return no view, so padding is applied only when it returns one.
            if (result != null) {
                ListView list = result.findViewById(android.R.id.list);

                // Both paddings are truncated to whole pixels. At density 2.0 the bottom padding
                // is 4 px and the top is the vertical margin plus 60 px; left and right padding
                // keep their current values.
                int intBottomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                // getDimension already returns pixels, so only the 30 dip are converted.
                int intHeaderPadding = (int) (getResources().getDimension(R.dimen.activity_vertical_margin)
                        + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
                list.setPadding(list.getPaddingLeft(), intHeaderPadding, list.getPaddingRight(), intBottomPadding);

            }

            return result;
        }

        private AppPrefs prefs;
        /**
         * These two are fields, unlike the other preferences, because the auto-submit and lookup
         * listeners each read the other switch's checked state.
         */
        private SwitchPreference lookupProductPref;
        private SwitchPreference autoSubmitPref;
        protected String[] mEvents;

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            // These titles configure the parent fragment's language section and are set before the
            // XML preferences are added.
            setInputMethodSettingsCategoryTitle(R.string.language_selection_title);
            setSubtypeEnablerTitle(R.string.select_language);

            // AppPrefs is built from the hosting activity, so this needs the fragment to be
            // attached; every binder below reads and writes through this one instance.
            prefs = new AppPrefs(getActivity());

            mEvents = getResources().getStringArray(R.array.request_event_values);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.keyboard_settings);

            // Each key must exist in keyboard_settings, because every bind method below
            // dereferences the preference it is given.
            Preference multiModePref = findPreference(getString(R.string.multi_mode));
            lookupProductPref = (SwitchPreference)findPreference(getString(R.string.lookup_product_key));
            SwitchPreference vibrationPref = (SwitchPreference)findPreference(getString(R.string.vibration_key));
            autoSubmitPref = (SwitchPreference)findPreference(getString(R.string.auto_submit_key));
            SwitchPreference confirmBarcodePref = (SwitchPreference)findPreference(getString(R.string.confirm_barcode_key));
            SwitchPreference transformPref = (SwitchPreference)findPreference(getString(R.string.transform_to_link_key));
            SwitchPreference historyPref = (SwitchPreference)findPreference(getString(R.string.history_key));
            Preference playSoundPref = findPreference(getString(R.string.settings_play_sound));
            Preference activateKeyboardPref = findPreference(getString(R.string.activate_keyboard));
            Preference autoSuggestPref = findPreference(getString(R.string.auto_suggest_key));
            Preference urlPref = findPreference(getString(R.string.url_key));
            ListPreference eventPref = (ListPreference)findPreference(getString(R.string.event_key));
            Preference usernamePref = findPreference(getString(R.string.username_key));
            Preference separatorPref = findPreference(getString(R.string.separator_key));
            Preference passwordPref = findPreference(getString(R.string.password_key));
            SwitchPreference keyVibrationPref = (SwitchPreference)findPreference(getString(R.string.key_vibration));
            SwitchPreference autoFocusPref = (SwitchPreference)findPreference(getString(R.string.auto_focus_key));
            SwitchPreference smallFocusAreaPref = (SwitchPreference)findPreference(getString(R.string.small_focus_area_key));

            // Each binder seeds its preference from AppPrefs; where it adds a change listener,
            // returning true lets the preference keep the new value as well as AppPrefs.
            bindSmallFocusArea(smallFocusAreaPref);
            bindCameraAutoFocus(autoFocusPref);
            bindKeyPressVibration(keyVibrationPref);

            bindBarcodeSeparator(separatorPref);

            bindAutoSuggest(autoSuggestPref);
            bindHistory(historyPref);
            bindAutoSubmit(autoSubmitPref);
            bindVibration(vibrationPref);
            bindConfirmation(confirmBarcodePref);
            bindTransformation(transformPref);
            bindMultiMode(multiModePref);
            bindLookUpProduct(lookupProductPref);
            bindPlaySound(playSoundPref);
            bindInputMethodSettings(activateKeyboardPref);
            bindPassword(passwordPref);
            bindUsername(usernamePref);
            bindUrl(urlPref);
            bindEventKey(eventPref);

        }

        /**
         * Switch pattern: the checked state comes from AppPrefs, and the listener casts the new
         * value to boolean and stores it through the matching setter. The other switch binders
         * follow the same shape.
         */
        private void bindSmallFocusArea(SwitchPreference pref) {
            pref.setChecked(prefs.getSmallFocusArea());
            // set actions on off/on switch
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean) newValue;
                    prefs.setSmallFocusArea(enabled);
                    return true;
                }
            });

        }

        private void bindCameraAutoFocus(SwitchPreference pref) {
            pref.setChecked(prefs.getCameraAutoFocus());
            // set actions on off/on switch
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean) newValue;
                    prefs.setCameraAutoFocus(enabled);
                    return true;
                }
            });
        }

        private void bindKeyPressVibration(SwitchPreference pref) {
            pref.setChecked(prefs.getKeyPressVibration());
            // set actions on off/on switch
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean) newValue;
                    prefs.setPrefKeyPressVibration(enabled);
                    return true;
                }
            });
        }

        private void bindBarcodeSeparator(final Preference pref) {
            // The summary is replaced only when the stored separator is something other than ", ".
            // For example, a stored ";" is shown as the summary, while ", " keeps the summary from
            // the XML.
            if (!prefs.getBarcodeSeparator().equals(", "))
                pref.setSummary(prefs.getBarcodeSeparator());

            pref.setDefaultValue(prefs.getBarcodeSeparator());
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String v = (String)newValue;
                    // An empty entry clears the stored separator by passing null to AppPrefs and
                    // restores the separator summary string; any other text is stored and shown as
                    // the summary.
                    if (v.equals("")) {
                        prefs.setBarcodeSeparator(null);
                        pref.setSummary(getString(R.string.separator_summary));
                        pref.setDefaultValue(null);
                    }
                    else {
                        prefs.setBarcodeSeparator(v);
                        pref.setSummary(v);
                    }
                    pref.setDefaultValue(v);
                    return true;
                }
            });
        }



        private void bindAutoSuggest(Preference pref) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference ) {
                    // Opens the auto-suggest settings screen using an intent built from the
                    // application instance.
                    Intent intent = new Intent(AppMain.getInstance(), AutoSuggestSettingsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        /**
         * Called by both the auto-submit and the product-lookup listeners. It only informs: its
         * single button dismisses the dialog, and the change that triggered it is still accepted.
         */
        private void showLookupWarning() {
            // show warning
            String message = getString(R.string.lookup_product_title) + " is enabled. Auto submit may not work properly!";
            new AlertDialog.Builder(getActivity())
                    .setTitle("Warning!")
                    .setCancelable(true)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                    .setMessage(message)
                    .show();
        }

        private void bindHistory(SwitchPreference pref) {
            pref.setChecked(prefs.getHistory());
            // set actions on off/on switch
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean)newValue;
                    prefs.setHistory(enabled);
                    return true;
                }
            });
        }

        private void bindAutoSubmit(SwitchPreference pref) {
            pref.setChecked(prefs.getAutoSubmit());
            // set actions on off/on switch
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean)newValue;
                    // Warns only when auto submit is turned on while product lookup is already
                    // checked; turning it off never warns, and the value is saved either way.
                    if (enabled && lookupProductPref.isChecked())
                        showLookupWarning();
                    prefs.setAutoSubmit(enabled);
                    return true;
                }
            });
        }

        private void bindVibration(SwitchPreference pref) {
            pref.setChecked(prefs.getVibration());
            // set actions on off/on switch
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean)newValue;
                    prefs.setVibration(enabled);
                    return true;
                }
            });
        }

        private void bindConfirmation(SwitchPreference pref) {
            pref.setChecked(prefs.getConfirmation());
            // set actions on off/on switch
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean)newValue;
                    prefs.setConfirmation(enabled);
                    return true;
                }
            });
        }

        private void bindTransformation(SwitchPreference pref) {
            pref.setChecked(prefs.getTransformation());
            // set actions on off/on switch
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean)newValue;
                    prefs.setTransformation(enabled);
                    return true;
                }
            });
        }

        private void bindLookUpProduct(SwitchPreference pref) {
            pref.setChecked(prefs.getLookUpProduct());
            // set actions on off/on switch
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean)newValue;
                    // Mirrors the auto-submit check: the warning appears when lookup is enabled
                    // while auto submit is on, and the value is saved in both cases.
                    if (enabled && autoSubmitPref.isChecked())
                        showLookupWarning();

                    prefs.setLookupProduct(enabled);
                    return true;
                }
            });
        }

        private void bindMultiMode(Preference pref) {
            // Multi mode and play sound are plain Preferences here, so the AppPrefs value is set
            // only as the default value, not as a checked state; the listener still casts the new
            // value to boolean.
            pref.setDefaultValue(prefs.getMultiMode());
            // set actions on off/on switch
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener (){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean)newValue;
                    prefs.setMultiMode(enabled);
                    return true;
                }
            });
        }

        private void bindPlaySound(Preference pref) {
            pref.setDefaultValue(prefs.getPlaySound());
            // Same shape as multi mode: only the default value is seeded, and each change is cast
            // to boolean and written to AppPrefs.
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener (){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean enabled = (boolean)newValue;
                    prefs.setPlaySound(enabled);
                    return true;
                }
            });
        }

        private void bindInputMethodSettings(Preference pref) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the system input method settings, where the keyboard can be enabled;
                    // the listener returns false after starting the activity.
                    Intent intent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
                    startActivity(intent);
                    return false;
                }
            });
        }

        private  void bindPassword(Preference pref) {
            // Only the default value is seeded from AppPrefs; no change listener is attached here.
            pref.setDefaultValue(prefs.getPassword());
        }

        private void bindUsername(final Preference pref) {
            // A stored username, when not null, becomes the summary; otherwise the summary from
            // the XML stays.
            if (prefs.getUsername() != null)
                pref.setSummary(prefs.getUsername());

            pref.setDefaultValue(prefs.getUsername());
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String v = (String)newValue;
                    // Same rule as the separator: empty text clears the username to null and
                    // restores the username summary, and any other text is stored and shown.
                    if (v.equals("")) {
                        prefs.setUsername(null);
                        pref.setSummary(getString(R.string.username_summary));
                        pref.setDefaultValue(null);
                    }
                    else
                    {
                        prefs.setUsername(v);
                        pref.setSummary(v);
                    }
                    pref.setDefaultValue(v);
                    return true;
                }
            });
        }

        private void bindUrl(final Preference pref) {
            // A stored URL, when not null, is shown as the summary.
            if (prefs.getUrl() != null)
                pref.setSummary(prefs.getUrl());

            pref.setDefaultValue(prefs.getUrl());
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String v = (String)newValue;
                    // Empty text clears the URL to null and restores the URL summary string; any
                    // other text is stored and shown as the summary.
                    if (v.equals("")) {
                        prefs.setUrl (null);
                        pref.setSummary(getString(R.string.url_summary));
                        pref.setDefaultValue(null);
                    }
                    else
                    {
                        prefs.setUrl(v);
                        pref.setSummary(v);
                    }
                    pref.setDefaultValue(v);
                    return true;
                }
            });
        }

        private void bindEventKey(final ListPreference pref) {
            // Only a non-empty stored event replaces the summary from the XML.
            if (!prefs.getEvent().equals ("") )
                pref.setSummary(prefs.getEvent());

            pref.setDefaultValue(prefs.getEvent());
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String v = (String)newValue;
                    // The list entry "Off" is stored as null and brings back the event summary
                    // string; any other entry is stored as chosen and shown as the summary.
                    if (v.equals("Off")) {
                        prefs.setEvent(null);
                        pref.setSummary(getString(R.string.event_summary));
                        pref.setDefaultValue(null);
                    }
                    else
                    {
                        prefs.setEvent(v);
                        pref.setSummary(v);
                    }
                    pref.setDefaultValue(v);
                    return true;
                }
            });
        }

    }
}
