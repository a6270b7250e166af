/*
 * Drives the barcode capture screen under Robolectric the way a device would. setUp readies the
 * device, two cameras, and a focused editor with the keyboard bound to it. Each test then starts
 * the screen, feeds synthetic QR frames to the camera's preview callback, and checks where the
 * decoded code lands: the activity result under barcode_value, a VIEW intent built from the
 * caller's URL template, the history database, a posted JSON body, or the editor once the main
 * looper is advanced. start must run before any frame is shown, because the camera is read out of
 * the started screen.
 */
package com.bravarex.nikokeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravarex.nikokeyboard.Barcode.BarcodeCaptureActivity;
import com.bravarex.nikokeyboard.Database.DatabaseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode makes views draw real pixels into a Bitmap, which the focus-area test reads
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureScreenTest {
    /**
     * Used for preferences, string lookups and the record of activities started from the app.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private EditText editor;
    /**
     * Holds the screen currently under test; it is replaced on every start and ended by tearDown.
     */
    private ActivityController<BarcodeCaptureActivity> controller;
    private BarcodeCaptureActivity screen;
    /**
     * Read by reflection after every start, so after a restart it is the new screen's camera.
     * Frames are sized to its preview size.
     */
    private Camera camera;

    @Before
    public void setUp() throws Exception {
        // Play services must be present and CAMERA granted before a screen starts. The keyboard
        // must be running on the editor so a capture has somewhere to be typed.
        Host.setUpDevice();
        Host.addCameras();
        editor = Host.editorInNewApp();
        Host.startKeyboard(editor);
    }

    /** The system ends the screen, which stops its detection. */
    @After
    public void tearDown() {
        // Pause, stop and destroy follow the lifecycle order. The field is not cleared, so the
        // next start ends the old screen and then replaces it.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Booleans are stored with putBoolean and every other value is cast to String. apply updates
     * the in-memory preferences at once, so a screen started right after reads the new value.
     */
    private void setPref(int keyId, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(keyId), (Boolean) value).apply();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(keyId), (String) value).apply();
        }
    }

    /** Another app starts the screen with its callback URL; the window creates the surface. */
    private void start() throws Exception {
        start(new Intent(app, BarcodeCaptureActivity.class)
                .setData(Uri.parse("nikokeyboard://scan/" + Uri.encode("https://example.com/item?code={CODE}"))));
    }

    private void start(Intent intent) throws Exception {
        // Ends any earlier screen before a new controller takes its place.
        tearDown();
        controller = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent).setup();
        screen = controller.get();
        // Robolectric never creates SurfaceView surfaces by itself, so their callbacks are fired
        // by hand. Host.camera then throws "no camera" if the source holds no Camera.
        Host.createSurfaces(screen.getWindow().getDecorView());
        camera = Host.camera(Host.field(screen, "cameraSource"));
    }

    /** Runs the main thread until the condition holds, while detection goes on in the background. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds. Detection results reach the main
        // looper only when it is idled, so each pass sleeps and then runs the looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        // Fails the test if the condition never held within the polls.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void singleModeCaptureGoesToHistoryKeyboardCallerAndCallback() throws Exception {
        start();
        // A QR code with 4-pixel modules is drawn at (100,100) in the Y plane of an otherwise
        // white NV21 frame.
        Host.show(camera, Host.frame(camera, 4, "CAP-1", 100, 100));
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("CAP-1", shadowOf(screen).getResultIntent().getStringExtra("barcode_value"));
        Intent callback = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, callback.getAction());
        assertEquals("https://example.com/item?code=CAP-1", callback.getDataString());
        try (DatabaseHandler db = new DatabaseHandler(app)) {
            assertEquals("CAP-1", db.getAllHistory().get(0).getCode());
        }
        // The editor is only checked after the clock moves two seconds, because the text reaches
        // the keyboard through scheduled work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("CAP-1", editor.getText().toString());
    }

    @Test
    public void captureBroadcastTakesTheCodeOnTheScreen() throws Exception {
        start();
        // The frame goes straight to the preview callback without idling the looper, unlike
        // Host.show.
        shadowOf(camera).invokePreviewCallback(Host.frame(camera, 4, "CAP-3", 100, 100));
        // The private captureReceiver is called directly instead of through sendBroadcast, so the
        // screen is finishing as soon as onReceive returns.
        BroadcastReceiver receiver = (BroadcastReceiver) Host.field(screen, "captureReceiver");
        receiver.onReceive(screen, new Intent(BarcodeCaptureActivity.NIKO_KEYBOARD_BARCODE_CAPTURE));
        assertTrue(screen.isFinishing());
        assertEquals("CAP-3", shadowOf(screen).getResultIntent().getStringExtra("barcode_value"));
    }

    @Test
    public void confirmationShowsTheCodeCancelGoesOnAndOkCaptures() throws Exception {
        setPref(R.string.confirm_barcode_key, true);
        start();
        Host.show(camera, Host.frame(camera, 4, "CAP-1", 100, 100));
        // With confirmation on, a detection opens a dialog whose message is the code instead of
        // finishing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CAP-1", ((TextView) first.findViewById(android.R.id.message)).getText().toString());
        // Cancelling keeps the screen open. Detection goes on until a different dialog object is
        // showing.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(screen.isFinishing());
        // Accepting the new dialog finishes the screen with the confirmed code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertEquals("CAP-1", shadowOf(screen).getResultIntent().getStringExtra("barcode_value"));
    }

    @Test
    public void multiModeListsCodesOnceAndSaveSendsThemAll() throws Exception {
        // Multi mode joins codes with the "; " separator and posts them to the server URL when the
        // Save button is clicked.
        setPref(R.string.multi_mode, true);
        setPref(R.string.separator_key, "; ");
        setPref(R.string.event_key, "OnSaveButtonClick");
        try (Host.Server server = new Host.Server()) {
            setPref(R.string.url_key, server.url());
            start();
            // Save with nothing captured shows a toast.
            screen.findViewById(R.id.save).performClick();
            assertEquals("No barcode captured!", ShadowToast.getTextOfLatestToast());
            TextView count = screen.findViewById(R.id.scanned_barcodes_count);
            // Two codes sit side by side in one frame, at x 40 and x 400.
            Host.show(camera, Host.frame(camera, 4, "A-1", 40, 100, "B-2", 400, 100));
            waitFor(() -> count.getText().toString().equals("2"));
            // The extra wait and idle give repeated detections of the same codes a chance to raise
            // the count. It staying 2 shows each code is listed once.
            Thread.sleep(200);
            Host.idle();
            assertEquals("2", count.getText().toString());
            screen.findViewById(R.id.save).performClick();
            String saved = shadowOf(screen).getResultIntent().getStringExtra("barcode_value");
            // The join order of the two codes is not fixed.
            assertTrue(saved.equals("A-1; B-2") || saved.equals("B-2; A-1"));
            assertEquals(saved, server.nextPost().getString("barcode_data"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(saved, editor.getText().toString());

            // The second round turns on links and posting on each capture, then restarts the
            // screen so it reads the new settings.
            setPref(R.string.transform_to_link_key, true);
            setPref(R.string.event_key, "OnBarcodeCapture");
            start();
            Host.show(camera, Host.frame(camera, 4, "C 3", 100, 100));
            waitFor(() -> ((TextView) screen.findViewById(R.id.scanned_barcodes_count)).getText().toString().equals("1"));
            // With OnBarcodeCapture, the post is made on detection, before Save, and carries the
            // raw code rather than the link.
            assertEquals("C 3", server.nextPost().getString("barcode_data"));
            screen.findViewById(R.id.save).performClick();
            // The result is the link form: the Google search prefix with the space turned into
            // '+'.
            assertEquals("http://www.google.com/#q=C+3", shadowOf(screen).getResultIntent().getStringExtra("barcode_value"));
        }
    }

    @Test
    public void cameraSwitchReopensForTheCallerWithTheOtherFacingAndFlashNeedsAFlash() throws Exception {
        start();
        // The preview parameters now offer only "off" as a flash mode, which the screen treats as
        // having no flashlight.
        Camera.Parameters flashless = camera.getParameters();
        flashless.set("flash-mode-values", "off");
        camera.setParameters(flashless);
        screen.findViewById(R.id.camera_flash).performClick();
        assertEquals("No flashlight available on this device!", ShadowToast.getTextOfLatestToast());
        // Switching cameras opens a new screen with Facing 1, the front camera id from
        // Host.addCameras. FORWARD_RESULT passes the new screen's result to the original caller,
        // and this screen finishes.
        screen.findViewById(R.id.camera_change).performClick();
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(BarcodeCaptureActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(1, reopened.getIntExtra(BarcodeCaptureActivity.Facing, 0));
        assertTrue((reopened.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(screen.isFinishing());

        // The reopened intent is started as is, and the callback still fires, so the caller's URI
        // carried over.
        start(reopened);
        Host.show(camera, Host.frame(camera, 4, "CAP-2", 100, 100));
        waitFor(screen::isFinishing);
        assertEquals("CAP-2", shadowOf(screen).getResultIntent().getStringExtra("barcode_value"));
        assertEquals("https://example.com/item?code=CAP-2", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void smallFocusAreaOutlinesTheStripThatIsRead() throws Exception {
        setPref(R.string.small_focus_area_key, true);
        start();
        View focus = screen.findViewById(R.id.focusView);
        assertEquals(View.VISIBLE, focus.getVisibility());
        // The focus view is drawn to a bitmap, and the bounds of its non-transparent pixels are
        // taken as the outlined strip.
        Bitmap drawn = Bitmap.createBitmap(focus.getWidth(), focus.getHeight(), Bitmap.Config.ARGB_8888);
        focus.draw(new Canvas(drawn));
        // The Rect starts inverted, so the first opaque pixel sets left and top and later pixels
        // widen it.
        Rect outline = new Rect(drawn.getWidth(), drawn.getHeight(), 0, 0);
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                if (Color.alpha(drawn.getPixel(x, y)) != 0) outline.union(x, y);
            }
        }
        // The back camera's frames are turned a quarter on the screen: a screen row is a frame column.
        Camera.Size frame = camera.getParameters().getPreviewSize();
        // Screen rows are scaled to frame columns. For example, a 640-wide frame in a 1280-high
        // view maps row 320 to frame x 160.
        int frameX = outline.top * frame.width / focus.getHeight();
        int frameY = outline.left * frame.height / focus.getWidth();
        int frameBottom = outline.bottom * frame.width / focus.getHeight();
        com.bravarex.nikokeyboard.Barcode.camera.GraphicOverlay<?> overlay = screen.findViewById(R.id.graphicOverlay);
        // A code placed 10 pixels past the strip's far end, at mid-height, must draw no graphic.
        Host.show(camera, Host.frame(camera, 2, "CAP-1", frameBottom + 10, frame.height / 2));
        assertTrue(overlay.getGraphics().isEmpty());
        // The same code inside the strip gives exactly one graphic and then finishes the screen.
        Host.show(camera, Host.frame(camera, 2, "CAP-1", frameX + 10, frameY + 10));
        assertEquals(1, overlay.getGraphics().size());
        waitFor(screen::isFinishing);
    }

    @Test
    public void withoutPlayServicesOrCameraPermissionItSaysSo() throws Exception {
        // Removes the Play services package and denies the camera, so both failures show at one
        // start.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup();
        screen = controller.get();
        TextView error = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(error.getText().toString().contains("Google Play services"));
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Replies with the denial, where -1 is PERMISSION_DENIED, to the screen's permission
        // request.
        screen.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.CAMERA}, new int[]{-1});
        TextView denied = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.no_camera_permission), denied.getText().toString());
    }
}
