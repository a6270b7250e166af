/*
 * A settings screen for word suggestions. A switch stores the suggestion on/off preference, and a
 * list shows the words loaded from the database, filtered by the text typed in etFilter. Tapping a
 * row opens an edit dialog. Any options-menu item opens the same dialog empty, so the user can add
 * a word. Each dialog action writes to the database, to the activity's words list and to the
 * adapter's own list, then calls refreshList to reapply the current filter. onCreate also logs a
 * start event to Facebook, Google Analytics and Firebase, and it must call initViews before the
 * watcher or any dialog uses the adapter.
 */
package com.bravarex.nikokeyboard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;
import com.bravarex.nikokeyboard.Database.DatabaseHandler;
import com.bravarex.nikokeyboard.Database.Entity.Word;

import java.util.ArrayList;
import java.util.List;

public class AutoSuggestSettingsActivity extends AppCompatActivity {
    private Switch swAutoSuggest;
    private LinearLayout lySuggestions;
    private DatabaseHandler db;
    /**
     * Holds every word loaded by initViews. Adds and deletes change it alongside the adapter's
     * list, so both keep the same Word objects.
     */
    private List words;
    private ListView lvWords;
    /**
     * Assigned only in initViews, so filterWatcher and refreshList need initViews to have run
     * first.
     */
    private WordAdapter adapter;
    private EditText etFilter;

    private AppEventsLogger mFacebookAppEventsLogger;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Each edit passes the whole current text to the adapter's filter. ArrayAdapter's filter
     * compares the text against each item's toString(), so what matches depends on
     * Word.toString().
     */
    private TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filtering runs asynchronously, so the list updates a moment after the keystroke, not
            // inside this call.
            adapter.getFilter().filter(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Runs after each add, edit or delete. The notify redraws the rows, and the re-filter makes an
     * added or renamed word show or hide according to the current filter text. An empty filter
     * shows every item.
     */
    private void refreshList(){
        this.adapter.notifyDataSetChanged();
        adapter.getFilter().filter(etFilter.getText());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_suggest_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Auto suggest settings");
        setSupportActionBar(toolbar);

        this.db = new DatabaseHandler(this);

        this.swAutoSuggest = findViewById(R.id.swAutoSuggest);
        this.lySuggestions = findViewById(R.id.lySuggestions);

        this.mFacebookAppEventsLogger = AppEventsLogger.newLogger(this);
        this.mFacebookAppEventsLogger.logEvent("Suggestions settings started");

        AppMain.logGoogleAnalytics("Suggestions settings started");

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.mFirebaseAnalytics.logEvent("auto_suggest_settings_activity", new Bundle());

        // The switch is set from the stored preference before the listener is attached, so this
        // first setChecked does not write the value back.
        this.swAutoSuggest.setChecked(PreferenceUtils.getSuggestion(this));
        this.swAutoSuggest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves each toggle right away. There is no separate save step.
                PreferenceUtils.setSuggestions(getApplicationContext(), isChecked);
            }
        });

        // initViews needs db, which is assigned above.
        this.initViews();
    }

    private void initViews(){
        // The words are loaded once per onCreate. Later database changes reach the screen only
        // through the dialog code below.
        this.words = db.getAllWords();

        this.lvWords = findViewById(R.id.lvWords);
        this.etFilter = findViewById(R.id.etFilter);

        // The adapter keeps its own copy, since each change below goes to both lists.
        this.adapter = new WordAdapter(this, new ArrayList(this.words));
        this.lvWords.setAdapter(this.adapter);
        // getItemAtPosition returns an item from the filtered view. The adapter's list was copied
        // from words, so it holds the same Word references as words, and an edit in place shows up
        // in both lists.
        this.lvWords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Word item = (Word)parent.getItemAtPosition(position);
                showInputDialog(item);
            }
        });

        this.etFilter.addTextChangedListener(this.filterWatcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.suggest_menu, menu);
        return true;
    }

    /**
     * Every menu item is treated as "add word" and opens the dialog with null.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.showInputDialog(null);

        return super.onOptionsItemSelected(item);
    }

    /**
     * A null word means the dialog adds a new word. A non-null word means it edits or deletes that
     * word.
     */
    protected void showInputDialog(final Word word) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.dialog_word, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        final EditText editText = promptView.findViewById(R.id.etName);
        // Pre-fills the word's text and puts the cursor at the end, so for "apple" the selection
        // is at index 5.
        if (word != null) {
            editText.setText(word.getData());
            editText.setSelection(word.getData().length());
        }

        // setup a dialog window
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Takes the text exactly as typed. Empty text is accepted, with no
                        // trimming or check.
                        String data = String.valueOf(editText.getText());
                        // A new word is saved to the database first, then added to both lists,
                        // since the adapter's list is a separate copy.
                        if (word == null) {
                            Word newWord = new Word();
                            newWord.setData(data);
                            db.addWord(newWord);
                            words.add(newWord);
                            adapter.add(newWord);
                        } else {
                            // The Word object is shared by both lists, so changing it in place and
                            // updating the database is enough. refreshList then redraws it.
                            word.setData(data);
                            db.updateWord(word);
                        }
                        refreshList();
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In the add dialog word is null, so Delete only closes the dialog.
                        if (word != null) {
                            // Removal uses equals on each list, and also deletes the word from the
                            // database.
                            words.remove(word);
                            db.deleteWord(word);
                            adapter.remove(word);

                            refreshList();

                            Toast.makeText(AutoSuggestSettingsActivity.this, word.getData().concat(" has been deleted!"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // create an alert dialog
        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }

    /**
     * Passes 0 as the row resource because getView inflates word_row itself. The list it is given
     * is the copy made in initViews.
     */
    private class WordAdapter extends ArrayAdapter {
        private List words;

        public WordAdapter(Context context, List objects) {
            super(context, 0, objects);
            this.words = objects;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // While a filter is active, getItem indexes the filtered results, not the full list.
            Word word = (Word) this.getItem(position);
            // Inflates a new row only when there is no recycled view to reuse. The text is always
            // reset, so a recycled row never keeps the old word.
            if (view == null){
                view = LayoutInflater.from(getContext()).inflate(R.layout.word_row, parent, false);
            }
            TextView tvWord = view.findViewById(R.id.tvWord);
            if (word != null) {
                tvWord.setText(word.getData());
            }

            return view;
        }
    }
}
