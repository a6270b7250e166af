package com.bravarex.nikokeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.inputmethodservice.InputMethodService;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The device's part in the tests and the start command: what Android itself does around the app.
 */
final class Host {
    private Host() {
    }

    /** Play services are installed, and another keyboard is the default input method. */
    static void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Keyboard");
    }

    /** An app's screen with one focused text field. */
    static EditText editorInNewApp() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        EditText editor = new EditText(app);
        app.setContentView(editor);
        editor.requestFocus();
        return editor;
    }

    /** Starts the keyboard on the editor and shows its window, as the system does on focus. */
    static NikoKeyboard startKeyboard(EditText editor) throws Exception {
        NikoKeyboard keyboard = Robolectric.buildService(NikoKeyboard.class).create().get();
        bind(keyboard, editor);
        View input = keyboard.onCreateInputView();
        keyboard.setInputView(input);
        keyboard.onStartInputView(keyboard.getCurrentInputEditorInfo(), false);
        Field shown = InputMethodService.class.getDeclaredField("mDecorViewVisible");
        shown.setAccessible(true);
        shown.setBoolean(keyboard, true);
        return keyboard;
    }

    /** Binds the editor to the input method, as an editor of another app. */
    static void bind(InputMethodService service, EditText editor) throws Exception {
        EditorInfo info = new EditorInfo();
        InputConnection connection = editor.onCreateInputConnection(info);
        info.packageName = "com.example.editor";
        Method doStartInput = InputMethodService.class.getDeclaredMethod("doStartInput", InputConnection.class, EditorInfo.class, boolean.class);
        doStartInput.setAccessible(true);
        doStartInput.invoke(service, connection, info, false);
    }

    /** Presses the keys; after each, the editor reports its selection back to the keyboard. */
    static void type(NikoKeyboard keyboard, EditText editor, int... codes) {
        for (int code : codes) {
            keyboard.onKey(code, null);
            selectionChanged(keyboard, editor);
        }
    }

    static void selectionChanged(NikoKeyboard keyboard, EditText editor) {
        idle();
        Editable text = editor.getText();
        keyboard.onUpdateSelection(0, 0, editor.getSelectionStart(), editor.getSelectionEnd(),
                BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's input method switching, which records what the keyboard asks of it. */
    @Implements(InputMethodManager.class)
    public static class SystemInputMethods extends ShadowInputMethodManager {
        static int pickersShown;
        static int switches;

        @Implementation
        protected void showInputMethodPicker() {
            pickersShown++;
        }

        @Implementation
        protected boolean switchToNextInputMethod(IBinder imeToken, boolean onlyCurrentIme) {
            switches++;
            return true;
        }
    }

    /** The system's side of an input method hiding itself, which records the request. */
    @Implements(InputMethodService.class)
    public static class SystemInputMethodWindow {
        static int hides;

        @Implementation
        protected void requestHideSelf(int flags) {
            hides++;
        }
    }
}
