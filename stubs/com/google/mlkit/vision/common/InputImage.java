// Stand-in for ML Kit's input image (ML Kit cannot run here; see BarcodeScanner): a bitmap, or an
// NV21 buffer with its size.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Holds a bitmap or a buffer with its size; unlike ML Kit, which keeps rotation and format, this
 * stub drops both.
 */
public class InputImage {
    private final Bitmap bitmap;
    private final ByteBuffer byteBuffer;
    private final int width;
    private final int height;

    private InputImage(Bitmap bitmap, ByteBuffer byteBuffer, int width, int height) {
        this.bitmap = bitmap;
        this.byteBuffer = byteBuffer;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight());
    }

    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        return new InputImage(null, byteBuffer, width, height);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
