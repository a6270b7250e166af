/*
 * Base class for frame processors. processByteBuffer stores each camera frame as the latest one,
 * and detection starts at once only when none is in flight. When a detection ends, whether it
 * succeeds or fails, processLatestFrame takes whatever frame arrived most recently, so frames that
 * came in between are dropped. Subclasses supply detectInImage and receive results in onSuccess or
 * onFailure, which run on the main thread through a ScopedExecutor. stop shuts that executor so
 * queued handlers do not run.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.vision.Frame;
import com.google.mlkit.vision.common.InputImage;
import com.bravarex.nikokeyboard.Barcode.preference.PreferenceUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract base class for vision frame processors. Subclasses need to implement {@link
 * #onSuccess(T, GraphicOverlay)} to define what they want to with the detection results and {@link
 * #detectInImage(InputImage)} to specify the detector object.
 *
 * @param <T> The type of the detected feature.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

  protected static final String MANUAL_TESTING_LOG = "LogTagForTest";
  private static final String TAG = "VisionProcessorBase";
  protected final ActivityManager activityManager;
  private final ScopedExecutor executor;
  private final Timer timer = new Timer();
  private double heightPercent;


  private Context context;
  private int processedCount = 0;

  private boolean stopped;

  // To keep the latest images and its metadata.
  @GuardedBy("this")
  private ByteBuffer latestImage;

  @GuardedBy("this")
  private FrameMetadata latestImageMetaData;
  // To keep the images and metadata in different threads.
  @GuardedBy("this")
  private ByteBuffer processingImage;

  @GuardedBy("this")
  private FrameMetadata processingMetaData;
  private int orientation;

  private long lastUpdateTime = 0;

  private long lastLatencyMs = 0;
  private long minLatencyMs = Long.MAX_VALUE;

  private double widthPercent;
  private int frameCounter = 0;
  private int framesPerSecond = 0;
  private boolean smallFocusArea;
  private boolean cameraLiveViewport;



  /**
   * Scanning-area fractions and the crop and viewport flags are read once here, so preference
   * changes need a new processor. The timer copies frameCounter into framesPerSecond every second,
   * starting immediately.
   */
  protected VisionProcessorBase(Context context, int orientation) {
    this.context = context;
    this.orientation = orientation;
    activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    executor = new ScopedExecutor(TaskExecutors.MAIN_THREAD);
    heightPercent = PreferenceUtils.getScanningAreaHeightPercent(context);
    widthPercent = PreferenceUtils.getScanningAreaWidthPercent();

    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        framesPerSecond = frameCounter;
        frameCounter = 0;
      }
    }, 0, 1000);

    smallFocusArea = PreferenceUtils.getSmallFocusArea(context);
    cameraLiveViewport = PreferenceUtils.isCameraLiveViewportEnabled(context);
  }

  // -----------------Code for processing single still image----------------------------------------
  @Override
  public void processBitmap(Bitmap bitmap, final GraphicOverlay graphicOverlay) {
    // Still images take the detection path with rotation 0 and no background bitmap, and they do
    // not continue to any pending live frame.
    detectFrame(
            InputImage.fromBitmap(bitmap, 0),
            graphicOverlay,
            null,
            false);
  }

  // -----------------Code for processing live preview frame from Camera1 API-----------------------
  @Override
  public synchronized void processByteBuffer(
          ByteBuffer data, final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) {
    requestDetectInImage(data, frameMetadata, graphicOverlay);
  }

  @SuppressLint("All")
  private synchronized void processLatestFrame(final GraphicOverlay graphicOverlay) {
    // processingImage doubles as the busy marker: it stays non-null while a detection runs and
    // becomes null only when a completion finds no newer frame. If frames B and C arrive while A
    // is being processed, C runs next and B is never processed.
    processingImage = latestImage;
    processingMetaData = latestImageMetaData;
    latestImage = null;
    latestImageMetaData = null;
    // Once stopped, this returns with processingImage still set, so requestDetectInImage never
    // starts another detection.
    if (processingImage == null || processingMetaData == null || stopped) {
      return;
    }

    processFrame(processingImage, processingMetaData, graphicOverlay);
  }

  private void processFrame(ByteBuffer data, FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) {
    Bitmap cropBM = null;
    // The cropped JPEG-decoded bitmap, when present, replaces the raw NV21 buffer as the detector
    // input.
    if (smallFocusArea) {
      cropBM = getCroppedFrame(data, frameMetadata).bitmap;
    }

    Bitmap bitmap = null;

    // With the live-viewport option off, the full frame is converted to a bitmap, and
    // handleDetectionSuccess draws it behind the results.
    if (!cameraLiveViewport) {
      bitmap = BitmapUtils.getBitmap(data, frameMetadata);
    }

    InputImage inputImage = cropBM != null? InputImage.fromBitmap(cropBM, frameMetadata.getRotation()) :  InputImage.fromByteBuffer(
            data,
            frameMetadata.getWidth(),
            frameMetadata.getHeight(),
            frameMetadata.getRotation(),
            ImageFormat.NV21);

    // Only when this detection ends is the next latest frame taken, so at most one live frame
    // is in the detector at a time.
    detectFrame(
            inputImage,
            graphicOverlay,
            bitmap,
            true)
            .addOnSuccessListener(
                    executor,
                    results -> processPendingFrame(graphicOverlay, results))
            .addOnFailureListener(
                    executor,
                    e -> processLatestFrame(graphicOverlay));

  }

  private class CroppedFrame{
    Frame frame;

    Bitmap bitmap;

    CroppedFrame(Frame frame, Bitmap bitmap){
      this.frame = frame;
      this.bitmap = bitmap;
    }

  }

  /**
   * The portrait branch applies heightPercent to the frame width and widthPercent to its height,
   * then pulls each side in by 30 px. For a 640x480 frame with heightPercent 0.5 and widthPercent
   * 0.25, this gives left 190, right 450, top 180 and bottom 300. The buffer must be array-backed,
   * because data.array() throws otherwise. processFrame uses only the returned bitmap.
   */
  public CroppedFrame getCroppedFrame(ByteBuffer data, FrameMetadata frameMetadata){
    int width = frameMetadata.getWidth();
    int height = frameMetadata.getHeight();

    int right, left, bottom, top;
    int offset = 30;

    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      int scanWidth = (int) (width * heightPercent);
      int scanHeight = (int) (height * widthPercent);

      right = width / 2 + scanWidth / 2 - offset;
      left = width / 2 - scanWidth / 2 + offset;
      bottom = height / 2 + scanHeight / 2;
      top = height / 2 - scanHeight / 2;
    } else {
      int scanWidth = (int) (height * heightPercent);
      int scanHeight = (int) (width * widthPercent);

      right = width / 2 + scanHeight / 2;
      left = width / 2 - scanHeight / 2;
      bottom = height / 2 + scanWidth / 2;
      top = height / 2 - scanWidth / 2;
    }

    YuvImage yuvimage = new YuvImage(
            data.array(),
            ImageFormat.NV21,
            width,
            height,
            null);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    yuvimage.compressToJpeg(new Rect(left, top, right, bottom), 100, baos); // Where 100 is the quality of the generated jpeg
    byte[] jpegArray = baos.toByteArray();
    Bitmap bitmap = BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.length);
    Frame croppedFrame = new Frame.Builder()
            .setBitmap(bitmap)
            .setRotation(frameMetadata.getRotation())
            .build();

    return new CroppedFrame(croppedFrame, bitmap);
  }


  private void requestDetectInImage(
          ByteBuffer data,
          FrameMetadata frameMetadata,
          GraphicOverlay graphicOverlay) {
    synchronized (this) {
      latestImage = data;
      latestImageMetaData = frameMetadata;
      // Only process the latest image in the buffer. Drop the images in between.
      if (processingImage == null && processingMetaData == null) {
        processLatestFrame(graphicOverlay);
      }
    }
  }

  /**
   * Both handlers run through the scoped executor, so after stop neither the overlay update nor
   * the subclass callback fires.
   */
  private Task<T> detectFrame(InputImage inputImage,
                                   GraphicOverlay graphicOverlay,
                                   Bitmap bitmap,
                                   boolean restart) {
    return detectInImage(inputImage)
            .addOnSuccessListener(
                    executor,
                    results -> {
                      handleDetectionSuccess(graphicOverlay, bitmap, results);
                    })
            .addOnFailureListener(
                    executor,
                    e -> {
                      handleDetectionFailure(graphicOverlay, e);
                    });
  }

  /**
   * Clears the overlay, shows the error and its cause in a short toast, logs it, and then hands
   * the exception to the subclass.
   */
  private void handleDetectionFailure(GraphicOverlay graphicOverlay, Exception e) {
    graphicOverlay.clear();
    graphicOverlay.postInvalidate();
    String error = "Failed to process. Error: " + e.getLocalizedMessage();
    Toast.makeText(
            graphicOverlay.getContext(),
            error
                    + "\nCause: "
                    + e.getCause(),
            Toast.LENGTH_SHORT)
            .show();
    Log.d(TAG, error);
    e.printStackTrace();
    onFailure(e);
  }

  /**
   * The overlay is cleared before each result, so only the latest frame's graphics and optional
   * background bitmap stay drawn.
   */
  private void handleDetectionSuccess(GraphicOverlay graphicOverlay, Bitmap bitmap, T results) {
    graphicOverlay.clear();
    if (bitmap != null) {
      graphicOverlay.add(new CameraImageGraphic(graphicOverlay, bitmap));
    }
    onSuccess(results, graphicOverlay);
  }

  private void processPendingFrame(GraphicOverlay graphicOverlay, T results) {
    processLatestFrame(graphicOverlay);
  }

  /**
   * The Timer is cancelled here and cannot be scheduled again, so a stopped processor has to be
   * replaced rather than restarted.
   */
  @Override
  public void stop() {
    executor.shutdown();
    stopped = true;
    processedCount = 0;
    lastUpdateTime = 0;
    timer.cancel();
  }

  protected abstract Task<T> detectInImage(InputImage image);

  /**
   * Callback that executes with a successful detection result.
   *
   * @param results The detected features in the image.
   */
  protected abstract void onSuccess(@NonNull T results, @NonNull GraphicOverlay graphicOverlay);

  protected abstract void onFailure(@NonNull Exception e);

}
