package com.bravarex.nikokeyboard.Barcode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows each collected code through the row view it was given.
 */
public class BarcodeListItemAdapter extends ArrayAdapter<BarcodeListItem> {

    public BarcodeListItemAdapter(Context context, List<BarcodeListItem> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).view;
    }
}
