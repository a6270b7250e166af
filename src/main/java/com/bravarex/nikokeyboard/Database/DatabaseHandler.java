/*
 * A SQLite helper over two tables: words, which holds one text per row, and history, which holds a
 * code and its date as text. Each method fetches the writable or readable database as it runs, so
 * callers need no open step. Word rows are tied to Word objects through the id that addWord writes
 * back, and updateWord and deleteWord then use it to find the row. History rows come back in
 * reverse insert order.
 */
package com.bravarex.nikokeyboard.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravarex.nikokeyboard.Database.Entity.History;
import com.bravarex.nikokeyboard.Database.Entity.Word;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: the auto-suggest words and the scan history.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "nikokeyboard.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_WORDS = "words";
    private static final String TABLE_HISTORY = "history";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, so id order is insert order, which both queries' ordering
        // relies on.
        db.execSQL("CREATE TABLE " + TABLE_WORDS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT NOT NULL, date TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the word and gives it its new id. */
    public void addWord(Word word) {
        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // word's id.
        word.setId(getWritableDatabase().insert(TABLE_WORDS, null, wordValues(word)));
    }

    public void updateWord(Word word) {
        // Matches the row by the id set in addWord or getAllWords; only the text column is
        // written.
        getWritableDatabase().update(TABLE_WORDS, wordValues(word), "id = ?", new String[]{String.valueOf(word.getId())});
    }

    public void deleteWord(Word word) {
        getWritableDatabase().delete(TABLE_WORDS, "id = ?", new String[]{String.valueOf(word.getId())});
    }

    public List<Word> getAllWords() {
        List<Word> words = new ArrayList<>();
        // Ordered by id, so words come back in the order they were added; try-with-resources
        // closes the cursor.
        try (Cursor cursor = getReadableDatabase().query(TABLE_WORDS, new String[]{"id", "data"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                Word word = new Word();
                word.setId(cursor.getLong(0));
                word.setData(cursor.getString(1));
                words.add(word);
            }
        }
        return words;
    }

    public void addHistory(History history) {
        ContentValues values = new ContentValues();
        values.put("code", history.getCode());
        values.put("date", history.getDate());
        getWritableDatabase().insert(TABLE_HISTORY, null, values);
    }

    /** The saved scans, newest first. */
    public List<History> getAllHistory() {
        List<History> entries = new ArrayList<>();
        // id DESC puts the last inserted entry first; the entries built here carry no id.
        try (Cursor cursor = getReadableDatabase().query(TABLE_HISTORY, new String[]{"code", "date"}, null, null, null, null, "id DESC")) {
            while (cursor.moveToNext()) {
                entries.add(new History(cursor.getString(0), cursor.getString(1)));
            }
        }
        return entries;
    }

    /**
     * Holds only the text, so inserts leave the id to SQLite and updates never change it.
     */
    private static ContentValues wordValues(Word word) {
        ContentValues values = new ContentValues();
        values.put("data", word.getData());
        return values;
    }
}
