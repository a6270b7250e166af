/*
 * Drives the keyboard's barcode scanner under Robolectric with native graphics. Each test stores
 * preferences, presses the scan key, feeds synthetic camera frames and then checks the editor
 * text, the preview views, the camera shadow, the history database or the started intents. The
 * keyboard is started lazily and kept for the rest of a test, but the preview view must be looked
 * up again after each capture because a new one can replace it. Preferences are written before
 * scan() because the scanner reads them when it opens.
 */
package com.bravarex.nikokeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravarex.nikokeyboard.Barcode.LivePreviewView;
import com.bravarex.nikokeyboard.Database.DatabaseHandler;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private EditText editor;
    private NikoKeyboard keyboard;

    @Before
    public void setUp() throws Exception {
        Host.addCameras();
        editor = Host.editorInNewApp();
    }

    /**
     * Any value that is not a Boolean is cast to String, so passing some other type throws
     * ClassCastException.
     */
    private void setPref(int keyId, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(keyId), (Boolean) value).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(keyId), (String) value).apply();
        }
    }

    private LivePreviewView preview() {
        return keyboard.getWindow().findViewById(R.id.live_preview_view);
    }

    /** Presses the scan key; the window then creates the preview's surface. */
    private Camera scan() throws Exception {
        // The first call starts the keyboard on the editor, and later calls in the same test reuse
        // it so typed text accumulates.
        if (keyboard == null) keyboard = Host.startKeyboard(editor);
        keyboard.onKey(-666, null);
        Host.createSurfaces(preview());
        return Host.camera(Host.field(preview(), "cameraSource"));
    }

    @Test
    public void scanKeyOpensThePreviewAndTypesTheCodeFound() throws Exception {
        Camera camera = scan();
        LivePreviewView preview = preview();
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview height is 300 dp converted to pixels. At density 2.0, for example, that is
        // 600 px.
        assertEquals(Math.round(300 * app.getResources().getDisplayMetrics().density), preview.getLayoutParams().height);
        assertEquals(View.GONE, keyboard.getWindow().findViewById(R.id.keyboard_view).getVisibility());
        // A frame with no code leaves the editor empty and the scanner open.
        Host.show(camera, Host.frame(camera, 4));
        assertEquals("", editor.getText().toString());

        Host.show(camera, Host.frame(camera, 4, "HELLO-42", 100, 100));
        assertEquals("HELLO-42", editor.getText().toString());
        assertTrue(shadowOf(camera).isReleased());
        // After a capture the camera is released and the window holds a new, hidden preview, which
        // is why preview() is looked up again.
        assertNotSame(preview, preview());
        assertEquals(View.GONE, preview().getVisibility());
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            assertEquals("HELLO-42", db.getAllHistory().get(0).getCode());
        }
    }

    @Test
    public void scanSettingsChangeWhatIsTyped() throws Exception {
        // With raw values on, the code is typed exactly as read, prefix included.
        setPref(R.string.raw_barcode_values_key, true);
        Camera camera = scan();
        Host.show(camera, Host.frame(camera, 4, "tel:123", 100, 100));
        assertEquals("tel:123", editor.getText().toString());

        setPref(R.string.raw_barcode_values_key, false);
        setPref(R.string.transform_to_link_key, true);
        setPref(R.string.auto_submit_key, true);
        setPref(R.string.lookup_product_key, true);
        setPref(R.string.history_key, false);
        setPref(R.string.full_screen_scanning_key, true);
        // The listener records the action of each editor action event, so enterEvents counts what
        // auto-submit sent.
        List<Integer> enterEvents = new java.util.ArrayList<>();
        editor.setOnEditorActionListener((view, actionId, event) -> enterEvents.add(event.getAction()));
        camera = scan();
        // Full-screen scanning enlarges the preview to 550 dp.
        assertEquals(Math.round(550 * app.getResources().getDisplayMetrics().density), preview().getLayoutParams().height);
        Host.show(camera, Host.frame(camera, 4, "tel:123", 100, 100));
        // With raw values off and link transformation on, the field ends up holding the read value
        // followed by a search link built from "123".
        assertEquals("tel:123http://www.google.com/#q=123", editor.getText().toString());
        assertEquals(2, enterEvents.size());
        Intent lookup = shadowOf(app).getNextStartedActivity();
        assertEquals(ItemLookupActivity.class.getName(), lookup.getComponent().getClassName());
        assertEquals("123", lookup.getStringExtra("barcode"));
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            // Only the first scan, made while history was still on, is stored. The second scan,
            // with history off, adds no row.
            assertEquals(1, db.getAllHistory().size());
        }
    }

    @Test
    public void batchScanningReopensTheScannerAfterACapture() throws Exception {
        setPref(R.string.batch_scanning_key, true);
        Camera camera = scan();
        Host.show(camera, Host.frame(camera, 4, "ONE", 100, 100));
        // In batch mode the preview stays open after a capture, so the test creates the surfaces
        // again and picks up the new camera.
        assertEquals(View.VISIBLE, preview().getVisibility());
        Host.createSurfaces(preview());
        camera = Host.camera(Host.field(preview(), "cameraSource"));
        Host.show(camera, Host.frame(camera, 4, "TWO", 100, 100));
        assertEquals("ONETWO", editor.getText().toString());
        // The system hides the keyboard: the scanner stays closed until the keyboard shows again.
        keyboard.hideWindow();
        assertEquals(View.GONE, preview().getVisibility());
        keyboard.showWindow(true);
        assertEquals(View.VISIBLE, preview().getVisibility());
    }

    @Test
    public void multiModeListsTheCodesThenTypesAndPostsThem() throws Exception {
        setPref(R.string.multi_mode, true);
        setPref(R.string.separator_key, "; ");
        setPref(R.string.event_key, "OnSaveButtonClick");
        setPref(R.string.username_key, "ann");
        // The server is closed when this block ends, which is why the second half uses event "Off"
        // and needs no URL.
        try (Host.Server server = new Host.Server()) {
            setPref(R.string.url_key, server.url());
            Camera camera = scan();
            Host.show(camera, Host.frame(camera, 4, "A-1", 40, 100, "B-2", 400, 100));
            // A second frame repeating A-1 must not add a row, so the list holds two entries and
            // the counter reads "2".
            Host.show(camera, Host.frame(camera, 4, "A-1", 40, 100));
            ListView list = preview().findViewById(R.id.barcodes_list_view);
            assertEquals(View.VISIBLE, list.getVisibility());
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("2", ((TextView) preview().findViewById(R.id.text)).getText().toString());
            preview().findViewById(R.id.multi_capture_button).performClick();
            String typed = editor.getText().toString();
            // The codes are joined with the "; " separator in no fixed order, so they are sorted
            // before comparing.
            assertEquals(Arrays.asList("A-1", "B-2"), Arrays.asList(typed.split("; ")).stream().sorted().toList());
            JSONObject post = server.nextPost();
            // The posted JSON carries the same joined text that was typed, plus the stored
            // username.
            assertEquals(typed, post.getString("barcode_data"));
            assertEquals("ann", post.getString("username"));
        }

        setPref(R.string.transform_to_link_key, true);
        setPref(R.string.event_key, "Off");
        editor.setText("");
        Camera camera = scan();
        Host.show(camera, Host.frame(camera, 4, "C 3", 100, 100));
        preview().findViewById(R.id.multi_capture_button).performClick();
        // The space in "C 3" becomes "+" in the link's query.
        assertEquals("http://www.google.com/#q=C+3", editor.getText().toString());
    }

    @Test
    public void multiModeListsEachCodeAtAnyHeightOnce() throws Exception {
        setPref(R.string.multi_mode, true);
        Camera camera = scan();
        Host.show(camera, Host.frame(camera, 4, "RED-1", 20, 40, "GREEN-22", 300, 60));
        assertEquals("2", ((TextView) preview().findViewById(R.id.text)).getText().toString());
        // RED-1 moves from y 40 to 200 and GREEN-22 from 60 to 300, yet each still counts once.
        // Only BLUE-333 is new, giving 3.
        Host.show(camera, Host.frame(camera, 4, "RED-1", 20, 200, "BLUE-333", 150, 90, "GREEN-22", 380, 300));
        assertEquals(3, ((ListView) preview().findViewById(R.id.barcodes_list_view)).getAdapter().getCount());
        assertEquals("3", ((TextView) preview().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void smallFocusAreaFindsOnlyTheCentredCode() throws Exception {
        setPref(R.string.small_focus_area_key, true);
        Camera camera = scan();
        assertEquals(View.VISIBLE, preview().findViewById(R.id.focus_area_view).getVisibility());
        // A code at the frame corner falls outside the small focus area, so nothing is typed.
        Host.show(camera, Host.frame(camera, 4, "EDGE", 0, 0));
        assertEquals("", editor.getText().toString());
        Host.show(camera, Host.frame(camera, 4, "MID", 270, 190));
        assertEquals("MID", editor.getText().toString());
    }

    @Test
    public void withoutCameraPermissionTheScanKeyAsksForIt() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        keyboard = Host.startKeyboard(editor);
        keyboard.onKey(-666, null);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(List.of(Manifest.permission.CAMERA), Arrays.asList(request.getStringArrayExtra("permissions")));

        // The permission activity is started from the captured intent so it receives the same
        // "permissions" extra.
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A grant result of 0 equals PackageManager.PERMISSION_GRANTED, and the activity finishes
        // after receiving it.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void torchFacingFocusAndAdReachTheirParts() throws Exception {
        Camera camera = scan();
        Camera.Parameters parameters = camera.getParameters();
        // Listing "torch" among the supported flash modes lets the toggle button switch to it.
        parameters.set("flash-mode-values", "off,torch");
        parameters.setFlashMode("off");
        camera.setParameters(parameters);
        preview().findViewById(R.id.toggle_flash_button).performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());

        // Autofocus is requested only after the main looper advances, so the clock is moved
        // forward 500 ms first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        FrameLayout ads = preview().findViewById(R.id.adContainer);
        assertTrue(ads.getChildAt(0) instanceof AdView);

        // Switching facing releases the current camera and opens another by id, so the camera is
        // fetched again from the preview.
        preview().findViewById(R.id.facing_switch).performClick();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = Host.camera(Host.field(preview(), "cameraSource"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(front).hasRequestedAutoFocus());
    }

    @Test
    public void tapFocusesWhenAutoFocusIsOff() throws Exception {
        setPref(R.string.auto_focus_key, false);
        Camera camera = scan();
        long now = SystemClock.uptimeMillis();
        // A down and up at the same point within 50 ms forms a tap. With auto focus off, that tap
        // is what requests focus.
        preview().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        preview().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }
}
