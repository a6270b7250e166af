/*
 * Tests the input method service end to end. Each test starts the keyboard on a focused editor
 * through Host, then types key codes, sends broadcasts or clicks window buttons. It reads back the
 * editor's text, the layout now on the KeyboardView, started intents, or the counts recorded by
 * Host's shadows. Host.type reports the new selection after every key, as a real editor would, so
 * cursor-dependent state stays in step. The last test exercises the suggestion trie on its own,
 * with no running keyboard.
 */
package com.bravarex.nikokeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;

import com.bravarex.nikokeyboard.Suggestion.TrieSET;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private EditText editor;

    @Before
    public void setUp() {
        editor = Host.editorInNewApp();
        // These counters are static, so they are zeroed here or counts from earlier tests would
        // carry over.
        Host.SystemInputMethods.pickersShown = 0;
        Host.SystemInputMethods.switches = 0;
        Host.SystemInputMethodWindow.hides = 0;
    }

    /**
     * apply updates the in-memory preferences at once, so a keyboard started afterwards reads the
     * value.
     */
    private void setPref(int keyId, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(keyId), value).apply();
    }

    /**
     * Returns the layout currently attached to keyboard_view in the input window, which changes on
     * mode, shift and subtype switches.
     */
    private static Keyboard shown(NikoKeyboard keyboard) {
        return ((KeyboardView) keyboard.getWindow().findViewById(R.id.keyboard_view)).getKeyboard();
    }

    /**
     * Joins labels in key order and skips null-label keys, so startsWith checks read the start of
     * the first row.
     */
    private static String labels(Keyboard keyboard) {
        StringBuilder labels = new StringBuilder();
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.label != null) labels.append(key.label);
        }
        return labels.toString();
    }

    /**
     * Matches only a key's primary code, codes[0], and returns null when no key has it.
     */
    private static Keyboard.Key key(Keyboard keyboard, int code) {
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.codes[0] == code) return key;
        }
        return null;
    }

    /**
     * Setting the package delivers the broadcast to the app's own receivers. Advancing two seconds
     * runs the work the keyboard schedules in response.
     */
    private void receive(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void typesLettersWithShiftCapsLockAndDelete() throws Exception {
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        // Traced: h, i, delete leave "h". One shift capitalises just the next letter, giving
        // "hAb". A double shift locks caps for "CD", then a space.
        Host.type(keyboard, editor, 'h', 'i', Keyboard.KEYCODE_DELETE, Keyboard.KEYCODE_SHIFT, 'a', 'b');
        Host.type(keyboard, editor, Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_SHIFT, 'c', 'd', ' ');
        assertEquals("hAbCD ", editor.getText().toString());
    }

    @Test
    public void modeKeyShowsSymbolsAndShiftTheSecondPage() throws Exception {
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        // The mode key swaps to symbols, where '@' is typed like any letter.
        Host.type(keyboard, editor, Keyboard.KEYCODE_MODE_CHANGE, '@');
        assertTrue(labels(shown(keyboard)).contains("1234567890"));
        // Shift on the symbols layout flips to the second page starting "~`|", and a second shift
        // flips back.
        Host.type(keyboard, editor, Keyboard.KEYCODE_SHIFT);
        assertTrue(labels(shown(keyboard)).startsWith("~`|"));
        Host.type(keyboard, editor, Keyboard.KEYCODE_SHIFT);
        assertTrue(labels(shown(keyboard)).startsWith("1234567890"));
        Host.type(keyboard, editor, Keyboard.KEYCODE_MODE_CHANGE);
        assertTrue(labels(shown(keyboard)).startsWith("qwertyuiop"));
        assertEquals("@", editor.getText().toString());
    }

    @Test
    public void enterRunsTheEditorsActionAndIsLabelledWithIt() throws Exception {
        editor.setSingleLine();
        editor.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        List<Integer> enterEvents = new ArrayList<>();
        editor.setOnEditorActionListener((view, actionId, event) -> enterEvents.add(event.getAction()));
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        // Key code 10 is the enter key. For an IME_ACTION_SEARCH single-line field it is labelled
        // "Search", and pressing it delivers a down and an up event to the editor's action
        // listener.
        assertEquals("Search", key(shown(keyboard), 10).label);
        Host.type(keyboard, editor, 10);
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), enterEvents);
    }

    @Test
    public void numberFieldGetsThePhoneLayout() throws Exception {
        editor.setInputType(InputType.TYPE_CLASS_NUMBER);
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        assertTrue(labels(shown(keyboard)).startsWith("123-456.789"));
    }

    @Test
    public void numberRowTypesDigitsWhenOn() throws Exception {
        setPref(R.string.show_number_row_key, true);
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        // With the preference on, a separate number row is shown. Child 4 is its fifth key, "5",
        // which answers a plain touch down and up.
        ViewGroup row = (ViewGroup) keyboard.getWindow().findViewById(R.id.number_row);
        assertEquals(View.VISIBLE, row.getVisibility());
        View five = row.getChildAt(4);
        long now = SystemClock.uptimeMillis();
        five.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        five.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle();
        assertEquals("5", editor.getText().toString());
    }

    @Test
    public void subtypeChangeShowsThatLanguagesLetters() throws Exception {
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        // A Russian subtype swaps in Cyrillic letters and labels space with the language name. A
        // de_DE subtype gives a QWERTZ layout with ü, and ß is typed as a code point.
        keyboard.onCurrentInputMethodSubtypeChanged(new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeLocale("ru").setSubtypeNameResId(R.string.subtype_generic).build());
        assertTrue(labels(shown(keyboard)).startsWith("йцукенгшщзх"));
        assertEquals("Russian", key(shown(keyboard), ' ').label.toString());
        keyboard.onCurrentInputMethodSubtypeChanged(new InputMethodSubtype.InputMethodSubtypeBuilder()
                .setSubtypeLocale("de_DE").build());
        assertTrue(labels(shown(keyboard)).startsWith("qwertzuiopü"));
        Host.type(keyboard, editor, 'ß');
        assertEquals("ß", editor.getText().toString());
    }

    @Test
    public void hideNextInputMethodAndPickerAskTheSystem() throws Exception {
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        // The cancel key, key code -101 and the picker button each reach the system once, as
        // counted by Host's shadows.
        Host.type(keyboard, editor, Keyboard.KEYCODE_CANCEL);
        assertEquals(1, Host.SystemInputMethodWindow.hides);
        Host.type(keyboard, editor, -101);
        assertEquals(1, Host.SystemInputMethods.switches);
        keyboard.getWindow().findViewById(R.id.keyboard_picker_button).performClick();
        assertEquals(1, Host.SystemInputMethods.pickersShown);
    }

    @Test
    public void hardwareKeysAreTypedWithTheirMetaState() throws Exception {
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        // Traced: A is typed while left shift is held, and b after its release. Alt with space
        // then adds "android", giving "Abandroid".
        keyboard.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
        Host.selectionChanged(keyboard, editor);
        keyboard.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        Host.selectionChanged(keyboard, editor);
        keyboard.onKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
        keyboard.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        Host.selectionChanged(keyboard, editor);
        keyboard.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, 0, KeyEvent.META_ALT_ON));
        Host.idle();
        assertEquals("Abandroid", editor.getText().toString());
    }

    @Test
    public void settingsAndHistoryButtonsOpenTheirScreens() throws Exception {
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        keyboard.getWindow().findViewById(R.id.settings_icon).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen is told it was opened from the keyboard by the LIVE_PREVIEW launch
        // source.
        assertEquals(SettingsActivity.LaunchSource.LIVE_PREVIEW, settings.getSerializableExtra("extra_launch_source"));
        keyboard.getWindow().findViewById(R.id.history_button).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void barcodeBroadcastIsTyped() throws Exception {
        Host.startKeyboard(editor);
        // With default settings the code is typed as is and no other screen is started.
        receive(new Intent(NikoKeyboard.INTENT_NIKO_KEYBOARD_CAPTURE).putExtra("barcode", "ABC-123"));
        assertEquals("ABC-123", editor.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void barcodeBroadcastFollowsLinkAutoSubmitAndLookupSettings() throws Exception {
        // With all three settings on, "ABC 123" is typed as a link with '+' for the space. Enter
        // is sent as down and up events, and the item lookup screen gets the raw code.
        setPref(R.string.transform_to_link_key, true);
        setPref(R.string.auto_submit_key, true);
        setPref(R.string.lookup_product_key, true);
        List<Integer> enterEvents = new ArrayList<>();
        editor.setOnEditorActionListener((view, actionId, event) -> enterEvents.add(event.getAction()));
        Host.startKeyboard(editor);
        receive(new Intent(NikoKeyboard.INTENT_NIKO_KEYBOARD_CAPTURE).putExtra("barcode", "ABC 123"));
        assertEquals("http://www.google.com/#q=ABC+123", editor.getText().toString());
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), enterEvents);
        Intent lookup = shadowOf(app).getNextStartedActivity();
        assertEquals(ItemLookupActivity.class.getName(), lookup.getComponent().getClassName());
        assertEquals("ABC 123", lookup.getStringExtra("barcode"));
    }

    @Test
    public void multiModeAndHistoryBroadcastsAreTyped() throws Exception {
        setPref(R.string.multi_mode, true);
        Host.startKeyboard(editor);
        // In multi mode the "barcodes" extra is typed instead of "barcode". The history broadcast
        // then appends history_barcode to give "A, B-H".
        receive(new Intent(NikoKeyboard.INTENT_NIKO_KEYBOARD_CAPTURE).putExtra("barcode", "X").putExtra("barcodes", "A, B"));
        receive(new Intent(NikoKeyboard.INTENT_NIKO_KEYBOARD_CAPTURE_HISTORY).putExtra("history_barcode", "-H"));
        assertEquals("A, B-H", editor.getText().toString());
    }

    @Test
    public void restartRebuildsTheInputViewWithWorkingKeys() throws Exception {
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        // The restart broadcast replaces keyboard_view with a new object and reads the number-row
        // setting again. Shift still works on the rebuilt keys.
        View before = keyboard.getWindow().findViewById(R.id.keyboard_view);
        setPref(R.string.show_number_row_key, true);
        receive(new Intent(NikoKeyboard.INTENT_RESTART_INPUT_METHOD_SERVICE));
        assertNotSame(before, keyboard.getWindow().findViewById(R.id.keyboard_view));
        assertEquals(View.VISIBLE, keyboard.getWindow().findViewById(R.id.number_row).getVisibility());
        Host.type(keyboard, editor, Keyboard.KEYCODE_SHIFT, 'a');
        assertEquals("A", editor.getText().toString());
    }

    /**
     * Native graphics is needed so the drawn keyboard has real pixels. The view is measured to
     * screen width with free height, since it has not been laid out in a shown window.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotShowsEveryKeysLabel() throws Exception {
        NikoKeyboard keyboard = Host.startKeyboard(editor);
        KeyboardView view = (KeyboardView) keyboard.getWindow().findViewById(R.id.keyboard_view);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
        Bitmap screenshot = Bitmap.createBitmap(width, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screenshot));
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            // Zero-width keys and keys without visible label text are skipped.
            if (key.width == 0 || key.label == null || key.label.toString().trim().isEmpty()) continue;
            int bright = 0;
            for (int x = key.x; x < key.x + key.width; x++) {
                for (int y = key.y; y < key.y + key.height; y++) {
                    // Counts pixels with a red channel above 200 inside the key's bounds. More
                    // than three counts as the label being drawn.
                    if (Color.red(screenshot.getPixel(x, y)) > 200) bright++;
                }
            }
            assertTrue("label " + key.label + " is drawn", bright > 3);
        }
    }

    @Test
    public void trieSetFindsAndForgetsWordsOnTheLayoutsKeys() {
        List<Keyboard.Key> keys = new LatinKeyboard(app, R.xml.qwerty_en_us).getKeys();
        TrieSET words = new TrieSET();
        // Loads the trie's nodes from the layout's keys before any word is added with those keys.
        words.loadNodesByKeys(keys);
        for (String word : new String[]{"apple", "apply", "ape", "apt", "apex", "bat"}) {
            words.add(word, keys);
        }
        // Adding "bat" again, without keys, leaves six words, so a duplicate is not counted twice.
        words.add("bat");
        assertEquals(6, words.size());
        List<String> found = new ArrayList<>();
        words.keysWithPrefix("ap").forEach(found::add);
        assertEquals(4, found.size());
        assertTrue(found.stream().allMatch(word -> word.startsWith("ap")));
        List<String> matched = new ArrayList<>();
        // '.' stands for any one character, so "appl." gives apple and apply. The result is sorted
        // because the trie's order is not relied on.
        words.keysThatMatch("appl.").forEach(matched::add);
        matched.sort(null);
        assertEquals(List.of("apple", "apply"), matched);
        // Deleting "apple" drops the size to five and removes it from later matches.
        words.delete("apple");
        assertEquals(5, words.size());
        List<String> left = new ArrayList<>();
        words.keysThatMatch("appl.").forEach(left::add);
        assertEquals(List.of("apply"), left);
        // No stored word starts with q, so the returned iterable is empty.
        assertTrue(words.keysWithPrefix("q").iterator().hasNext() == false);
    }
}
