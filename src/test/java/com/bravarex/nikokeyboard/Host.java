package com.bravarex.nikokeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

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
        Method setToken = keyboard.getWindow().getClass().getDeclaredMethod("setToken", IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(keyboard.getWindow(), new Binder());
        bind(keyboard, editor);
        keyboard.showWindow(true);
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

    /** A back camera (id 0) and a front one (id 1), which the app may use. */
    static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Creates the surfaces of the views below root, as the window does once they are shown. */
    static void createSurfaces(View root) {
        if (root instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) root).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                createSurfaces(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /** The camera that a camera source holds. */
    static Camera camera(Object cameraSource) throws Exception {
        for (Field field : cameraSource.getClass().getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                return (Camera) field.get(cameraSource);
            }
        }
        throw new AssertionError("no camera");
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * A white NV21 frame of the camera's preview size with a QR code, of that many pixels a module,
     * of each text at its point: frame(camera, 4, "A", 10, 10, "B", 300, 10).
     */
    static byte[] frame(Camera camera, int module, Object... textsAndPoints) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        for (int i = 0; i < textsAndPoints.length; i += 3) {
            BitMatrix code = new QRCodeWriter().encode((String) textsAndPoints[i], BarcodeFormat.QR_CODE, 0, 0,
                    Collections.singletonMap(EncodeHintType.MARGIN, 0));
            int left = (Integer) textsAndPoints[i + 1];
            int top = (Integer) textsAndPoints[i + 2];
            for (int y = 0; y < code.getHeight() * module; y++) {
                for (int x = 0; x < code.getWidth() * module; x++) {
                    if (code.get(x / module, y / module)) nv21[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return nv21;
    }

    /** Hands the frame to the camera's preview callback, then runs what it posted. */
    static void show(Camera camera, byte[] frame) {
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An HTTP server on this machine that keeps the body of each request it gets. */
    static class Server implements AutoCloseable {
        private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        private final HttpServer server;

        Server() throws IOException {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://localhost:" + server.getAddress().getPort() + "/scans";
        }

        JSONObject nextPost() throws Exception {
            String body = bodies.poll(10, TimeUnit.SECONDS);
            if (body == null) throw new AssertionError("nothing was posted");
            return new JSONObject(body);
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /** The device's JPEG encoder, which Robolectric lacks; it keeps the image's grey levels. */
    @Implements(YuvImage.class)
    public static class DeviceJpegEncoder {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
            BufferedImage grey = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    grey.getRaster().setSample(x, y, 0, image.getYuvData()[(rect.top + y) * image.getWidth() + rect.left + x] & 0xFF);
                }
            }
            return ImageIO.write(grey, "jpg", stream);
        }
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
