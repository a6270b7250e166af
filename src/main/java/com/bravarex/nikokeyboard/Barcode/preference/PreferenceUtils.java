/*
 * Static reads and writes of the settings, each taking a Context and fetching the default
 * SharedPreferences afresh. Some getters pass straight through to a new AppPrefs object on each
 * call. The others read a boolean stored under a key whose name comes from a string resource, so a
 * setting that was never written reads as false. The scanning area's height is stored as a string
 * and parsed into a share, while its width is fixed.
 */
package com.bravarex.nikokeyboard.Barcode.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravarex.nikokeyboard.App.AppPrefs;
import com.bravarex.nikokeyboard.R;

/**
 * The keyboard's and scanner's view of the settings: the same store and keys as AppPrefs, plus the
 * scanner options only the keyboard reads.
 */
public class PreferenceUtils {

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Looks up the key name by resource id; a missing entry gives false, so every switch read here
     * starts off.
     */
    private static boolean get(Context context, int keyId) {
        return preferences(context).getBoolean(context.getString(keyId), false);
    }

    /**
     * No AppPrefs object is kept between calls; each getter or setter builds its own.
     */
    public static boolean getMultiMode(Context context) {
        return new AppPrefs(context).getMultiMode();
    }

    public static boolean getAutoSubmit(Context context) {
        return new AppPrefs(context).getAutoSubmit();
    }

    public static boolean getTransformation(Context context) {
        return new AppPrefs(context).getTransformation();
    }

    public static boolean getLookUpProduct(Context context) {
        return new AppPrefs(context).getLookUpProduct();
    }

    public static void setLookupProduct(Context context, boolean enabled) {
        new AppPrefs(context).setLookupProduct(enabled);
    }

    public static String getBarcodeSeparator(Context context) {
        return new AppPrefs(context).getBarcodeSeparator();
    }

    public static boolean getCameraAutoFocus(Context context) {
        return new AppPrefs(context).getCameraAutoFocus();
    }

    public static boolean getKeyPressVibration(Context context) {
        return new AppPrefs(context).getKeyPressVibration();
    }

    public static boolean getSmallFocusArea(Context context) {
        return new AppPrefs(context).getSmallFocusArea();
    }

    public static boolean getSuggestion(Context context) {
        return get(context, R.string.auto_suggest_key);
    }

    /**
     * apply changes the in-memory store at once and writes to disk later, so a getSuggestion
     * straight after already sees the new value.
     */
    public static void setSuggestions(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(context.getString(R.string.auto_suggest_key), enabled).apply();
    }

    public static boolean getAutoStartFlash(Context context) {
        return get(context, R.string.auto_start_flash_key);
    }

    public static boolean getBatchScanning(Context context) {
        return get(context, R.string.batch_scanning_key);
    }

    public static boolean getFullScreenScanning(Context context) {
        return get(context, R.string.full_screen_scanning_key);
    }

    public static boolean getIsInputScanOnly(Context context) {
        return get(context, R.string.input_scan_only_key);
    }

    public static boolean getRawBarcodeValues(Context context) {
        return get(context, R.string.raw_barcode_values_key);
    }

    public static boolean getShowNumberRow(Context context) {
        return get(context, R.string.show_number_row_key);
    }

    public static boolean isCameraLiveViewportEnabled(Context context) {
        return get(context, R.string.camera_live_viewport_key);
    }

    /** Share of the scanner's height that the small focus area keeps, from 0 to 1; 0.5 unless set. */
    public static double getScanningAreaHeightPercent(Context context) {
        // When the key is absent the default is returned and maps to 0.5; a stored "0.3" gives
        // 0.3.
        String value = preferences(context).getString(context.getString(R.string.scanning_area_height_key), "");
        return value.isEmpty() ? 0.5 : Double.parseDouble(value);
    }

    /** Share of the scanner's width that the small focus area keeps. */
    public static double getScanningAreaWidthPercent() {
        // Fixed at half, with no stored setting behind it; SmallFocusAreaView takes it as its
        // starting width.
        return 0.5;
    }
}
