/*
 * Drives the camera for the ML Kit pipeline. start opens the camera through the shared helpers of
 * the camera package's source, asking for 640x480 at 30 fps with continuous-picture focus, then
 * records the frame size and sensor orientation and registers a preview callback. Each preview
 * frame is wrapped and handed, with that metadata and the overlay, to the current frame processor.
 * stop releases the camera, release also stops the processor, and focus and zoom do nothing while
 * no camera is open.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.mlkit.common.MlKitException;
import com.bravarex.nikokeyboard.Barcode.camera.CameraSourcePreview;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs the camera for the live scanner and hands each preview frame, as NV21 data with its
 * metadata, to the frame processor.
 */
public class CameraSource implements CameraSourcePreview.Source {
    private final GraphicOverlay graphicOverlay;
    /**
     * Read only in start, so a change takes effect after the next stop and start.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private VisionImageProcessor frameProcessor;
    private Camera camera;
    private FrameMetadata frameMetadata;

    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    public CameraSource(Context context, GraphicOverlay graphicOverlay) {
        this.graphicOverlay = graphicOverlay;
    }

    @Override
    public synchronized void start(SurfaceHolder holder) throws IOException {
        // A second start while the camera is open is ignored.
        if (camera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        camera = com.bravarex.nikokeyboard.Barcode.camera.CameraSource.open(facing, info, 640, 480, 30.0f,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // orientation is the sensor's turn in degrees (0, 90, 180 or 270), which BitmapUtils uses
        // to rotate frames upright.
        frameMetadata = new FrameMetadata(size.width, size.height, info.orientation);
        camera.setPreviewDisplay(holder);
        // The callback runs for every preview frame until close clears it.
        camera.setPreviewCallback((data, c) -> processFrame(data));
        camera.startPreview();
    }

    private void processFrame(byte[] data) {
        try {
            // A processor has to be set before frames arrive. The buffer wraps the camera's own
            // array without copying it.
            frameProcessor.processByteBuffer(ByteBuffer.wrap(data), frameMetadata, graphicOverlay);
        } catch (MlKitException e) {
            // An ML Kit failure on one frame is logged, and later frames are still delivered.
            Log.e("CameraSource", "Frame could not be processed.", e);
        }
    }

    @Override
    public synchronized void stop() {
        // close returns null and clears the field, so a later start opens the camera again.
        camera = com.bravarex.nikokeyboard.Barcode.camera.CameraSource.close(camera);
    }

    @Override
    public void release() {
        stop();
        if (frameProcessor != null) {
            frameProcessor.stop();
        }
    }

    /** Takes effect at the next start. */
    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setMachineLearningFrameProcessor(VisionImageProcessor processor) {
        // The previous processor is stopped before it is replaced.
        if (frameProcessor != null) {
            frameProcessor.stop();
        }
        frameProcessor = processor;
    }

    public void autoFocus(AutoFocusCallback callback) {
        if (camera != null) {
            camera.autoFocus((success, c) -> callback.onAutoFocus(success));
        }
    }

    public void doZoom(float scale) {
        com.bravarex.nikokeyboard.Barcode.camera.CameraSource.zoom(camera, scale);
    }
}
