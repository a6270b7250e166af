/*
 * Custom layout that runs live barcode scanning. init inflates the scanning layout, checks the
 * camera permission, wires the facing, torch and multi-capture controls, and builds a CameraSource
 * whose BarcodeScannerProcessor reports back through onBarcodeCaptured and
 * updateMultipleBarcodesList. Single results and the formatted multi-barcode list are delivered
 * only through the LivePreviewCallback, so setCallback must have been called. The camera source,
 * preview and overlay set up by init are shared by the torch, facing, autofocus and release paths,
 * so init has to run first. A Handler loop starts a focus pass half a second after each previous
 * one ends until cancelAutoFocus removes it, and releaseCamera ends the session.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mlkit.vision.barcode.Barcode;
import com.bravarex.nikokeyboard.App.AdManager;
import com.bravarex.nikokeyboard.App.AppMain;
import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;
import com.bravarex.nikokeyboard.NikoKeyboard;
import com.bravarex.nikokeyboard.PermissionRequestActivity;
import com.bravarex.nikokeyboard.R;
import com.bravarex.nikokeyboard.SmallFocusAreaView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * View that shows the camera preview and scans barcodes.
 */
public class LivePreviewView extends RelativeLayout implements LivePreview, CompoundButton.OnCheckedChangeListener {
  private static final String TAG = "LivePreviewActivity";

  /**
   * The adapter is built over this same list, so items appended in updateMultipleBarcodesList show
   * up after notifyDataSetChanged. getBarcodesList returns this list itself, and
   * onMultipleBarcodesCaptured formats it.
   */
  public List<BarcodeListItem> mBarcodesList = new ArrayList<>();

  private AdView adView;
  private ListView barcodesListView;
  private BarcodeListItemAdapter adapter;
  private TextView countText;
  private GestureDetector gestureDetector;
  private ScaleGestureDetector scaleGestureDetector;
  /**
   * Holds the second constructor argument when the two-context constructor is used; inflation,
   * preferences, permission checks and toasts all go through this field, not through the context
   * passed to super.
   */
  private final Context context;
  private View rootView;
  private LivePreviewCallback callback;

  private CameraSourcePreview preview;
  private GraphicOverlay graphicOverlay;

  private CameraSource cameraSource = null;
  private String scanningTitle = "Barcode Scanning";
  private FrameLayout adContainer;
  /**
   * Created on the thread that builds the view and carries the delayed autofocus runnable.
   */
  private Handler handler = new Handler();

  /**
   * The first context goes only to the RelativeLayout superclass; the second becomes the working
   * context for everything else.
   */
  public LivePreviewView(Context context, Context context1) {
    super(context);
    this.context = context1;
  }

