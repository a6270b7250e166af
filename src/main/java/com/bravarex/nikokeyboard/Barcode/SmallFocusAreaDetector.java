/*
 * Wraps another Mobile Vision detector so that it sees only a centred rectangle of each frame.
 * Each frame's grayscale NV21 data is cut to that rectangle through a quality-100 JPEG and decoded
 * into a bitmap. The bitmap becomes a new Frame with the original rotation, and that Frame is
 * passed to the delegate. isOperational and setFocus go straight to the delegate.
 */
package com.bravarex.nikokeyboard.Barcode;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.ByteArrayOutputStream;

public class SmallFocusAreaDetector extends Detector {

    private Detector delegate;
    private double widthPercent;
    private double heightPercent;
    private int orientation;

    /**
     * The height fraction comes before the width fraction in the parameter list.
     */
    public SmallFocusAreaDetector(Detector delegate, double heightPercent, double widthPercent, int orientation) {
        this.delegate = delegate;
        this.heightPercent = heightPercent;
        this.widthPercent = widthPercent;
        this.orientation = orientation;
    }

    @Override
    public SparseArray detect(Frame frame) {
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();

        int right, left, bottom, top;

        // Portrait example: for a 640x480 frame with widthPercent 0.5 and heightPercent 0.25,
        // scanWidth is 320 and scanHeight 120, giving left 160, right 480, top 180 and bottom 300.
        // The other branch applies the fractions to the opposite frame sides and swaps which
        // result spans horizontally.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            int scanWidth = (int) (width * widthPercent);
            int scanHeight = (int) (height * heightPercent);

            right = width / 2 + scanWidth / 2;
            left = width / 2 - scanWidth / 2;
            bottom = height / 2 + scanHeight / 2;
            top = height / 2 - scanHeight / 2;
        } else {
            int scanWidth = (int) (height * widthPercent);
            int scanHeight = (int) (width * heightPercent);

            right = width / 2 + scanHeight / 2;
            left = width / 2 - scanHeight / 2;
            bottom = height / 2 + scanWidth / 2;
            top = height / 2 - scanWidth / 2;
        }

        YuvImage yuvimage = new YuvImage(
                frame.getGrayscaleImageData().array(),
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
                .setRotation(frame.getMetadata().getRotation())
                .build();

        return delegate.detect(croppedFrame);
    }

    @Override
    public boolean isOperational() {
        return delegate.isOperational();
    }

    @Override
    public boolean setFocus(int id) {
        return delegate.setFocus(id);
    }
}
