package com.bravarex.nikokeyboard.Database.Entity;

/**
 * A saved scan: the barcode and when it was scanned.
 */
public class History {
    private final String code;
    private final String date;

    public History(String code, String date) {
        this.code = code;
        this.date = date;
    }

    public String getCode() {
        return code;
    }

    public String getDate() {
        return date;
    }
}
