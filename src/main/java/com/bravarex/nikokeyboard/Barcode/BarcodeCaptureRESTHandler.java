/*
 * Sends the codes of a multi scan to the configured server. It reads the settings and returns
 * early unless the event setting is exactly OnSaveButtonClick. It then builds a JSON body with the
 * codes and credentials and queues a POST on the shared Volley queue. A failed request shows a
 * long toast with the error message; a successful response is ignored.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bravarex.nikokeyboard.App.AppPrefs;
import com.bravarex.nikokeyboard.App.VolleySingleton;
import com.bravarex.nikokeyboard.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the codes of a multi scan, with the user name and password, as JSON to the URL setting
 * when the event setting is OnSaveButtonClick.
 */
public class BarcodeCaptureRESTHandler {
    private final Context context;

    public BarcodeCaptureRESTHandler(Context context) {
        this.context = context;
    }

    public void handleRestIntegration(String barcodes) {
        AppPrefs prefs = new AppPrefs(context);
        // equals is case-sensitive, and an unset event reads as "", so nothing is posted in that
        // case.
        if (!prefs.getEvent().equals("OnSaveButtonClick")) return;
        JSONObject params = new JSONObject();
        try {
            params.put("barcode_data", barcodes);
            params.put("username", prefs.getUsername());
            // An unset username or password comes back as null, and JSONObject.put with a null
            // value removes the key, so that field is left out of the body.
            params.put("password", prefs.getPassword());
        } catch (JSONException e) {
            // Any JSON failure here is rethrown unchecked to the caller.
            throw new IllegalStateException(e);
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, prefs.getUrl(), params,
                response -> {
                },
                error -> Toast.makeText(context, context.getString(R.string.error_sending_data) + " " + error.getMessage(),
                        Toast.LENGTH_LONG).show());
        // Volley runs the request off the main thread and delivers its callbacks on the main
        // thread, which is where the toast is shown.
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }
}
