package com.bravarex.nikokeyboard.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.bravarex.nikokeyboard.Steps.Step2;

/**
 * On a change of input method, tells the setup wizard when this keyboard has become the default.
 */
public class InputMethodChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String defaultInput = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (defaultInput != null && defaultInput.contains(context.getPackageName())) {
            context.sendBroadcast(new Intent(Step2.FILTER_DEFAULT_NIKO_KEYBOARD).setPackage(context.getPackageName()));
        }
    }
}
