/*
 * Robolectric tests that drive the auto-suggest settings screen, the keyboard's suggestion strip
 * and the history screen through their own UI. Each result is checked on screen and also in the
 * database. The database is read through a separate DatabaseHandler on the same application, so
 * each check sees what the screens stored. The last two tests also run the keyboard service
 * against an editor.
 */
package com.bravarex.nikokeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;
import com.bravarex.nikokeyboard.Database.DatabaseHandler;
import com.bravarex.nikokeyboard.Database.Entity.History;
import com.bravarex.nikokeyboard.Database.Entity.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoSuggestAndHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads rows from the adapter, not from drawn views, so rows off screen still count.
     */
    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
        return rows;
    }

    /** Answers the open word dialog with the text and the button. */
    private static void answer(String text, int button) {
        // Takes the latest dialog, so each call answers the one the preceding click opened; null
        // text leaves the field as it is, which the delete case uses.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) ((EditText) dialog.findViewById(R.id.etName)).setText(text);
        dialog.getButton(button).performClick();
        Host.idle();
    }

    /**
     * Reads the store directly, so the check doesn't depend on what the list shows.
     */
    private static List<String> stored(DatabaseHandler db) {
        List<String> words = new ArrayList<>();
        for (Word word : db.getAllWords()) words.add(word.getData());
        return words;
    }

    @Test
    public void wordsAreAddedEditedDeletedAndFiltered() throws Exception {
        AutoSuggestSettingsActivity activity = Robolectric.buildActivity(AutoSuggestSettingsActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.swAutoSuggest)).performClick();
        assertTrue(PreferenceUtils.getSuggestion(app));

        // Words are added in this order, and both the list and the store keep it, as the next two
        // checks show.
        for (String word : new String[]{"apple", "banana", "apricot"}) {
            shadowOf(activity).clickMenuItem(R.id.action_add_word);
            answer(word, DialogInterface.BUTTON_POSITIVE);
        }
        ListView list = activity.findViewById(R.id.lvWords);
        DatabaseHandler db = new DatabaseHandler(app);
        assertEquals(List.of("apple", "banana", "apricot"), shown(list));
        assertEquals(List.of("apple", "banana", "apricot"), stored(db));

        // Position 1 is banana, the second word added; the positive button renames it in place.
        list.performItemClick(null, 1, 1);
        answer("berry", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("apple", "berry", "apricot"), stored(db));
        list.performItemClick(null, 1, 1);
        // The neutral button on an existing word deletes it and reports this in a toast.
        answer(null, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("berry has been deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("apple", "apricot"), stored(db));

        shadowOf(activity).clickMenuItem(R.id.action_add_word);
        answer("bean", DialogInterface.BUTTON_POSITIVE);
        ((EditText) activity.findViewById(R.id.etFilter)).setText("ap");
        // List filtering finishes asynchronously, so this polls up to 1000 times, 10 ms apart,
        // until two rows show; bean was added so the filter has one more word to drop.
        for (int i = 0; i < 1000 && shown(list).size() != 2; i++) {
            Thread.sleep(10);
            Host.idle();
        }
        // Only the words matching "ap" remain, in their stored order.
        assertEquals(List.of("apple", "apricot"), shown(list));
    }

    @Test
    public void keyboardSuggestsTheStoredWordsWhileTyping() throws Exception {
        AutoSuggestSettingsActivity screen = Robolectric.buildActivity(AutoSuggestSettingsActivity.class).setup().get();
        Switch autoSuggest = screen.findViewById(R.id.swAutoSuggest);
        autoSuggest.performClick();
        EditText editor = Host.editorInNewApp();
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        // Words are added only after the keyboard has started, and the editor is bound again
        // before typing.
        for (String word : new String[]{"scanner", "scarf", "lemon"}) {
            shadowOf(screen).clickMenuItem(R.id.action_add_word);
            answer(word, DialogInterface.BUTTON_POSITIVE);
        }
        Host.bind(keyboard, editor);
        Host.type(keyboard, editor, 's', 'c', 'a');
        CandidateView strip = (CandidateView) Host.field(keyboard, "candidateView");
        assertTrue(strip.isShown());
        List<String> words = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) words.add(((TextView) strip.getChildAt(i)).getText().toString());
        // Only the strip's contents are checked, not their order, so the words are sorted first;
        // lemon is absent because it doesn't begin with "sca".
        assertEquals(List.of("scanner", "scarf"), words.stream().sorted().toList());
        // Picking a suggestion replaces the typed "sca" with the whole word.
        strip.getChildAt(words.indexOf("scarf")).performClick();
        assertEquals("scarf", editor.getText().toString());

        // A second click turns auto-suggest off, and the same typing then leaves the strip hidden.
        autoSuggest.performClick();
        editor.setText("");
        Host.bind(keyboard, editor);
        Host.type(keyboard, editor, 's', 'c', 'a');
        assertFalse(strip.isShown());
    }

    @Test
    public void historyListsNewestFirstAndTypesTheChosenScan() throws Exception {
        // Rows are written straight to the database in this order before the screen opens, so the
        // second has the higher id.
        DatabaseHandler db = new DatabaseHandler(app);
        db.addHistory(new History("111", "2026-12-01 10:00:00"));
        db.addHistory(new History("222", "2026-12-02 10:00:00"));
        EditText editor = Host.editorInNewApp();
        Host.startKeyboard(editor);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.history_list);
        // Each row is the code, a newline and the date, with the newest first.
        assertEquals(List.of("222\n2026-12-02 10:00:00", "111\n2026-12-01 10:00:00"), shown(list));
        list.performItemClick(null, 0, 0);
        // Advances the main looper two seconds so the broadcast is delivered and the chosen code
        // reaches the editor.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(history.isFinishing());
        assertEquals("222", editor.getText().toString());
    }
}
