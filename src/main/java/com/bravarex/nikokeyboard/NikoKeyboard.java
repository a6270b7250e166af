/*
 * An Android input method service that combines a soft keyboard and a camera barcode scanner in
 * one inflated input view, and turns soft keys, hardware keys and scanned barcodes into text on
 * the current input connection. The platform drives it through lifecycle callbacks: onCreate
 * registers broadcast receivers, onInitializeInterface and subtype changes build the layouts,
 * onStartInput picks a layout from the field's input type, and onStartInputView shows it and
 * closes the scanner. Soft key codes go through onKey, which sends them to separator, delete,
 * shift, mode and character handlers that share the composingText buffer and the caps state.
 * Scanning swaps the keyboard rows for a live preview, and each capture is applied by
 * BarcodeValueApplier before the preview closes, restarting when batch scanning is on. Suggestions
 * come from editor completions or from a prefix trie built from keyboard keys and stored words.
 */
package com.bravarex.nikokeyboard;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.InputType;
import android.text.method.MetaKeyKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravarex.nikokeyboard.App.AdManager;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.Barcode.LivePreviewCallback;
import com.bravarex.nikokeyboard.Barcode.LivePreviewView;
import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;
import com.bravarex.nikokeyboard.Database.DatabaseHandler;
import com.bravarex.nikokeyboard.Database.Entity.Word;
import com.bravarex.nikokeyboard.Interfaces.IBarcodeTextApplier;
import com.bravarex.nikokeyboard.Suggestion.TrieSET;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the keyboard view's listener for soft keys and swipes, and IBarcodeTextApplier, whose
 * methods near the end give the barcode appliers the current input connection and a way to send
 * keys.
 */
public class NikoKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener, IBarcodeTextApplier {

