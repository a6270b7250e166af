/*
 * Runs a camera preview with a barcode detector and hands the values it reads back to the caller.
 * Detected barcodes are drawn as graphics on graphicOverlay. They reach handleBarcode either
 * through onBarcodeCapture, the callback this activity gives each BarcodeCaptureHandlerTask, or
 * through captureReceiver, which takes the first graphic on the overlay when a capture broadcast
 * arrives; a confirmation dialog may come between. In single mode finishCapture ends the screen
 * with one value; in multi mode values gather in a de-duplicated list until the save button joins
 * them. finishCapture broadcasts to this app's package, sets the activity result, can post to a
 * configured URL and opens a callback URL taken from the launching intent, while autofocus runs as
 * a loop on a Handler and the static flags mAcceptEvents and isRuning are shared beyond one
 * instance.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.App.AppPrefs;
import com.bravarex.nikokeyboard.App.VolleySingleton;
import com.bravarex.nikokeyboard.Barcode.camera.CameraSource;
import com.bravarex.nikokeyboard.Barcode.camera.CameraSourcePreview;
import com.bravarex.nikokeyboard.Barcode.camera.GraphicOverlay;
import com.bravarex.nikokeyboard.BarcodeCaptureHandlerTask;
import com.bravarex.nikokeyboard.Database.DatabaseHandler;
import com.bravarex.nikokeyboard.Database.Entity.History;
import com.bravarex.nikokeyboard.Dialog.BarcodeCaptureConfirmationDialog;
import com.bravarex.nikokeyboard.Interfaces.IBarcodeCaptureConfirmationDialog;
import com.bravarex.nikokeyboard.Interfaces.IBarcodeCaptureHandlerTask;
import com.bravarex.nikokeyboard.NikoKeyboard;
import com.bravarex.nikokeyboard.R;
import com.bravarex.nikokeyboard.SmallFocusAreaView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BarcodeCaptureActivity extends AppCompatActivity implements IBarcodeCaptureConfirmationDialog, IBarcodeCaptureHandlerTask {

    /**
     * Action of the broadcast that makes captureReceiver take the first barcode on the overlay;
     * the receiver is registered in onStart.
     */
    public static final String NIKO_KEYBOARD_BARCODE_CAPTURE = "barcodeCaptured";
    /**
     * Action of the broadcast that detectReceiver treats as a touch; it stamps lastTouchTime,
     * which holds back autofocus.
     */
    public static final String NIKO_KEYBOARD_BARCODE_DETECT = "barcodeDetect";
    /**
     * Static gate: cleared when captureReceiver takes a barcode and set again in onStart and after
     * a multi-mode add, so repeated broadcasts are ignored while one is being handled.
     */
    public static boolean mAcceptEvents = true;
    /**
     * Static flag set true in onStart and on every capture broadcast, and false in onDestroy.
     */
    public static boolean isRuning = false;
    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private boolean torchOn;
    private AppPrefs prefs;

    private ListItemAdapter adapter;
    private TextView countView;

    /**
     * Camera facing constant from the "Facing" extra, back camera by default; the switch button
     * relaunches the screen with the other value.
     */
    private int facing;

    private MediaPlayer player;
    private AudioManager audioManager;

    private DatabaseHandler db;
    private Handler handler = new Handler();

    /**
     * True while the autofocus loop should focus; cancelAutoFocus clears it and drops the queued
     * runnable.
     */
    private boolean focusPending = false;
    /**
     * Start time of the latest autofocus request; the callback subtracts it to get the next delay.
     */
    private long autoFocusStart = 0;
    /**
     * True unless multi mode is set in prefs; decides whether handleBarcode finishes at once or
     * adds to the list.
     */
    private boolean singleMode = true;
    /**
     * Values captured in multi mode; the adapter shares this list, and it is saved as strings
     * across recreation.
     */
    private List<BarcodeItem> barcodes = new ArrayList<>();

    /**
     * Wait before the next autofocus; it starts at one second and is replaced by the measured
     * length of each focus run, so a focus that took 350 ms makes the next wait 350 ms.
     */
    private long autoFocusDelay = 1000;
    /**
     * Time of the last detect broadcast; the autofocus runnable skips focusing until more than
     * 2000 ms have passed since it.
     */
    private long lastTouchTime = 0;

    public static final String Facing = "Facing";

    /**
     * Every detection task started, so cancelDetection can cancel all of them at once.
     */
    private List<AsyncTask> tasks = new ArrayList<>();

    // The save button
    private View.OnClickListener saveListener = new View.OnClickListener() {
        // With a null barcode, finishCapture joins the multi-mode list; if the list is empty it
        // shows a toast and restarts detection instead.
        public void onClick(View v) {
            finishCapture(null);
        }
    };

    // The camera flash listener
    private View.OnClickListener flashListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Toggles between torch and off; torchOn holds the mode last asked for.
            if (!torchOn) {
                setFlashMode(cameraSource, Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                setFlashMode(cameraSource, Camera.Parameters.FLASH_MODE_OFF);
            }
            torchOn = !torchOn;
        }
    };

    // The camera switch listener
    private View.OnClickListener cameraSwitchListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Drops the queued autofocus runnable so no focus request runs after this screen
            // finishes.
            cancelAutoFocus();
            // The caller's intent (its callback URL) goes on, and the new screen's result to it.
            Intent intent = new Intent(getIntent());
            // Back becomes front; any other facing becomes back.
            intent.putExtra(Facing, facing == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
            // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the new one, so
            // its setResult reaches the first caller.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
    };

    private AlertDialog confirmDialog = null;

    /**
     * Takes the first graphic the overlay holds and sends its barcode to the confirmation dialog
     * or straight to handleBarcode, as the confirmation pref says.
     */
    private BroadcastReceiver captureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<BarcodeGraphic> graphics = graphicOverlay.getGraphics();

            isRuning = true;

            if (mAcceptEvents) {
                // With no graphic the gate stays open, so a later broadcast can still capture.
                if (graphics.size() == 0) {
                    return;
                }

                // Closed before handling so further broadcasts are ignored until onStart or
                // addBarcodeToList reopens it.
                mAcceptEvents = false;

                BarcodeGraphic graphic = graphics.get(0);
                Barcode barcodeData = graphic.getBarcode();

                if (prefs.getConfirmation()) {
                    showConfirmation(barcodeData);
                } else {
                    handleBarcode(barcodeData);
                }
            }
        }
    };

    private BroadcastReceiver detectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The autofocus runnable compares against this stamp and waits until 2000 ms have
            // passed.
            lastTouchTime = System.currentTimeMillis();
        }
    };

    /**
     * Single mode ends the screen with this value; multi mode appends it to the list and keeps the
     * camera running.
     */
    private void handleBarcode(Barcode barcodeData) {
        if (singleMode) {
            finishCapture(barcodeData);
        } else {
            addBarcodeToList(barcodeData);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The dialog reports back through onPositiveClick or onNegativeClick; showing is skipped while
     * the activity finishes, and a failure to show is only printed.
     */
    private void showConfirmation(Barcode barcodeData) {
        confirmDialog = new BarcodeCaptureConfirmationDialog(this, barcodeData, this)
                .create();

        if (!isFinishing()) {
            try {
                confirmDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Views and prefs are bound before startCameraSource, which reads prefs and graphicOverlay;
     * countView is found before restoreBarcodes writes to it, and the callback URL is read last,
     * before any capture can finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);

        MobileAds.initialize(this, getString(R.string.ad_mob_app_id));
        AdView mAdView = findViewById(R.id.adView);
        // The builder names two devices as test devices for the ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("262A1E1861A29B699C723535D37605F9")
                .build();
        mAdView.loadAd(adRequest);

        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);

        db = new DatabaseHandler(this);
        prefs = new AppPrefs(this);

        bindSaveButton();
        bindCameraButton();
        bindFlashButton();

        singleMode = !prefs.getMultiMode();

        ListView barcodeList = findViewById(R.id.barcodeList);
        adapter = new ListItemAdapter(this, barcodes);

        barcodeList.setAdapter(adapter);
        countView = findViewById(R.id.scanned_barcodes_count);
        // Facing comes from the launching intent, which the camera switch button fills in when it
        // relaunches the screen.
        facing = getIntent().getIntExtra(Facing, Camera.CameraInfo.CAMERA_FACING_BACK);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The scan sound is loaded once; playScanSound starts it and onDestroy releases it.
        player = MediaPlayer.create(this, R.raw.scanned);

        SmallFocusAreaView focusView = findViewById(R.id.focusView);
        ImageView cropImage = findViewById(R.id.cropImage);

        // The small focus area shows the strip outline and hides the crop image.
        if (prefs.getSmallFocusArea()) {
            focusView.setVisibility(View.VISIBLE);
            cropImage.setVisibility(View.INVISIBLE);
        }

        // The camera starts now only if permission is held; otherwise it starts from
        // onRequestPermissionsResult once request code 2 is granted.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            startCameraSource();
        } else {
            requestCameraPermission();
        }

        gestureDetector = new GestureDetector(this, new TapListener());
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        // Raises the music stream one step, showing the system volume UI, each time the screen is
        // created with sound on.
        if (prefs.getPlaySound()) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }

        if (!prefs.getMultiMode()) {
            barcodeList.setVisibility(View.INVISIBLE);
            countView.setVisibility(View.INVISIBLE);
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("Scanning started");
        AppMain.logGoogleAnalytics("Scanning started");

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("scanning_started", new Bundle());

        // Only present after recreation with a non-empty multi-mode list.
        if (savedInstanceState != null) {
            restoreBarcodes(savedInstanceState.getStringArrayList("saved_barcodes"));
        }

        readUrlFromIntent();
    }

    private void bindFlashButton() {
        ImageButton flashButton = findViewById(R.id.camera_flash);
        flashButton.setOnClickListener(flashListener);
    }

    private void bindCameraButton() {
        ImageButton camSwitchButton = findViewById(R.id.camera_change);
        camSwitchButton.setOnClickListener(cameraSwitchListener);
    }

    private void bindSaveButton() {
        ImageButton saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(saveListener);

        // Shown in multi mode; otherwise left as the layout sets it.
        if (prefs.getMultiMode()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A value already in the list, compared by displayValue, is skipped with no vibration, sound,
     * post or history, yet the list refresh and the gate reopening still happen.
     */
    private void addBarcodeToList(Barcode barcodeData) {
        BarcodeItem item = new BarcodeItem();
        item.barcodeValue = barcodeData.displayValue;

        if (!containsBarcode(item.barcodeValue)) {

            vibrateOnCapture();

            // The row view is built here and cached on the item, and the adapter returns it as is.
            View view = getLayoutInflater().inflate(R.layout.list_item, null);
            TextView name = view.findViewById(R.id.list_item_name);
            name.setText(item.barcodeValue);
            item.itemView = view;

            barcodes.add(item);
            playScanSound();

            // Posts each new value at capture time only for the "OnBarcodeCapture" event; for
            // "OnSaveButtonClick" finishCapture posts the joined result instead.
            if (prefs.getEvent().equals("OnBarcodeCapture")) {
                try {
                    postBarcodeData(item.barcodeValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            saveToHistory(barcodeData);
        }

        adapter.notifyDataSetChanged();
        countView.setText(String.valueOf(barcodes.size()));

        // Reopens the capture gate, since multi mode keeps the screen open for more barcodes.
        mAcceptEvents = true;
    }

    /**
     * Request code 2 ties this to onRequestPermissionsResult. Without a rationale to show, the
     * request goes out at once; with one, an indefinite snackbar asks first and its OK action
     * makes the request.
     */
    private void requestCameraPermission() {
        Log.w("Barcode-reader", "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 2);
            return;
        }

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(BarcodeCaptureActivity.this, permissions,
                        2);
            }
        };

        Snackbar.make(graphicOverlay, R.string.permission_camera_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, listener)
                .show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors are called before the OR so each sees every event; inlining them would
        // let a true scale result skip the tap detector.
        boolean scaled = scaleDetector.onTouchEvent(e);
        boolean tapped = gestureDetector.onTouchEvent(e);
        return scaled || tapped || super.onTouchEvent(e);
    }

    @SuppressLint("InlinedApi")
    private void startCameraSource() {
        Context context = getApplicationContext();
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        SmallFocusAreaDetector smallFocusAreaDetector = null;
        MultiProcessor.Builder<Barcode> processor =
                new MultiProcessor.Builder<>(new BarcodeTrackerFactory(graphicOverlay));

        if (prefs.getSmallFocusArea()) {
            // The wrapper takes the same fractions as the outline below plus the orientation
            // constant from getDisplayRotation.
            smallFocusAreaDetector= new SmallFocusAreaDetector(
                    barcodeDetector,
                    0.9,
                    0.1,
                    getDisplayRotation()
            );

            smallFocusAreaDetector.setProcessor(processor.build());
            // The outline shows the strip that is read: 0.9 of the screen's width, 0.1 of its height.
            ((SmallFocusAreaView) findViewById(R.id.focusView)).setArea(0.9, 0.1);
        } else {
            barcodeDetector.setProcessor(processor.build());
        }

        // Until its dependencies are available the detector is not operational; a null receiver
        // registration returns the sticky low-storage intent if one exists, and then a toast
        // explains the cause.
        if (!barcodeDetector.isOperational()) {
            Log.w("Barcode-reader", "Detector dependencies are not yet available.");

            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w("Barcode-reader", getString(R.string.low_storage_error));
            }
        }

        // The same pref chooses the wrapper or the plain detector as the camera's frame consumer;
        // a 1600x1024 preview at 30 fps is requested.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(),
                    prefs.getSmallFocusArea()? smallFocusAreaDetector : barcodeDetector)
                .setFacing(facing)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(30.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        cameraSource = builder.build();
        startDetection();
    }

    /**
     * Returns an ActivityInfo orientation constant, not degrees. Rotation 0 or 180 with height
     * above width, or 90 or 270 with width above height, means a portrait-natural device and the
     * first table; anything else uses the second. A landscape-natural tablet at rotation 0, 1280
     * wide and 800 high, takes the second table and gets LANDSCAPE.
     */
    private int getDisplayRotation() {
        int dr = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;

        if ((dr == Surface.ROTATION_0
                || dr == Surface.ROTATION_180) && height > width ||
                (dr == Surface.ROTATION_90
                        || dr == Surface.ROTATION_270) && width > height) {
            switch (dr) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e("Barcode-reader", "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            switch (dr) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e("Barcode-reader", "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }

        return orientation;
    }

    private void startDetection() {
        // Each call starts a new task bound to the overlay and the current mode and records it for
        // cancelDetection.
        BarcodeCaptureHandlerTask task = new BarcodeCaptureHandlerTask(this, graphicOverlay, singleMode);
        tasks.add(task.execute());
    }

    private void cancelDetection() {
        // cancel(true) asks each task to stop and may interrupt its running work.
        for (AsyncTask task: tasks) {
            task.cancel(true);
        }
    }

    /**
     * Linear scan by exact string equality of the stored values.
     */
    private boolean containsBarcode(String barcodeData) {
        for (BarcodeItem item : barcodes) {
            if (item.barcodeValue.equals(barcodeData)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The runnable and autoFocusCallback post each other in turn, forming a loop that runs until
     * cancelAutoFocus.
     */
    private void scheduleAutoFocus() {
        focusPending = true;
        handler.postDelayed(autoFocusRunnable, autoFocusDelay);
    }

    private void cancelAutoFocus() {
        focusPending = false;
        handler.removeCallbacks(autoFocusRunnable);
    }

    private CameraSource.AutoFocusCallback autoFocusCallback = new CameraSource.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success) {
            // Uses how long this focus took as the wait before the next attempt.
            autoFocusDelay = System.currentTimeMillis() - autoFocusStart;
            scheduleAutoFocus();
        }
    };

    /**
     * Focuses only while pending and when more than 2000 ms have passed since the last touch; a
     * touch at t=0 and a run at t=1500 gives an interval of 1500, so it reposts itself. If
     * autoFocus throws, only a log follows and no callback reposts, so the loop stops.
     */
    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            autoFocusStart = System.currentTimeMillis();
            long lastTouchInterval = System.currentTimeMillis() - lastTouchTime;

            if (focusPending && lastTouchInterval > 2000) {
                try {
                    cameraSource.autoFocus(autoFocusCallback);
                } catch (Exception e) {
                    Log.e("Barcode-reader", "Autofocus failed");
                }
            } else {
                scheduleAutoFocus();
            }

        }
    };

    /**
     * Rebuilds items from strings with no views; the adapter inflates their rows on demand.
     */
    private void restoreBarcodes(ArrayList<String> savedBarcodes) {
        if (savedBarcodes == null) {
            return;
        }

        for (String barcode : savedBarcodes) {
            BarcodeItem item = new BarcodeItem();
            item.barcodeValue = barcode;
            barcodes.add(item);
        }

        countView.setText(String.valueOf(barcodes.size()));
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves only a non-empty list; onCreate treats a missing key as nothing to restore.
        if (barcodes.size() > 0) {
            ArrayList<String> barcodesString = new ArrayList<>();
            for (BarcodeItem item : barcodes) {
                barcodesString.add(item.barcodeValue);
            }
            bundle.putStringArrayList("saved_barcodes", barcodesString);
        }

        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview restarts on each resume and stops on each pause; the camera is released in
        // onDestroy.
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (preview != null) {
            preview.stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both receivers stay registered until onDestroy, and each start reopens the capture gate.
        IntentFilter filter = new IntentFilter(NIKO_KEYBOARD_BARCODE_CAPTURE);
        registerReceiver(captureReceiver, filter);
        IntentFilter detectFilter = new IntentFilter(NIKO_KEYBOARD_BARCODE_DETECT);
        registerReceiver(detectReceiver, detectFilter);

        mAcceptEvents = true;
        isRuning = true;
    }

    @Override
    protected void onDestroy() {
        // Teardown releases the preview, unregisters the receivers, stops autofocus, releases the
        // player and database, clears the static flag, cancels detection tasks and dismisses any
        // dialog.
        super.onDestroy();

        if (preview != null) {
            preview.release();
        }

        unregisterReceiver(captureReceiver);
        unregisterReceiver(detectReceiver);

        cancelAutoFocus();

        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }

        db.close();
        isRuning = false;

        cancelDetection();

        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only camera request code 2 is handled here; every other code is logged and passed on.
        if (requestCode != 2) {
            Log.d("Barcode-reader", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the request is cancelled, counts as a denial; a denial
        // shows a dialog whose OK finishes the screen.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("Barcode-reader", "Camera permission granted - initialize the camera source");
            startCameraSource();
            return;
        }

        Log.e("Barcode-reader", "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }

    private void startPreview() throws SecurityException {
        // A missing or outdated Play services shows its error dialog with request code 9001, but
        // the preview is still started.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        if (code != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001).show();
        }

        if (cameraSource != null) {
            try {
                preview.start(cameraSource, graphicOverlay);

                // With the auto focus pref the focus loop starts; otherwise a toast asks the user
                // to tap.
                if (prefs.getCameraAutoFocus()) {
                    scheduleAutoFocus();
                } else {
                    Toast.makeText(this, "Touch the screen to FOCUS", Toast.LENGTH_LONG).show();
                }

            } catch (IOException e) {
                // After a failed start the source is released and nulled, so later taps, pinches
                // and resumes skip it.
                Log.e("Barcode-reader", "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    /**
     * Requests one focus with an empty callback and returns false, so the tap also goes on to the
     * default handling.
     */
    private boolean onTapFocus(float rawX, float rawY) {
        if (cameraSource != null) {
            cameraSource.autoFocus(new CameraSource.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean b) {
                }
            });
        }
        return false;
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return onTapFocus(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Zoom is applied once, at the end of a pinch, with the detector's final scale factor;
     * onScaleBegin returns true so the gesture is tracked.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            if (cameraSource != null && scaleGestureDetector != null) {
                cameraSource.doZoom(scaleGestureDetector.getScaleFactor());
            }
        }
    }

    /**
     * With a barcode, it saves, signals and broadcasts displayValue, while the activity result and
     * callback get rawValue. Without one, the multi-mode list is joined into a single result. Each
     * success path calls setResult before finish so the caller receives it.
     */
    private void finishCapture(Barcode barcode) {
        Intent intent = new Intent(NikoKeyboard.INTENT_NIKO_KEYBOARD_CAPTURE);
        // Limits the broadcast to this app's own package.
        intent.setPackage(getPackageName());
        // Detection stops first in both paths so no further result arrives; the empty-list path
        // restarts it.
        cancelDetection();

        if (barcode != null) {
            saveToHistory(barcode);

            vibrateOnCapture();

            intent.putExtra("barcode", barcode.displayValue);
            sendBroadcast(intent);
            playScanSound();

            if (prefs.getEvent().equals("OnBarcodeCapture")) {
                try {
                    postBarcodeData(barcode.displayValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            setScanResult(barcode.rawValue);
            sendToCallback(barcode.rawValue);
            finish();
            return;
        }

        if (barcodes.size() != 0) {
            String result;

            if (!prefs.getTransformation()) {
                // Values are joined through BarcodeItem.toString; values "A" and "B" with
                // separator ";" give "A;B".
                result = TextUtils.join(prefs.getBarcodeSeparator(), barcodes);
            } else {
                result = buildBarcodeUrls();
            }

            // Posted here only for the "OnSaveButtonClick" event; the other event posted each
            // value as it was added.
            if (prefs.getEvent().equals("OnSaveButtonClick")) {
                try {
                    postBarcodeData(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            intent.putExtra("barcodes", result);
            sendBroadcast(intent);
            setScanResult(result);
            sendToCallback(result);
            finish();
        } else {
            Toast.makeText(this, "No barcode captured!", Toast.LENGTH_LONG).show();
            Log.d("Barcode-reader", "barcode data is null");
            // The screen stays open, so scanning goes on.
            startDetection();
        }
    }

    /**
     * The result intent carries the value under "barcode_value"; after a camera switch it still
     * reaches the first caller.
     */
    private void setScanResult(String value) {
        Intent result = new Intent("com.bravarex.nikokeyboard.SCAN_RESULT");
        result.putExtra("barcode_value", value);
        setResult(Activity.RESULT_OK, result);
    }

    /**
     * Each value is URL-encoded after a fixed search prefix and the entries are separated by ", ";
     * values "a b" and "c" give the prefix with "a+b", then ", ", then the prefix with "c".
     * indexOf finds an item by identity, since BarcodeItem does not override equals.
     */
    private String buildBarcodeUrls() {
        StringBuilder barcodesString = new StringBuilder();

        for (BarcodeItem item : barcodes) {
            try {
                barcodesString.append("http://www.google.com/#q=");
                barcodesString.append(URLEncoder.encode(item.barcodeValue, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                String sb = "http://www.google.com/#q=" +
                        TextUtils.join(", http://www.google.com/#q=", barcodes);
                barcodesString = new StringBuilder(sb);
            }

            if (barcodes.indexOf(item) != barcodes.size() - 1) {
                barcodesString.append(", ");
            }
        }

        return barcodesString.toString();
    }

    private void vibrateOnCapture() {
        // Vibration goes through the app object only when the vibration pref is on.
        if (prefs.getVibration()) {
            AppMain.getInstance().vibrateDevice();
        }
    }

    private void saveToHistory(Barcode barcode) {
        // With the history pref on, stores displayValue with the current time from the app object.
        if (prefs.getHistory()) {
            History history = new History(barcode.displayValue, AppMain.getInstance().getDateTime());
            db.addHistory(history);
        }
    }

    /**
     * Uses reflection to find CameraSource's first declared field of type Camera and change its
     * flash mode directly; without such a field nothing happens. A flash check failure shows a
     * toast, and an access failure is printed and ends the search.
     */
    private void setFlashMode(@NonNull CameraSource cameraSource, @NonNull String flashMode) {
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    Camera camera = (Camera) field.get(cameraSource);

                    if (!hasFlash(camera)) {
                        Toast.makeText(this, "No flashlight available on this device!",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Camera.Parameters params = camera.getParameters();
                    params.setFlashMode(flashMode);
                    camera.setParameters(params);

                    return;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Returns false for a null camera, no current flash mode, no supported modes, or a single
     * supported mode equal to off.
     */
    public boolean hasFlash(Camera camera) {
        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();

        if (parameters.getFlashMode() == null) {
            return false;
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();

        if (supportedFlashModes == null || supportedFlashModes.isEmpty()
                || supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        }

        return true;
    }

    private void playScanSound() {
        if (prefs.getPlaySound()) {
            // Re-sets the music volume to its current level with FLAG_PLAY_SOUND, then starts the
            // loaded scan sound.
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);

            if (player != null) {
                player.start();
            }
        }
    }

    @Override
    public void onBarcodeCapture(Barcode result) {
        if (result == null)
            return;

        if (!prefs.getConfirmation()) {
            handleBarcode(result);
            return;
        }

        if (confirmDialog == null || !confirmDialog.isShowing()) {
            showConfirmation(result);
        }
    }

    @Override
    public void onPositiveClick(Barcode data) {
        // A confirmed barcode goes on as if no confirmation were asked.
        handleBarcode(data);
    }

    @Override
    public void onNegativeClick() {
        // Rejecting cancels every running task and starts a fresh one, so scanning goes on.
        cancelDetection();
        startDetection();
    }

    /**
     * Returns each item's cached row view and ignores convertView; restored items, which have no
     * view, get one inflated on first display.
     */
    public class ListItemAdapter extends ArrayAdapter<BarcodeItem> {

        private List<BarcodeItem> items;

        ListItemAdapter(Context context, List<BarcodeItem> barcodes) {
            super(context, R.layout.list_item, barcodes);
            items = barcodes;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            BarcodeItem item = items.get(position);

            if (item.itemView == null) {
                View view = getLayoutInflater().inflate(R.layout.list_item, null);
                TextView name = view.findViewById(R.id.list_item_name);
                name.setText(item.barcodeValue);
                item.itemView = view;
            }

            return item.itemView;
        }
    }

    private void openUrl(String url) {
        Intent viewIntent =
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));

        startActivity(viewIntent);
    }

    /**
     * Sends a JSON body with the value and the stored username and password to the configured URL
     * through the shared request queue. A success is ignored and a failure shows a toast with its
     * message; the permission check runs first, but the post goes ahead whatever it finds.
     */
    private void postBarcodeData(String barcodeData) throws JSONException {
        checkInternetPermission();
        String urlToPost = prefs.getUrl();
        JSONObject params = new JSONObject();
        params.put("barcode_data", barcodeData);
        params.put("username", prefs.getUsername());
        params.put("password", prefs.getPassword());

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, urlToPost, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(BarcodeCaptureActivity.this, getString(R.string.error_sending_data) + " " +
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * One captured value and its row view; toString returns the value so joins list values.
     */
    private class BarcodeItem {
        public String barcodeValue;
        public View itemView;

        @Override
        public String toString() {
            return barcodeValue;
        }
    }

    /**
     * Request code for the internet permission; onRequestPermissionsResult only logs this code.
     */
    public static final int INTERNET_PERMISION = 500;

    private void checkInternetPermission() {
        int hasInternetPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET);

        if (hasInternetPermission != PackageManager.PERMISSION_GRANTED) {
            requestInternetPermission();
        }
    }

    private void requestInternetPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, INTERNET_PERMISION);
    }

    /**
     * First path segment of the launching intent's data URI, or null when there is none.
     */
    private String callbackUrl = null;

    private void readUrlFromIntent() {
        Intent intent = getIntent();

        List<String> pathSegments = null;

        if (intent != null) {
            Uri data = getIntent().getData();
            if (data != null) {
                pathSegments = data.getPathSegments();
            }
        }


        // Path segments come back decoded, so data with path "/seg/more" gives "seg".
        if (pathSegments != null && pathSegments.size() > 0) {
            callbackUrl = pathSegments.get(0);
        }
    }

    /**
     * Replaces each "{CODE}" in the callback URL with the encoded value and opens it, so the value
     * "a b" goes in as "a%20b"; with no callback URL nothing is opened.
     */
    private void sendToCallback(String barcodeData) {
        if (callbackUrl != null) {
            openUrl(callbackUrl.replace("{CODE}", Uri.encode(barcodeData)));
        }
    }
}
