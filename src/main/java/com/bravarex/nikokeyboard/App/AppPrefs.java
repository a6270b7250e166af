/*
 * Reads and writes the app's settings through typed getters and setters over the default shared
 * preferences. Each key is a string resource, resolved through the context on every call, so the
 * key the settings screen writes is the key read here. A boolean setting falls back to its own
 * default when absent. A text setting falls back when it is absent or empty, so storing "" is the
 * same as clearing it. Writes use apply, so they reach memory at once and disk in the background.
 */
package com.bravarex.nikokeyboard.App;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravarex.nikokeyboard.R;

/**
 * The app's settings, in the default shared preferences under the keys of the settings screen, so
 * a value set there is the one read here. An empty text counts as unset.
 */
public class AppPrefs {
    /**
     * Kept so key resources can be resolved at each access.
     */
    private final Context context;
    private final SharedPreferences preferences;

    public AppPrefs(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Resolves the resource id to its key text, then reads the stored boolean, giving defaultValue
     * when the key has never been written.
     */
    private boolean get(int keyId, boolean defaultValue) {
        return preferences.getBoolean(context.getString(keyId), defaultValue);
    }

    /**
     * apply updates the in-memory map at once, so a read right after sees the new value even
     * before it reaches disk.
     */
    private void set(int keyId, boolean value) {
        preferences.edit().putBoolean(context.getString(keyId), value).apply();
    }

    private String get(int keyId, String defaultValue) {
        // Reads with null as the default so that both a missing key and an empty string reach the
        // fallback on the next line.
        String value = preferences.getString(context.getString(keyId), null);
        // For example, a separator saved as "" reads back as ", " rather than as nothing.
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    private void set(int keyId, String value) {
        preferences.edit().putString(context.getString(keyId), value).apply();
    }

    public boolean getMultiMode() {
        return get(R.string.multi_mode, false);
    }

    public void setMultiMode(boolean enabled) {
        set(R.string.multi_mode, enabled);
    }

    public boolean getLookUpProduct() {
        return get(R.string.lookup_product_key, false);
    }

    public void setLookupProduct(boolean enabled) {
        set(R.string.lookup_product_key, enabled);
    }

    /**
     * Vibration defaults to on, as do history, play sound and camera auto focus. Every other
     * switch here defaults to off.
     */
    public boolean getVibration() {
        return get(R.string.vibration_key, true);
    }

    public void setVibration(boolean enabled) {
        set(R.string.vibration_key, enabled);
    }

    public boolean getAutoSubmit() {
        return get(R.string.auto_submit_key, false);
    }

    public void setAutoSubmit(boolean enabled) {
        set(R.string.auto_submit_key, enabled);
    }

    public boolean getConfirmation() {
        return get(R.string.confirm_barcode_key, false);
    }

    public void setConfirmation(boolean enabled) {
        set(R.string.confirm_barcode_key, enabled);
    }

    public boolean getTransformation() {
        return get(R.string.transform_to_link_key, false);
    }

    public void setTransformation(boolean enabled) {
        set(R.string.transform_to_link_key, enabled);
    }

    public boolean getHistory() {
        return get(R.string.history_key, true);
    }

    public void setHistory(boolean enabled) {
        set(R.string.history_key, enabled);
    }

    public boolean getPlaySound() {
        return get(R.string.settings_play_sound, true);
    }

    public void setPlaySound(boolean enabled) {
        set(R.string.settings_play_sound, enabled);
    }

    public boolean getKeyPressVibration() {
        return get(R.string.key_vibration, false);
    }

    public void setPrefKeyPressVibration(boolean enabled) {
        set(R.string.key_vibration, enabled);
    }

    public boolean getCameraAutoFocus() {
        return get(R.string.auto_focus_key, true);
    }

    public void setCameraAutoFocus(boolean enabled) {
        set(R.string.auto_focus_key, enabled);
    }

    public boolean getSmallFocusArea() {
        return get(R.string.small_focus_area_key, false);
    }

    public void setSmallFocusArea(boolean enabled) {
        set(R.string.small_focus_area_key, enabled);
    }

    /** The text between the barcodes of a multi scan; ", " unless set. */
    public String getBarcodeSeparator() {
        // A single space is not empty, so it is kept as the separator; only "" falls back to ", ".
        return get(R.string.separator_key, ", ");
    }

    public void setBarcodeSeparator(String separator) {
        set(R.string.separator_key, separator);
    }

    public String getUrl() {
        // Null whenever no URL or an empty one is stored.
        return get(R.string.url_key, (String) null);
    }

    public void setUrl(String url) {
        set(R.string.url_key, url);
    }

    /** When barcodes are posted: OnBarcodeCapture, OnSaveButtonClick, or never ("" or Off). */
    public String getEvent() {
        // An unset event reads as "", which matches neither posting event name.
        return get(R.string.event_key, "");
    }

    public void setEvent(String event) {
        set(R.string.event_key, event);
    }

    public String getUsername() {
        // Null when unset or empty, like the password below.
        return get(R.string.username_key, (String) null);
    }

    public void setUsername(String username) {
        set(R.string.username_key, username);
    }

    public String getPassword() {
        return get(R.string.password_key, (String) null);
    }
}
