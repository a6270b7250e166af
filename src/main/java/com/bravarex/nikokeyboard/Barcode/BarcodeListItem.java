package com.bravarex.nikokeyboard.Barcode;

import android.view.View;

/**
 * A code collected in multi mode, with its row in the list.
 */
public class BarcodeListItem {
    public String name;
    public View view;

    public BarcodeListItem(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
