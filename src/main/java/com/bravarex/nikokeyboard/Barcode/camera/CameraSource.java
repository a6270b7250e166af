/*
 * Owns a camera for a Mobile Vision detector. The Builder sets facing, requested preview size,
 * frame rate and focus mode before the source is handed out. start opens the camera with those
 * values, wraps every NV21 preview frame with its size and a rotation in quarter turns, and passes
 * it to the detector. The static open, close and zoom helpers hold the camera setup and are also
 * called by the other CameraSource. stop frees the camera so start can reopen it; release also
 * releases the detector.
 */
package com.bravarex.nikokeyboard.Barcode.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera and hands each preview frame, as NV21 data, to a Mobile Vision detector.
 */
public class CameraSource implements CameraSourcePreview.Source {
    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * These defaults apply when the Builder leaves size or frame rate unset. focusMode stays null
     * unless set, and open then leaves the camera's own focus mode in place.
     */
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private Camera camera;
    /**
     * Read by the preview callback for every frame, so it is set before the callback is
     * registered.
     */
    private Camera.Size previewSize;
    private int rotation;

    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    @Override
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        camera = open(facing, info, requestedWidth, requestedHeight, requestedFps, focusMode);
        previewSize = camera.getParameters().getPreviewSize();
        // The frame rotation counts quarter turns: a sensor mounted at 270 degrees gives 3.
        rotation = info.orientation / 90;
        camera.setPreviewDisplay(holder);
        // Each frame is wrapped without a copy and passed to the detector inside the camera
        // callback.
        camera.setPreviewCallback((data, c) -> detector.receiveFrame(new Frame.Builder()
                .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                .setRotation(rotation)
                .build()));
        camera.startPreview();
    }

    @Override
    public synchronized void stop() {
        camera = close(camera);
    }

    @Override
    public void release() {
        stop();
        // The camera is stopped first, which clears the preview callback, so no frame reaches the
        // detector after it is released.
        detector.release();
    }

    public void autoFocus(AutoFocusCallback callback) {
        if (camera != null) {
            camera.autoFocus((success, c) -> callback.onAutoFocus(success));
        }
    }

    /** A pinch's scale factor above 1 zooms in, below 1 zooms out. */
    public void doZoom(float scale) {
        // zoom returns without any change while no camera is open.
        zoom(camera, scale);
    }

    /**
     * Opens the camera with that facing, on a supported preview size and frame rate nearest the
     * ones asked for, with NV21 frames and the focus mode when it is supported. Fills info.
     */
    public static Camera open(int facing, Camera.CameraInfo info, int width, int height, float fps, String focusMode) throws IOException {
        // Scans camera ids in order and stops at the first one facing the requested way. info is
        // filled on each step, so it ends up describing the chosen camera.
        int id = 0;
        while (id < Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) break;
            id++;
        }
        // The loop only reaches the count when no camera matched, which includes a device with no
        // cameras.
        if (id == Camera.getNumberOfCameras()) throw new IOException("Could not find requested camera.");
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            // Picks the supported size with the smallest sum of width and height differences, and
            // on a tie keeps the earlier one. Asking for 1024x768 among 1280x720 (256+48=304) and
            // 800x600 (224+168=392) chooses 1280x720.
            Camera.Size best = sizes.get(0);
            for (Camera.Size size : sizes) {
                if (Math.abs(size.width - width) + Math.abs(size.height - height) < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
        }
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        if (fpsRanges != null && !fpsRanges.isEmpty()) {
            int[] best = fpsRanges.get(0);
            for (int[] range : fpsRanges) {
                // Ranges are in frames per second times 1000, so 30 fps is compared with 30000,
                // and only the upper bound is matched. For example, [15000,30000] beats
                // [30000,60000].
                if (Math.abs(range[1] - fps * 1000) < Math.abs(best[1] - fps * 1000)) best = range;
            }
            parameters.setPreviewFpsRange(best[0], best[1]);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        // A null or unsupported mode leaves the camera's default focus mode.
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        // The frame builders read the buffer as NV21, so that format is set explicitly.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // The front camera's preview is mirrored, so its orientation is reversed: a front sensor
        // at 270 gives (360-270)%360 = 90, and a back sensor at 90 stays 90.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation) % 360 : info.orientation);
        return camera;
    }

    /** Stops and releases the camera, if any; returns null for the caller's field. */
    public static Camera close(Camera camera) {
        if (camera != null) {
            camera.stopPreview();
            // The callback is cleared before release, so no frame is delivered for a camera that
            // is gone.
            camera.setPreviewCallback(null);
            camera.release();
        }
        // Returning null lets callers write camera = close(camera) and clear their field in one
        // step.
        return null;
    }

    public static void zoom(Camera camera, float scale) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) return;
        int max = parameters.getMaxZoom();
        // The scale's distance from 1 is taken as a fraction of the maximum zoom, added to the
        // current zoom, and then clamped. With max 60 and current 10, a scale of 1.2 gives
        // round(10 + 0.2*60) = 22, while 0.5 gives round(10 - 30) = -20, clamped to 0.
        int zoom = Math.round(parameters.getZoom() + (scale - 1) * max);
        parameters.setZoom(Math.max(0, Math.min(max, zoom)));
        camera.setParameters(parameters);
    }

    /**
     * Each setter writes a field of the one source the Builder holds, and build returns that same
     * source.
     */
    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
