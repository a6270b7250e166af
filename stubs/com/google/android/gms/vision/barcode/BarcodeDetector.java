// Stand-in for Mobile Vision's barcode detector, which is not served: it hands each frame to the
// ML Kit stand-in, which decodes every barcode in it for real with ZXing core. Each barcode is
// keyed by its value, so the same code keeps its id from frame to frame. All formats are read.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

public class BarcodeDetector extends Detector<Barcode> {
    private final BarcodeScanner scanner = BarcodeScanning.getClient();

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        InputImage image = frame.getBitmap() != null
                ? InputImage.fromBitmap(frame.getBitmap(), 0)
                : InputImage.fromByteBuffer(frame.getGrayscaleImageData(), metadata.getWidth(), metadata.getHeight(), 0, ImageFormat.NV21);
        SparseArray<Barcode> barcodes = new SparseArray<>();
        for (com.google.mlkit.vision.barcode.Barcode found : scanner.process(image).getResult()) {
            barcodes.put(found.getRawValue().hashCode(), new Barcode(found.getRawValue(), found.getDisplayValue()));
        }
        return barcodes;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
