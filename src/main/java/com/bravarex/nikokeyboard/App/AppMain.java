package com.bravarex.nikokeyboard.App;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application: a process-wide instance with small helpers the screens share.
 */
public class AppMain extends Application {
    private static AppMain instance;

    public static AppMain getInstance() {
        return instance;
    }

    /**
     * Screen and event names for Google Analytics, an analytics service that is not part of this
     * build: they go to the log.
     */
    public static void logGoogleAnalytics(String name) {
        Log.i("GoogleAnalytics", name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void vibrateDevice() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(100L);
        }
    }

    /** Now, as the history stores it, e.g. 2026-12-18 12:07:36. */
    public String getDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
