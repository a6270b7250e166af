/*
 * Reads all history rows once on creation, closes the database, and shows each row as its code
 * above its date in a plain list. Choosing a row broadcasts that row's code under the keyboard's
 * capture-history action, limited to this package, in the extra "history_barcode". The screen then
 * closes.
 */
package com.bravarex.nikokeyboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bravarex.nikokeyboard.Database.DatabaseHandler;
import com.bravarex.nikokeyboard.Database.Entity.History;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved scans, newest first. A chosen one goes to the keyboard, which types it.
 */
public class HistoryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        DatabaseHandler db = new DatabaseHandler(this);
        List<History> entries = db.getAllHistory();
        // The list keeps its own strings, so the database is not needed after this read.
        db.close();
        List<String> rows = new ArrayList<>();
        for (History entry : entries) {
            rows.add(entry.getCode() + "\n" + entry.getDate());
        }

        ListView list = findViewById(R.id.history_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(NikoKeyboard.INTENT_NIKO_KEYBOARD_CAPTURE_HISTORY);
            intent.setPackage(getPackageName());
            // The click position indexes entries directly, since rows was built from it in the
            // same order.
            intent.putExtra("history_barcode", entries.get(position).getCode());
            sendBroadcast(intent);
            finish();
        });
    }
}