    /**
     * Both this action and the next one are handled by barcodeReceiver, which onCreate registers
     * as not exported.
     */
    public static final String INTENT_NIKO_KEYBOARD_CAPTURE_HISTORY = "CAPTURE_ACTIVITY_HISTORY";
    public static final String INTENT_NIKO_KEYBOARD_CAPTURE = "NIKO_BARCODE_SCANNER";
    /**
     * onCreate registers restartReceiver for this action as exported, so broadcasts from other
     * apps can reach it.
     */
    public static final String INTENT_RESTART_INPUT_METHOD_SERVICE = "NIKO_BARCODE_KEYBOARD_RESTART";
    /**
     * Window for a double tap on shift. With taps at 1000 ms and 1500 ms, 1000 + 800 > 1500, so
     * the second tap toggles caps lock.
     */
    private static final long ONE_TAP_DELAY_IN_MILLIS = 800;
    /**
     * Static, so it outlives any single view. onKeyDown sets it on Back, onFinishInputView briefly
     * overrides it, and setScannerActive reads it to decide whether batch scanning starts again.
     */
    public static boolean isBackPressed = false;
    /**
     * Passes the broadcast intent to enterBarcodeData, which applies its barcode text after a
     * delay.
     */
    private final BroadcastReceiver barcodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            enterBarcodeData(intent);
        }
    };
    /**
     * Rebuilds every layout from the current preferences and replaces the whole input view, so a
     * change to the scan-only or number-row settings takes effect.
     */
    private final BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The keyboards are loaded first, so the new view is given the ones the service then
            // compares against.
            loadKeyboards();
            setInputView(onCreateInputView());
        }
    };
    /**
     * Loaded from a string resource in onCreate. isWordSeparator checks membership in it, and
     * onKey sends any code it contains through commitKeyCode instead of the character path.
     */
    private String wordSeparators;
    /**
     * Pending characters. Input start and finish, commitComposing, and onUpdateSelection clear it,
     * the last when the cursor leaves the end of the composing region.
     */
    private StringBuilder composingText = new StringBuilder();
    private LatinKeyboardView keyboardView;
    private LatinKeyboard qwertyKeyboard;
    private LatinKeyboard symbolsKeyboard;
    private LatinKeyboard symbolsShiftKeyboard;
    private LatinKeyboard phoneKeyboard;
    /**
     * Chosen in onStartInput from the field's input class and shown by onStartInputView.
     * onFinishInput sets it back to the alphabet layout.
     */
    private LatinKeyboard currentKeyboard;
    /**
     * Toggled by a double tap on shift. While true, updateShiftState and handleShift keep the
     * alphabet layout shifted.
     */
    private boolean capsLocked;
    /**
     * Time of the last single shift tap. It is reset to 0 after a toggle, so a third quick tap
     * starts a new pair.
     */
    private long lastShiftTapTime;
    /**
     * Width used when the layouts were last built. It starts at 0, and onInitializeInterface
     * compares against it.
     */
    private int lastMaxWidth;
    /**
     * Meta key bits kept by MetaKeyKeyListener across hardware key down and up events. A
     * non-restarting onStartInput resets it to 0.
     */
    private long metaState;
    /**
     * Set for plain text fields and cleared for password, email, URI and auto-complete variations.
     * It gates handleMetaKey and the tracking of meta key releases.
     */
    private boolean hardwareKeyEnabled;
    private Vibrator vibrator;
    /**
     * Subtype locale string that selects the alphabet layout in loadKeyboards. It has to match a
     * case label exactly.
     */
    private String locale = "en_US";
    private EditorInfo currentEditorInfo;
    private HashMap pendingValues = new HashMap();

    /*
    Suggestion
     */
    private boolean suggestionsEnabled = false;
    /**
     * True only for auto-complete text fields in fullscreen mode, as set in onStartInput.
     */
    private boolean completionsEnabled;
    /**
     * Last array the editor sent. pickSuggestionManually indexes into it.
     */
    private CompletionInfo[] completions;
    private CandidateView candidateView;
    /**
     * Prefix trie rebuilt by loadWords. It stays null until suggestions are enabled when a view
     * starts.
     */
    private TrieSET words;
    /**
     * List last shown from the trie. pickSuggestionManually indexes into it.
     */
    private List<String> suggestedWords = new ArrayList<>();

    /**
     * Fetched in onCreate and used for switching input methods, for the switch key's visibility
     * and for the current subtype.
     */
    private InputMethodManager inputMethodManager;

    /**
     * barcode scanner view container
     */
    private View scannerView;

    /**
     * live preview visual element
     */
    private LivePreviewView livePreviewView;

    /**
     * Scan container for real time video scanning
     */
    private LinearLayout scanContainer;
    /**
     * keyboard layout
     */
    private LinearLayout keyboardContainer;
    /**
     * row of numbers on the top of the keyboard
     */
    private LinearLayout numberRow;

    /**
     * The click listeners are fields, and onCreateInputView attaches them to the icons of every
     * newly inflated view. Each forwards to a private handler below.
     */
    private final View.OnClickListener pickerClickListener = view -> showInputMethodPicker(view);

    private final View.OnClickListener historyClickListener = view -> openHistory(view);


    private final View.OnClickListener scanClickListener = view -> startScanning(view);


    private final View.OnClickListener settingsClickListener = view -> openSettings(view);

    /**
     * Converts a dp height to pixels with the display density, truncating the result. At density
     * 2.0, full-screen scanning gives 550 × 2 = 1100 px and the normal size gives 300 × 2 = 600
     * px.
     */
    private void applyPreviewHeight(View preview) {
        Boolean fullscreen = PreferenceUtils.getFullScreenScanning(this);
        ViewGroup.LayoutParams lp = preview.getLayoutParams();
        if (fullscreen) {
            lp.height = (int) (getResources().getDisplayMetrics().density * 550);
            preview.setLayoutParams(lp);
        } else {
            lp.height = (int) (getResources().getDisplayMetrics().density * 300);
            preview.setLayoutParams(lp);
        }
    }

    /**
     * Receives separators from onKey and key codes from the barcode appliers through
     * sendKeyToInputMethodService. Newline (10) and digits go out as key events, and every other
     * code is committed as one character.
     */
    private void commitKeyCode(int code) {
        if (code == 10) {
            // As a key event, Enter lets the editor run its own action, such as submitting,
            // instead of getting a literal newline.
            sendKeyPress(KeyEvent.KEYCODE_ENTER);
            return;
        }
        // Digits go out as key events. Subtracting '0' gives the digit value, and adding KEYCODE_0
        // lands on KEYCODE_0..KEYCODE_9. For example, '5' becomes KEYCODE_5.
        if (code >= '0' && code <= '9') {
            sendKeyPress(code - '0' + KeyEvent.KEYCODE_0);
            return;
        }
        // With no bound input connection, the character is dropped.
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(String.valueOf((char) code), 1);
        }
    }

    /**
     * The language-switch key is shown only when the system reports another input method to switch
     * to. A null keyboard or view makes the call change nothing.
     */
    private void switchKeyboard(LatinKeyboard k) {
        boolean hasMoreKeys = inputMethodManager.shouldOfferSwitchingToNextInputMethod(getWindowToken());
        if (k != null) k.setLanguageSwitchKeyVisibility(hasMoreKeys);
        if (keyboardView != null && k != null) keyboardView.setKeyboard(k);
    }

    private void loadKeyboards() {
        // The scan-only preference takes priority over the locale and uses the reduced alphabet
        // layout.
        if (PreferenceUtils.getIsInputScanOnly(this)) {
            qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_lite);
            phoneKeyboard = new LatinKeyboard(this, R.xml.phone);
            symbolsKeyboard = new LatinKeyboard(this, R.xml.symbols);
            symbolsShiftKeyboard = new LatinKeyboard(this, R.xml.symbols_shift);
            return;
        }
        // Matching is on the exact string, so "en" does not match "en_US". An unmatched locale
        // falls to default, which keeps whatever qwertyKeyboard already holds; before any earlier
        // load that is null.
        switch (locale) {
            case "bg":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_bg);
                break;
            case "es":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_es);
                break;
            case "fa":
            case "fa_IR":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_fa);
                break;
            case "fr":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_fr);
                break;
            case "ru":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_ru);
                break;
            case "vi":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_vi);
                break;
            case "de_DE":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_de);
                break;
            case "en_GB":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_en_gb);
                break;
            case "en_US":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_en_us);
                break;
            case "hi_IN":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_hi_in);
                break;
            case "pl_PL":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_pl);
                break;
            case "pt_BR":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_pt_br);
                break;
            case "pt_PT":
                qwertyKeyboard = new LatinKeyboard(this, R.xml.qwerty_pt_pt);
                break;
            default:
                break;
        }
        // The phone and symbol layouts are rebuilt on every call, whatever the locale.
        phoneKeyboard = new LatinKeyboard(this, R.xml.phone);
        symbolsKeyboard = new LatinKeyboard(this, R.xml.symbols);
        symbolsShiftKeyboard = new LatinKeyboard(this, R.xml.symbols_shift);
    }

    /**
     * A no-op until onCreateInputView has inflated the view. Each call empties the scan container
     * and shows one of the two containers, using INVISIBLE so the hidden one keeps its layout
     * space.
     */
    private void setScannerVisible(boolean visible) {
        if (scanContainer == null) return;

        scanContainer.removeAllViews();

        if (visible) {
            scanContainer.setVisibility(View.VISIBLE);
            keyboardContainer.setVisibility(View.INVISIBLE);
        } else {
            scanContainer.setVisibility(View.INVISIBLE);
            keyboardContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called whenever composing text changes and whenever input starts or finishes, so the
     * keyboard container returns as soon as typing happens.
     */
    private void hideScanner() {
        setScannerVisible(false);
    }

    /**
     * handles all the work with scanner start up
     */
    private void startScanner() {
        requestAppLaunch();
        if (AdManager.getAdView() == null) AdManager.preloadAd(this);
        setScannerActive(true);
    }

    /**
     * handles code scanning
     *
     * @param active . if true means scanner should start scanning barcodes, otherwise stop
     */
    private void setScannerActive(boolean active) {
        // Both views exist only after onCreateInputView, so earlier calls, such as from
        // onStartInputView before any inflation, do nothing.
        if (scannerView == null || livePreviewView == null) return;

        View preview = scannerView.findViewById(R.id.live_preview_view);
        // This local variable hides the keyboardView field. It is used only to toggle visibility.
        View keyboardView = scannerView.findViewById(R.id.keyboard_view);
        View customKeys = scannerView.findViewById(R.id.custom_keys);
        View numberRowView = scannerView.findViewById(R.id.number_row);

        if (active) {
            preview.setVisibility(View.VISIBLE);
        } else {
            preview.setVisibility(View.GONE);
        }

        // The keyboard, custom keys and number row are hidden while scanning and shown again on
        // stop. A view that the current layout lacks is skipped.
        setScanViewVisibility(active, keyboardView);
        setScanViewVisibility(active, customKeys);
        setScanViewVisibility(active, numberRowView);

        if (active) {
            // The height is applied before init starts the camera.
            applyPreviewHeight(preview);
            livePreviewView.init();
        } else {
            livePreviewView.releaseCamera();
            // Rebuilding replaces scannerView, livePreviewView and the container fields with fresh
            // views, so a batch restart below works on the new preview.
            setInputView(onCreateInputView());
            // With batch scanning on and no Back press recorded, each capture, which ends here
            // through the preview callback, opens the scanner again.
            if (PreferenceUtils.getBatchScanning(this) && !isBackPressed)
                startScanner();
        }
    }

    private void setScanViewVisibility(boolean active, View view) {
        if (view != null)
            view.setVisibility(active ? View.GONE : View.VISIBLE);
    }

    /**
     * Folds the key into metaState and maps it to a Unicode character with the current meta bits.
     * It then clears the non-locked modifiers, so meta state is updated even when the method
     * returns false. It returns false, leaving the key to the superclass, when there is no
     * character or no connection.
     */
    private boolean handleMetaKey(int keyCode, KeyEvent event) {
        metaState = MetaKeyKeyListener.handleKeyDown(metaState, keyCode, event);
        int key = event.getUnicodeChar(MetaKeyKeyListener.getMetaState(metaState));
        metaState = MetaKeyKeyListener.adjustMetaAfterKeypress(metaState);
        InputConnection ic = getCurrentInputConnection();
        if (key == 0 || ic == null) return false;
        // getUnicodeChar flags dead keys with the COMBINING_ACCENT bit, and the mask strips the
        // flag to leave the accent character itself.
        if ((key & KeyCharacterMap.COMBINING_ACCENT) != 0) {
            key = key & KeyCharacterMap.COMBINING_ACCENT_MASK;
        }
        // If the last pending character and this key combine into one character, the accent is
        // removed from the buffer and the combined character is typed in its place.
        if (composingText.length() > 0) {
            char accent = composingText.charAt(composingText.length() - 1);
            int composed = KeyEvent.getDeadChar(accent, key);
            if (composed != 0) {
                key = composed;
                composingText.setLength(composingText.length() - 1);
            }
        }
        onKey(key, null);
        return true;
    }

    /**
     * Returns the token of the input method's own window, or null before that window exists. The
     * input method manager's switching calls use it.
     */
    private IBinder getWindowToken() {
        Dialog dialog = getWindow();
        if (dialog == null) return null;
        Window window = dialog.getWindow();
        if (window == null) return null;
        return window.getAttributes().token;
    }

    /**
     * Looks up the shift key in the displayed layout. Caps lock wins over the alphabet layout's
     * shifted state when the icon is chosen, and every key is redrawn afterwards.
     */
    private void updateShiftIcon() {
        Keyboard.Key shiftKey = findKey(Keyboard.KEYCODE_SHIFT);
        if (shiftKey != null) {
            if (capsLocked) {
                shiftKey.icon = ContextCompat.getDrawable(this, R.drawable.sym_keyboard_shift_locked);
            } else if (qwertyKeyboard.isShifted()) {
                shiftKey.icon = ContextCompat.getDrawable(this, R.drawable.sym_keyboard_shifted);
            } else {
                shiftKey.icon = ContextCompat.getDrawable(this, R.drawable.sym_keyboard_shift);
            }
            keyboardView.invalidateAllKeys();
        }
    }

    /**
     * Acts only while the alphabet layout is displayed. caps is the editor's cursor caps mode for
     * the field's input type, for example non-zero at the start of a sentence in a field with the
     * cap-sentences flag, and caps lock forces shift whatever it returns.
     */
    private void updateShiftState(EditorInfo attr) {
        if (attr == null || keyboardView == null || qwertyKeyboard != keyboardView.getKeyboard()) {
            return;
        }
        EditorInfo cur = getCurrentInputEditorInfo();
        InputConnection ic = getCurrentInputConnection();
        int caps = 0;
        if (cur != null && cur.inputType != InputType.TYPE_NULL && ic != null) {
            caps = ic.getCursorCapsMode(attr.inputType);
        }
        qwertyKeyboard.setShifted(capsLocked || caps != 0);
        updateShiftIcon();
        keyboardView.invalidateAllKeys();
    }

    /**
     * A tap within ONE_TAP_DELAY_IN_MILLIS of the previous one toggles caps lock and resets the
     * timer. A slower tap only records its time.
     */
    private void handleShiftTap() {
        long now = System.currentTimeMillis();
        if (lastShiftTapTime + ONE_TAP_DELAY_IN_MILLIS > now) {
            capsLocked = !capsLocked;
            lastShiftTapTime = 0;
        } else {
            lastShiftTapTime = now;
        }
    }

    /**
     * Expects a non-null connection whenever text is pending. An empty buffer changes nothing.
     */
    private void commitComposing(InputConnection ic) {
        if (composingText.length() > 0) {
            ic.commitText(composingText, 1);
            composingText.setLength(0);
            hideScanner();
        }
    }

    /**
     * Matches on each key's first code and returns the first hit, or null. keyboardView must
     * already hold a layout.
     */
    private Keyboard.Key findKey(int code) {
        for (Keyboard.Key k : keyboardView.getKeyboard().getKeys()) {
            if (k.codes[0] == code) return k;
        }
        return null;
    }

    private String getWordSeparators() {
        return wordSeparators;
    }

    /**
     * One case is taken per call. With two or more pending characters, the last one is removed and
     * the rest stays composing; with one, the buffer is cleared and an empty commit replaces the
     * composing region; with none, a DEL key event lets the editor delete. Shift is refreshed
     * after each case.
     */
    private void handleDelete() {
        int len = composingText.length();
        if (len > 1) {
            composingText.delete(len - 1, len);
            getCurrentInputConnection().setComposingText(composingText, 1);
            hideScanner();
        } else if (len > 0) {
            composingText.setLength(0);
            getCurrentInputConnection().commitText("", 0);
            hideScanner();
        } else {
            sendKeyPress(KeyEvent.KEYCODE_DEL);
        }
        updateShiftState(getCurrentInputEditorInfo());
    }

    /**
     * Uses the code point form of toUpperCase and applies it only while the view is shown and
     * shifted. The character is set as composing text and then committed in the same call, and
     * without a connection the key is dropped.
     */
    private void handleCharacter(int primaryCode) {
        if (isInputViewShown() && keyboardView.isShifted()) {
            primaryCode = Character.toUpperCase(primaryCode);
        }
        InputConnection ic = getCurrentInputConnection();

        if (ic != null) {
            composingText.append((char) primaryCode);
            ic.setComposingText(composingText, 1);
            updateShiftState(getCurrentInputEditorInfo());
            hideScanner();
            ic.commitText(composingText, 1);
        }
    }

    /**
     * Pending text is committed before the window hides, so it is not lost. Flag 0 asks for a hide
     * with no condition.
     */
    private void hideKeyboard() {
        commitComposing(getCurrentInputConnection());
        requestHideSelf(0);
        keyboardView.closing();
    }

    /**
     * false lets the switch move to any enabled input method, not only subtypes of this one.
     */
    private void switchInputMethod() {
        inputMethodManager.switchToNextInputMethod(getWindowToken(), false);
    }

    /**
     * On the alphabet layout a tap toggles shift, unless caps lock keeps it on. For example, right
     * after a double tap turns caps lock on, shifted is true. On the symbol layouts, shift moves
     * between the two symbol pages.
     */
    private void handleShift() {
        if (keyboardView == null) {
            return;
        }

        Keyboard cur = keyboardView.getKeyboard();
        if (qwertyKeyboard == cur) {
            // Alphabet keyboard
            handleShiftTap();
            boolean shifted = capsLocked || !qwertyKeyboard.isShifted();
            qwertyKeyboard.setShifted(shifted);
            keyboardView.invalidateAllKeys();
        } else if (cur == symbolsKeyboard) {
            symbolsKeyboard.setShifted(true);
            switchKeyboard(symbolsShiftKeyboard);
            symbolsShiftKeyboard.setShifted(true);
            keyboardView.invalidateAllKeys();
        } else if (cur == symbolsShiftKeyboard) {
            symbolsShiftKeyboard.setShifted(false);
            switchKeyboard(symbolsKeyboard);
            symbolsKeyboard.setShifted(false);
            keyboardView.invalidateAllKeys();
        }
        updateShiftIcon();
    }

    /**
     * Sends a down event and then an up event for the code, which the editor treats as one key
     * press. Nothing happens without a connection.
     */
    private void sendKeyPress(int code) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /**
     * The task receives the intent and this service twice, once as the context and once as the
     * applier.
     */
    protected void enterBarcodeData(Intent intent) {
        // The Handler is bound to the thread calling it. onReceive runs on the main thread, so the
        // applier task runs there too, 1100 ms later.
        // Apply the barcode text after a short delay
        new Handler().postDelayed(
                new BarcodeTextApplierTask(intent, this, this), 1100);
    }

    /**
     * Broadcasts a fixed action with no extras. It is sent before scanning starts and before the
     * history and settings screens open.
     */
    private void requestAppLaunch() {
        sendBroadcast(new Intent("com.procoit.kioskbrowser.APP_LAUNCH_REQUEST"));
    }

    /**
     * Fetches the manager again instead of using the field, and shows the system dialog for
     * choosing an input method.
     */
    private void showInputMethodPicker(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showInputMethodPicker();
        }
    }

    /**
     * A service has no task of its own, so NEW_TASK is needed to start an activity. CLEAR_TASK
     * starts that task fresh.
     */
    private void openHistory(View v) {
        requestAppLaunch();

        Intent intent = new Intent();
        intent.setClass(this, HistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void startScanning(View v) {
        requestAppLaunch();
        setScannerActive(true);
    }

    /**
     * The extra tells SettingsActivity which source opened it.
     */
    private void openSettings(View v) {
        requestAppLaunch();

        Intent intent = new Intent(NikoKeyboard.this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("extra_launch_source", SettingsActivity.LaunchSource.LIVE_PREVIEW);
        startActivity(intent);
    }

    /**
     * On touch down the key is highlighted and its code goes through onKey with an empty key
     * array. Up and cancel clear the highlight. Returning true on down is what makes the view
     * receive the later up event, and other actions are left unconsumed.
     */
    private boolean onNumberTouch(int code, View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                v.setBackgroundColor(getResources().getColor(R.color.key_pressed));
                onKey(code, new int[]{});
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                v.setBackgroundColor(Color.TRANSPARENT);
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Load/initialize keyboards and switch to qwerty after changing device locale
     */
    private void refreshKeyboards() {
        loadKeyboards();
        switchKeyboard(qwertyKeyboard);
        updateShiftState(getCurrentInputEditorInfo());
    }

    /**
     * The code is cast to char first, so it is compared as a single UTF-16 unit.
     */
    public boolean isWordSeparator(int code) {
        return getWordSeparators().contains(String.valueOf((char) code));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        wordSeparators = getResources().getString(R.string.word_separators);

        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_NIKO_KEYBOARD_CAPTURE);
        filter.addAction(INTENT_NIKO_KEYBOARD_CAPTURE_HISTORY);
        ContextCompat.registerReceiver(this, barcodeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, restartReceiver, new IntentFilter(INTENT_RESTART_INPUT_METHOD_SERVICE), ContextCompat.RECEIVER_EXPORTED);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Initialize the input view where we attach the keyboard
     *
     * @return view
     */
    @Override
    public View onCreateInputView() {

        LayoutInflater inflater = getLayoutInflater();
        if (!PreferenceUtils.getIsInputScanOnly(this)) {
            scannerView = inflater.inflate(R.layout.keyboard_scanner, null);
        } else {
            scannerView = inflater.inflate(R.layout.keyboard_scanner_lite, null);
        }

        livePreviewView = scannerView.findViewById(R.id.live_preview_view);
        // One applier serves both capture callbacks of this view.
        BarcodeValueApplier applier = new BarcodeValueApplier(this, this);
        if (livePreviewView != null) {
            livePreviewView.setVisibility(View.GONE);
            livePreviewView.setCallback(new LivePreviewCallback() {
                @Override
                public void onBarcodeCaptured(String barcode) {
                    applier.applySingleBarcode(barcode);
                    // Closing after each capture runs setScannerActive(false), which rebuilds the
                    // input view and may start the next batch scan.
                    setScannerActive(false);
                }

                @Override
                public void onMultipleBarcodesCaptured(String barcodes) {
                    applier.applyBarcodes(barcodes);
                    setScannerActive(false);
                }
            });
        }

        // Only history_button is checked for null. The settings, scan and picker views are used
        // without a check, so each layout has to contain them.
        ImageView settingsIcon = scannerView.findViewById(R.id.settings_icon);
        settingsIcon.setOnClickListener(settingsClickListener);
        ImageView scanButton = scannerView.findViewById(R.id.scanButton);
        scanButton.setOnClickListener(scanClickListener);
        ImageView history_button = scannerView.findViewById(R.id.history_button);
        if (history_button != null)
            history_button.setOnClickListener(historyClickListener);
        ImageView keyboard_picker_button = scannerView.findViewById(R.id.keyboard_picker_button);
        keyboard_picker_button.setOnClickListener(pickerClickListener);

        scanContainer = scannerView.findViewById(R.id.scan_container);
        keyboardContainer = scannerView.findViewById(R.id.keyboard_container);
        numberRow = scannerView.findViewById(R.id.number_row);
        // Each inflation gives an empty row, so the ten number views are added once per view.
        if (PreferenceUtils.getShowNumberRow(this) && numberRow != null) {
            numberRow.setVisibility(View.VISIBLE);

            // This builds ten views. For i = 0..8 the label is i + 1 with the ASCII code i + 49;
            // for example, i = 0 gives "1" and code 49. For i = 9, the label is "0" with code 48.
            for (int i = 0; i <= 9; i++) {
                String code = String.valueOf(i < 9 ? i + 1 : 0);
                int codeInt = i < 9 ? i + 49 : 48;

                TextView tv = new TextView(this);
                tv.setText(code);
                tv.setGravity(Gravity.CENTER);
                // Width 0 together with weight 1 splits the row evenly among the ten views.
                tv.setWidth(0);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(23);
                tv.setPadding(0, 5, 0, 5);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                tv.setLayoutParams(params);

                numberRow.addView(tv);

                // codeInt is a fresh local on each pass, so each lambda keeps its own digit code.
                tv.setOnTouchListener((v, event) -> {
                            return onNumberTouch(codeInt, v, event);
                        }
                );
            }
        }

        keyboardView = scannerView.findViewById(R.id.keyboard_view);
        keyboardView.setOnKeyboardActionListener(this);
        switchKeyboard(qwertyKeyboard);

        return scannerView;
    }

    /**
     * Setup new keyboard files to display on keypress
     */
    @Override
    public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
        locale = subtype.getLocale();
        refreshKeyboards();
        if (keyboardView != null) keyboardView.setSubtypeOnSpaceKey(subtype);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(barcodeReceiver);
        unregisterReceiver(restartReceiver);
    }

    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
        if (completionsEnabled) {
            this.completions = completions;
            if (completions == null) {
                setSuggestions(null, false, false);
                return;
            }

            List<String> stringList = new ArrayList<>();
            for (CompletionInfo ci : completions) {
                if (ci != null) {
                    CharSequence text = ci.getText();
                    if (text != null && text.length() > 0)
                        stringList.add(text.toString());
                }
            }
            setSuggestions(stringList, true, true);
        }
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();

        composingText.setLength(0);
        hideScanner();

        setCandidatesViewShown(false);
        currentKeyboard = qwertyKeyboard;
        if (keyboardView != null) {
            keyboardView.closing();
        }
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        // The camera is released every time the input view finishes. When the window hides, batch
        // scanning isn't restarted here but when the view is shown again, unless Back was pressed.
        boolean backPressed = isBackPressed;
        isBackPressed = backPressed || !finishingInput;
        setScannerActive(false);
        isBackPressed = backPressed;
    }

    @Override
    public void onInitializeInterface() {
        if (qwertyKeyboard != null) {
            // Rebuild the keyboards only when the available width has changed.
            int displayWidth = getMaxWidth();
            if (displayWidth == lastMaxWidth) return;
            lastMaxWidth = displayWidth;
        }
        loadKeyboards();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (PreferenceUtils.getKeyPressVibration(this)) {
            if (vibrator != null && vibrator.hasVibrator())
                try {
                    vibrator.vibrate(30L);
                } catch (Exception e) {
                    Log.i("NikoKeyboard", "Problems with vibrating device!");
                }
        }

        if (isWordSeparator(primaryCode)) {
            // Handle separator
            if (composingText.length() > 0) {
                // Pending text is committed before the separator, so the separator lands after the
                // word.
                commitComposing(getCurrentInputConnection());
            }
            commitKeyCode(primaryCode);
            updateShiftState(getCurrentInputEditorInfo());
        } else if (primaryCode == -666) {
            startScanner();
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            handleDelete();
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            handleShift();
        } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            hideKeyboard();
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE
                && keyboardView != null) {
            // Mode change toggles between the alphabet layout and the unshifted symbols page, from
            // either symbols page.
            Keyboard current = keyboardView.getKeyboard();
            if (current == symbolsKeyboard || current == symbolsShiftKeyboard) {
                switchKeyboard(qwertyKeyboard);
            } else {
                switchKeyboard(symbolsKeyboard);
                symbolsKeyboard.setShifted(false);
            }
        } else if (primaryCode == -100) {
            // ignored
        } else if (primaryCode == -101) {
            switchInputMethod();
        } else {
            handleCharacter(primaryCode);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                isBackPressed = true;
                // The InputMethodService already takes care of the back
                // key for us, to dismiss the input method if it is shown.
                // However, our keyboard could be showing a pop-up window
                // that back should dismiss, so we first allow it to do that.
                if (event.getRepeatCount() == 0 && keyboardView != null) {
                    if (keyboardView.handleBack()) {
                        return true;
                    }
                }
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_DEL:
                // Special handling of the delete key: if we currently are
                // composing text for the user, we want to modify that instead
                // of let the application to the delete itself.
                if (composingText.length() > 0) {
                    onKey(Keyboard.KEYCODE_DELETE, null);
                    return true;
                }
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_ENTER:
                // Let the underlying text editor always handle these.
                return false;
            default:
                break;
        }

        if (keyCode == KeyEvent.KEYCODE_SPACE && (event.getMetaState() & KeyEvent.META_ALT_ON) != 0) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.clearMetaKeyStates(KeyEvent.META_ALT_ON);
                // Alt+Space types "android"
                sendKeyPress(KeyEvent.KEYCODE_A);
                sendKeyPress(KeyEvent.KEYCODE_N);
                sendKeyPress(KeyEvent.KEYCODE_D);
                sendKeyPress(KeyEvent.KEYCODE_R);
                sendKeyPress(KeyEvent.KEYCODE_O);
                sendKeyPress(KeyEvent.KEYCODE_I);
                sendKeyPress(KeyEvent.KEYCODE_D);
                return true;
            }
        }

        if (hardwareKeyEnabled) {
            if (handleMetaKey(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (hardwareKeyEnabled) {
            metaState = MetaKeyKeyListener.handleKeyUp(metaState, keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Empty. Key feedback is given in onKey.
     */
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);

        composingText.setLength(0);
        hideScanner();

        String appPackageName = AppMain.getInstance().getPackageName();
        if (attribute == null || attribute.packageName == null || attribute.packageName.equals(appPackageName)) {
            return;
        }


        currentEditorInfo = attribute;
        if (!restarting) {
            metaState = 0;
        }

        hardwareKeyEnabled = false;
        completionsEnabled = false;
        completions = null;

        int inputType = attribute.inputType;
        // The class is the low bits of inputType. For example, a number field gets the phone
        // layout, and a text password field gets the alphabet layout with hardware keys off.
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
                currentKeyboard = phoneKeyboard;
                break;

            case InputType.TYPE_CLASS_PHONE:
            case InputType.TYPE_CLASS_DATETIME:
                currentKeyboard = symbolsKeyboard;
                break;

            case InputType.TYPE_CLASS_TEXT:
                currentKeyboard = qwertyKeyboard;
                hardwareKeyEnabled = true;

                int variation = inputType & InputType.TYPE_MASK_VARIATION;
                if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    hardwareKeyEnabled = false;
                }

                if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        || variation == InputType.TYPE_TEXT_VARIATION_URI
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                    hardwareKeyEnabled = false;
                }

                // Editor completions replace the trie only in fullscreen mode. Otherwise the field
                // just loses hardware key handling.
                if ((attribute.inputType & InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
                    hardwareKeyEnabled = false;
                    completionsEnabled = isFullscreenMode();
                }

                updateShiftState(attribute);
                break;

            default:
                currentKeyboard = qwertyKeyboard;
                updateShiftState(attribute);
                break;
        }
        // The chosen layout must already be built by loadKeyboards, or this line dereferences
        // null.
        currentKeyboard.setImeOptions(getResources(), attribute.imeOptions);
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);

        setScannerActive(false);

        // The view opens on the layout that onStartInput chose for the field.
        switchKeyboard(currentKeyboard);
        updateShiftState(attribute);
        keyboardView.closing();

        InputMethodSubtype subtype = inputMethodManager.getCurrentInputMethodSubtype();
        if (subtype != null) {
            // Only the field changes here. The layouts pick up this locale at their next load.
            locale = subtype.getLocale();
            keyboardView.setSubtypeOnSpaceKey(subtype);
        }
        suggestionsEnabled = PreferenceUtils.getSuggestion(this);
        // The trie is rebuilt each time the view starts with suggestions on.
        if (suggestionsEnabled) loadWords();
    }

    /**
     * Builds a new trie, seeds its nodes from the alphabet layout's keys and then adds every
     * stored word. Try-with-resources closes the database handler even if reading fails.
     */
    private void loadWords() {
        words = new TrieSET();
        List<Keyboard.Key> keys = qwertyKeyboard.getKeys();
        words.loadNodesByKeys(keys);
        try (DatabaseHandler db = new DatabaseHandler(this)) {
            for (Word word : db.getAllWords()) words.add(word.getData(), keys);
        }
    }

    /**
     * Characters are committed at once, so the word is the text before the cursor back to the
     * last word separator.
     */
    private String wordBeforeCursor() {
        InputConnection ic = getCurrentInputConnection();
        CharSequence before = ic == null ? null : ic.getTextBeforeCursor(64, 0);
        if (before == null) return "";
        int start = before.length();
        while (start > 0 && !isWordSeparator(before.charAt(start - 1))) start--;
        return before.subSequence(start, before.length()).toString();
    }

    /**
     * An empty word gives an empty list, so the strip is cleared instead of listing every stored
     * word.
     */
    private void updateSuggestions() {
        String word = wordBeforeCursor();
        suggestedWords = new ArrayList<>();
        if (!word.isEmpty()) {
            for (String suggestion : words.keysWithPrefix(word)) suggestedWords.add(suggestion);
        }
        setSuggestions(suggestedWords, false, false);
        // The window's candidates area follows the strip only when the extract frame is updated,
        // which showing the strip alone doesn't do.
        setExtractViewShown(false);
        setExtractViewShown(true);
    }

    @Override
    public View onCreateCandidatesView() {
        candidateView = new CandidateView(this);
        return candidateView;
    }

    @Override
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        ic.beginBatchEdit();
        if (composingText.length() > 0) {
            commitComposing(ic);
        }
        ic.commitText(text, 1);
        ic.endBatchEdit();
        updateShiftState(getCurrentInputEditorInfo());
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);

        if (composingText.length() > 0 && (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
            composingText.setLength(0);
            hideScanner();
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.finishComposingText();
            }
        }
        // Each letter typed or deleted ends here, once the editor has the new text.
        if (suggestionsEnabled && !completionsEnabled) updateSuggestions();
    }

    @Override
    public void swipeDown() {
        hideKeyboard();
    }

    @Override
    public void swipeLeft() {
        switchInputMethod();
    }

    @Override
    public void swipeRight() {
        switchInputMethod();
    }

    @Override
    public void swipeUp() {
    }

    @Override
    public void onTextApplyingFinished() {
        //ignore
    }

    /**
     * Completions are checked before trie suggestions, so in a fullscreen auto-complete field an
     * index refers to the editor's array.
     */
    public void pickSuggestionManually(int index) {
        // The index must fall inside the last completions array received, or else inside the shown
        // suggestions. Otherwise any composing text is committed instead.
        if (completionsEnabled && completions != null && index >= 0 &&
                index < completions.length) {
            CompletionInfo ci = completions[index];
            getCurrentInputConnection().commitCompletion(ci);
            if (candidateView != null) candidateView.clear();
            updateShiftState(getCurrentInputEditorInfo());
        } else if (suggestionsEnabled && index >= 0 && index < suggestedWords.size()) {
            // The suggestion replaces the word before the cursor.
            InputConnection ic = getCurrentInputConnection();
            // With "wor" before the cursor and "world" at the picked index, three characters are
            // deleted and "world" is committed.
            ic.deleteSurroundingText(wordBeforeCursor().length(), 0);
            ic.commitText(suggestedWords.get(index), 1);
        } else if (composingText.length() > 0) {
            commitComposing(getCurrentInputConnection());
        }
    }

    @Override
    public InputConnection getInputConnectionFromInputMethodService() {
        return getCurrentInputConnection();
    }

    @Override
    public void sendKeyToInputMethodService(int keycode) {
        commitKeyCode(keycode);
    }

    @Override
    public void initItemLookupActivityFromInputMethodService(String barcode) {
        openItemLookup(barcode);
    }

    private void openItemLookup(String barcode) {
        if (!PreferenceUtils.getLookUpProduct(this)) return;
        Intent intent = new Intent(this, ItemLookupActivity.class);
        intent.putExtra("barcode", barcode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The strip is shown for a non-empty list, or in any case while the extract view is shown.
     * Otherwise its visibility is left as it was. Before onCreateCandidatesView, only the window
     * state changes.
     */
    public void setSuggestions(List<String> suggestions, boolean completions, boolean typedWordValid) {
        if (suggestions != null && suggestions.size() > 0) {
            setCandidatesViewShown(true);
        } else if (isExtractViewShown()) {
            setCandidatesViewShown(true);
        }
        if (candidateView != null) {
            candidateView.setSuggestions(suggestions, completions, typedWordValid);
        }

    }

}
