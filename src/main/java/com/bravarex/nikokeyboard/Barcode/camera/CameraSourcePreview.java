/*
 * Runs a camera source on a SurfaceView that the constructor adds as the layout's first child. A
 * start request only records the source and sets a pending flag. The source really starts once the
 * flag is set and the surface exists, either at once or later from surfaceCreated. stop drops a
 * pending request before stopping the source, and release frees the source and forgets it, so a
 * later start needs a new source.
 */
package com.bravarex.nikokeyboard.Barcode.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the camera preview on a surface, with the overlay laid over it. A camera source asked to
 * start before the surface exists starts once the surface is created.
 */
public class CameraSourcePreview extends FrameLayout implements SurfaceHolder.Callback {
    private final SurfaceView surfaceView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; together with startRequested it
     * decides when the source starts.
     */
    private boolean surfaceAvailable;
    private boolean startRequested;
    private Source source;

    /** A camera source this preview can run. */
    public interface Source {
        void start(SurfaceHolder holder) throws IOException;

        void stop();

        void release();
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        // Index 0 puts the surface under any child added later, such as the overlay, since
        // FrameLayout draws its children in order.
        addView(surfaceView, 0);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        startSource(cameraSource);
    }

    protected void startSource(Source source) throws IOException {
        this.source = source;
        startRequested = true;
        startIfReady();
    }

    /**
     * The pending flag is cleared only after start returns, so an IOException leaves it set and
     * the next surfaceCreated tries again.
     */
    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            source.start(surfaceView.getHolder());
            startRequested = false;
        }
    }

    /**
     * Clearing the request first keeps a surface created later from starting a source that was
     * stopped.
     */
    public void stop() {
        startRequested = false;
        if (source != null) {
            source.stop();
        }
    }

    /**
     * Nulling the field makes a second release, or a stop after it, do nothing.
     */
    public void release() {
        if (source != null) {
            source.release();
            source = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable = true;
        try {
            startIfReady();
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceAvailable = false;
    }
}
