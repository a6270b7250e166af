/*
 * Polls with a Handler made with the service. Each start command replaces any pending check with
 * one half a second later. Each check either finds this package among the enabled input methods,
 * starts the setup wizard and stops the service, or schedules itself again. No binding is offered.
 */
package com.bravarex.nikokeyboard.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.bravarex.nikokeyboard.SetupWizardActivity;

/**
 * While the user is in the system's keyboard settings, checks twice a second whether this keyboard
 * is enabled yet; once it is, brings the setup wizard back and stops.
 */
public class CheckKeyboardActiveService extends Service {
    private static final long CHECK_INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler();
    private final Runnable check = this::checkKeyboardEnabled;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing first keeps repeated start commands from running several polling loops at once.
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_INTERVAL_MILLIS);
        return START_NOT_STICKY;
    }

    private void checkKeyboardEnabled() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
            if (info.getPackageName().equals(getPackageName())) {
                Intent intent = new Intent(this, SetupWizardActivity.class);
                // NEW_TASK is needed to start an activity from a service; CLEAR_TOP brings back a
                // wizard already in the task and removes the screens above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                stopSelf();
                return;
            }
        }
        // Rescheduling only on a miss means the loop ends by itself once the keyboard is found.
        handler.postDelayed(check, CHECK_INTERVAL_MILLIS);
    }

    @Override
    public void onDestroy() {
        // Drops a pending check so none runs after the service is gone.
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
