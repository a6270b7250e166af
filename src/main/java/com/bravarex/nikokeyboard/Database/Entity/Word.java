package com.bravarex.nikokeyboard.Database.Entity;

/**
 * A word of the auto-suggest list. Its text is its string form, which the list's filter matches.
 */
public class Word {
    private long id;
    private String data;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data;
    }
}
