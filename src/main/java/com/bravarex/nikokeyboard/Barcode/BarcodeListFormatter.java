/*
 * Turns the captured barcode list into one output string, with the form chosen by two preferences
 * read when the formatter is built. With the URL setting on, each item's name is UTF-8 URL-encoded
 * behind a fixed search-link prefix, and the entries are joined by a comma and space. Otherwise
 * the items' string forms are joined with the configured separator.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.content.Context;
import android.text.TextUtils;

import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

class BarcodeListFormatter {
  private String separator;
  private boolean useUrlFormat;

  private Context context;

  /**
   * Both preferences are read only here, so a setting changed later takes effect only in a newly
   * built formatter.
   */
  BarcodeListFormatter(Context context) {
    this.context = context;
    this.useUrlFormat = PreferenceUtils.getTransformation(context);
    this.separator = PreferenceUtils.getBarcodeSeparator(this.context);
  }

  String format(List<BarcodeListItem> barcodesList) {
    if (useUrlFormat) {
      return formatAsSearchLinks(barcodesList);
    } else {
      return TextUtils.join(separator, barcodesList);
    }
  }

  private String formatAsSearchLinks(List<BarcodeListItem> barcodesList) {
    StringBuilder builder = new StringBuilder();

    for (BarcodeListItem b : barcodesList) {
      try {
        builder.append("http://www.google.com/#q=")
                .append(URLEncoder.encode(b.name, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        builder = new StringBuilder("http://www.google.com/#q=" + TextUtils.join(", http://www.google.com/#q=", barcodesList));
      }
      // No ", " follows the last entry: for three distinct items it is appended after the first
      // and second only.
      if (barcodesList.indexOf(b) != barcodesList.size() - 1)
        builder.append(", ");
    }

    return builder.toString();
  }
}
