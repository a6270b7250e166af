/*
 * Shows the barcode from the launching intent's "barcode" extra and loads a web search for it in
 * the page's WebView.
 */
package com.bravarex.nikokeyboard;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Looks up the scanned item: shows its barcode and opens the web search for it.
 */
public class ItemLookupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_lookup);

        String barcode = getIntent().getStringExtra("barcode");
        TextView barcodeView = findViewById(R.id.lookup_barcode);
        barcodeView.setText(barcode);

        WebView webView = findViewById(R.id.lookup_web_view);
        try {
            // Encoding turns spaces and characters such as & into escapes, so "12 34" becomes
            // "12+34" and stays one query term.
            webView.loadUrl("http://www.google.com/#q=" + URLEncoder.encode(barcode, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Uses the raw barcode if the encoder rejects the charset name.
            webView.loadUrl("http://www.google.com/#q=" + barcode);
        }
    }
}