  public LivePreviewView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    this.context = context;
  }

  private String[] getRequiredPermissions() {
    return new String[]{Manifest.permission.CAMERA};
  }

  /**
   * Collects every required permission not yet granted and, if any are missing, opens
   * PermissionRequestActivity in a new, cleared task. The new-task flag is what lets startActivity
   * work from a context that is not an activity.
   */
  private void getRuntimePermissions() {
    List<String> allNeededPermissions = new ArrayList<>();
    for (String permission : getRequiredPermissions()) {
      if (!isPermissionGranted(context, permission)) {
        allNeededPermissions.add(permission);
      }
    }
    if (!allNeededPermissions.isEmpty()) {
      Intent intent = new Intent(context, PermissionRequestActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("permissions", new String[]{Manifest.permission.CAMERA});
      ContextCompat.startActivity(context, intent, new Bundle());
    }
  }

  /**
   * Stops at the first missing permission, showing a long toast and writing a Crashlytics log line
   * before returning false.
   */
  private boolean hasCameraPermission() {
    for (String permission : getRequiredPermissions()) {
      if (!isPermissionGranted(context, permission)) {
        Toast.makeText(context, "Please grant permission " + permission, Toast.LENGTH_LONG).show();
        FirebaseCrashlytics.getInstance().log(permission + " has not been granted!");
        return false;
      }
    }
    return true;
  }

  /**
   * Reaches the Camera held inside CameraSource by scanning its declared fields for the first one
   * of type Camera. The loop breaks after that field whether or not the mode was applied. A null
   * camera or a camera without usable flash leaves the mode unchanged, and any reflection or
   * camera exception is printed and swallowed.
   */
  private void setCameraFlashMode(CameraSource cameraSource, String mode) {
    Field[] declaredFields = CameraSource.class.getDeclaredFields();

    for (Field field : declaredFields) {
      if (field.getType() == Camera.class) {
        field.setAccessible(true);
        try {
          Camera camera = (Camera) field.get(cameraSource);
          if (camera != null) {
            if (isFlashAvailable(camera)) {
              Camera.Parameters params = camera.getParameters();

              params.setFlashMode(mode);
              camera.setParameters(params);

            }
          }

          break;
        } catch (Exception e) {
          e.printStackTrace();
          break;
        }
      }
    }
  }

  /**
   * The camera source and pinch-zoom detector are created only while cameraSource is null, but
   * every call installs a new BarcodeScannerProcessor. With the autofocus preference on, the
   * repeating focus loop starts; otherwise a tap-to-focus gesture detector is created, which
   * onTouchEvent then feeds.
   */
  private void initBarcodeProcessor() {
    if (cameraSource == null) {
      // workflow with BarcodeScanner.
      this.cameraSource = new CameraSource(context, graphicOverlay);
      scaleGestureDetector = new ScaleGestureDetector(context, new BarcodeCaptureScaleListener(context, cameraSource));
    }

    try {
      Log.i(TAG, "Using Barcode Detector Processor");
      ScanResult scanResult = new ScanResult();
      VisionImageProcessor imageProcessor = new BarcodeScannerProcessor(context, this, scanResult, getScreenOrientation());
      cameraSource.setMachineLearningFrameProcessor(imageProcessor);

      if (PreferenceUtils.getCameraAutoFocus(context)) {
        scheduleAutoFocus();
      } else {
        this.gestureDetector = new GestureDetector(context, new BarcodeCaptureGestureListener(cameraSource));
      }
      
      if (PreferenceUtils.getAutoStartFlash(context)) {
        // Delayed by 1000 ms so that startCameraSource, which init calls right after this method,
        // has had time to open the camera before the torch is set.
        new Handler().postDelayed(this::turnOnTorch, 1000);
      }
    } catch (Exception e) {
      Log.e(TAG, "Can not create image processor: " + scanningTitle, e);
      Toast.makeText(
          context,
          "Can not create image processor: " + e.getMessage(),
          Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Flash counts as unavailable when the current mode is null, when the supported list is null or
   * empty, or when "off" is its only entry. For example, a list holding just "off" gives false.
   */
  private boolean isFlashAvailable(Camera camera) {
    if (camera == null) {
      return false;
    }
    Camera.Parameters params = camera.getParameters();
    if (params.getFlashMode() == null) {
      return false;
    }

    List<String> supportedFlashModes = params.getSupportedFlashModes();
    if (supportedFlashModes == null || supportedFlashModes.isEmpty() ||
        (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))) {
      return false;
    }
    return true;
  }

  /**
   * A string that does not contain "android.permission", or one that contains the
   * FOREGROUND_SERVICE name, counts as granted without a system check. Only the other strings go
   * to checkSelfPermission.
   */
  private static boolean isPermissionGranted(Context context, String permission) {
    if (!permission.contains("android.permission")) {
      return true;
    }
    if (permission.contains("android.permission.FOREGROUND_SERVICE")) {
      // FOREGROUND_SERVICE is treated as granted.
      return true;
    }
    if (ContextCompat.checkSelfPermission(context, permission)
        == PackageManager.PERMISSION_GRANTED) {
      Log.i(TAG, "Permission granted: " + permission);
      return true;
    }
    Log.i(TAG, "Permission NOT granted: " + permission);
    return false;
  }

  @Override
  public List<BarcodeListItem> getBarcodesList() {
    return mBarcodesList;
  }

  /**
   * Without camera permission, this returns right after inflating and launching the request, so
   * the preview, list, buttons and camera source are not set up in that case.
   */
  public void init() {
    Log.d(TAG, "onCreate");
    rootView = LayoutInflater.from(context).inflate(R.layout.activity_vision_live_preview, this, true);

    if (!hasCameraPermission()) {
      getRuntimePermissions();
      return;
    }

    adContainer = findViewById(R.id.adContainer);
    // Posted to the container's message queue, so the ad is attached after init finishes instead
    // of during it.
    adContainer.post(() -> {
      attachAdView();
    });

    preview = findViewById(R.id.firePreview);
    if (preview == null) {
      Log.d(TAG, "Preview is null");
    }
    graphicOverlay = findViewById(R.id.fireFaceOverlay);
    if (graphicOverlay == null) {
      Log.d(TAG, "graphicOverlay is null");
    }

    barcodesListView = findViewById(R.id.barcodes_list_view);
    adapter =
        new BarcodeListItemAdapter(context, mBarcodesList);
    barcodesListView.setAdapter(adapter);

    countText = findViewById(R.id.text);

    ToggleButton facingSwitch = findViewById(R.id.facing_switch);
    facingSwitch.setOnCheckedChangeListener(this);

    setupTorchButton();
    setupMultiCaptureButton();
    showMultiModeViews();

    SmallFocusAreaView focusAreaView = findViewById(R.id.focus_area_view);
    if (PreferenceUtils.getSmallFocusArea(context)){
      focusAreaView.setVisibility(View.VISIBLE);
    }

    AppEventsLogger logger = AppEventsLogger.newLogger(context);
    logger.logEvent("Scanning started");
    AppMain.logGoogleAnalytics("Scanning started");
    
    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    analytics.logEvent("scanning_started", new Bundle());

    // The processor must be set up first: startCameraSource does nothing while cameraSource is
    // null, and initBarcodeProcessor is what creates it.
    initBarcodeProcessor();
    startCameraSource();
    
    if (PreferenceUtils.getBatchScanning(context)){
      NikoKeyboard.isBackPressed = false;
    }
  }

  @Override
  public void onBarcodeCaptured(Barcode barcode) {
    // The preference decides between the display value and the raw value; with raw values off, the
    // display value is sent.
    String barcodeString =
        (!PreferenceUtils.getRawBarcodeValues(context))
        ? barcode.getDisplayValue()
        : barcode.getRawValue();

    // With no callback set, the barcode is dropped and the flash is left as it was. Otherwise the
    // flash is switched off after delivery.
    if (callback!= null) {
      callback.onBarcodeCaptured(barcodeString);
      setCameraFlashMode(cameraSource, Camera.Parameters.FLASH_MODE_OFF);
    }
  }

  /**
   * Checked selects the front camera, unchecked the back. The pending autofocus run is cancelled,
   * then the preview is stopped and restarted so the new facing takes effect, and autofocus starts
   * again on the new camera.
   */
  @Override
  public void
  onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    Log.d(TAG, "Set facing");
    if (cameraSource != null) {
      if (isChecked) {
        cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
      } else {
        cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
      }
    }
    cancelAutoFocus();
    preview.stop();
    startCameraSource();
    if (PreferenceUtils.getCameraAutoFocus(context)) {
      scheduleAutoFocus();
    }
  }

  /**
   * A fresh formatter reads the current preferences. The REST handler always gets the formatted
   * string, and the callback gets it only when one is set.
   */
  public void onMultipleBarcodesCaptured() {
    BarcodeListFormatter formatter = new BarcodeListFormatter(context);
    BarcodeCaptureRESTHandler restHandler = new BarcodeCaptureRESTHandler(context);

    String result = formatter.format(mBarcodesList);
    restHandler.handleRestIntegration(result);

    if (callback!= null) {
      callback.onMultipleBarcodesCaptured(result);
      setCameraFlashMode(cameraSource, Camera.Parameters.FLASH_MODE_OFF);
    }
  }

  /**
   * The ad preload runs even when there was no camera source to release.
   */
  public void releaseCamera() {
    if (cameraSource != null) {
      cameraSource.release();
      preview.stop();
      cancelAutoFocus();
    }

    AdManager.preloadAd(context);
  }

  /**
   * Touches go to the pinch-zoom detector and, when autofocus is off, to the tap-focus detector.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Both detectors are evaluated in separate statements, so each receives every event even when
    // the other consumes it; a pinch and a tap can both be handled.
    boolean scaled = scaleGestureDetector != null && scaleGestureDetector.onTouchEvent(event);
    boolean tapped = gestureDetector != null && gestureDetector.onTouchEvent(event);
    return scaled || tapped || super.onTouchEvent(event);
  }

  public void setCallback(LivePreviewCallback callback) {
    this.callback = callback;
  }

  @Override
  public void updateMultipleBarcodesList(BarcodeListItem barcodeListItem) {
    // The row view is inflated without a parent and stored on the item. After the third barcode,
    // for example, the list scrolls to index 2 and the counter reads "3".
    View view  = LayoutInflater.from(context).inflate(R.layout.barcode_list_item, null);
    TextView nameView = view.findViewById(R.id.barcode_name);
    nameView.setText(barcodeListItem.name);

    barcodeListItem.view = view;
    mBarcodesList.add(barcodeListItem);
    adapter.notifyDataSetChanged();

    barcodesListView.setSelection(mBarcodesList.size() - 1);
    countText.setText(String.valueOf(mBarcodesList.size()));
  }

  /**
   * Always portrait.
   */
  private int getScreenOrientation() {
    return Configuration.ORIENTATION_PORTRAIT;
  }

  /**
   * Also sets torchOn and checks the toggle button, so a later tap on the button switches the
   * torch off instead of on again.
   */
  private void turnOnTorch() {
    setCameraFlashMode(cameraSource, Camera.Parameters.FLASH_MODE_TORCH);
    torchOn = true;
    ((ToggleButton) findViewById(R.id.toggle_flash_button)).setChecked(true);
  }

  /**
   * Changed by the torch button and turnOnTorch. The capture callbacks switch the flash off
   * without updating it.
   */
  private boolean torchOn;

  /**
   * Flips between torch and off according to torchOn and then inverts the flag, so successive taps
   * alternate.
   */
  private final View.OnClickListener torchClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (!torchOn) {
        setCameraFlashMode(cameraSource, Camera.Parameters.FLASH_MODE_TORCH);
      } else {
        setCameraFlashMode(cameraSource, Camera.Parameters.FLASH_MODE_OFF);
      }
      torchOn = !torchOn;
    }
  };

  /**
   * The button is disabled before the list is sent, so one tap delivers the list once; nothing in
   * this class enables it again.
   */
  private void onMultiCaptureClick(View v) {
    v.setEnabled(false);
    onMultipleBarcodesCaptured();
  }

  private View.OnClickListener multiCaptureClickListener = this::onMultiCaptureClick;

  /**
   * The shared AdView is detached from any previous parent first, because a View can have only one
   * parent and addView throws if it already has one.
   */
  private void attachAdView() {
    adView = AdManager.getAdView();
    if (adView != null) {
      if (adView.getParent() != null) {
        ((ViewGroup) adView .getParent()).removeView(adView);
      }

      if (adContainer != null) {
        adContainer.removeAllViews();
        adContainer.addView(adView);
      }
    }
  }

  private void setupTorchButton() {
    ToggleButton toggleFlash = findViewById(R.id.toggle_flash_button);
    toggleFlash.setOnClickListener(torchClickListener);
  }

  private void showMultiModeViews() {
    if (PreferenceUtils.getMultiMode(context)) {
      barcodesListView.setVisibility(VISIBLE);
      countText.setVisibility(VISIBLE);
    }
  }

  private void setupMultiCaptureButton() {
    ImageButton btn = findViewById(R.id.multi_capture_button);
    btn.setOnClickListener(multiCaptureClickListener);

    if (PreferenceUtils.getMultiMode(context)) {
      btn.setVisibility(VISIBLE);
    }
  }

  /**
   * Each call posts one run of the same runnable 500 ms later; the loop continues because
   * onAutoFocusComplete calls this again.
   */
  private void scheduleAutoFocus() {
    handler.postDelayed(autoFocusRunnable, 500);
  }

  /**
   * If starting fails, the source is released and set to null, so later starts do nothing until
   * initBarcodeProcessor creates a new one.
   */
  private void startCameraSource() {
    if (cameraSource != null) {
      try {
        if (preview == null) {
          Log.d(TAG, "resume: Preview is null");
        }
        if (graphicOverlay == null) {
          Log.d(TAG, "resume: graphOverlay is null");
        }
        preview.start(cameraSource, graphicOverlay);
      } catch (IOException e) {
        Log.e(TAG, "Unable to start camera source.", e);
        cameraSource.release();
        cameraSource = null;
      }
    }
  }

  /**
   * The success value is ignored; a failed pass reschedules just like a successful one.
   */
  private void onAutoFocusComplete(boolean success) {
    scheduleAutoFocus();
  }

  /**
   * Any exception, including the NullPointerException when cameraSource is null, is only logged,
   * and the loop then stops because no completion callback reschedules it.
   */
  private void autoFocus() {
    try {
      cameraSource.autoFocus(this::onAutoFocusComplete);
    } catch (Exception e) {
      Log.e(TAG, "Autofocus failed");
    }
  }

  /**
   * Kept as a single instance because removeCallbacks can only remove the exact runnable that was
   * posted.
   */
  private Runnable autoFocusRunnable = () -> this.autoFocus();

  private void cancelAutoFocus() {
    handler.removeCallbacks(autoFocusRunnable);
  }
}
