/*
 * Decodes in two passes: the first reads only the image size, to choose a power-of-two sample
 * factor; the second decodes, then rotates by the EXIF orientation tag. decodeRotatedPath returns
 * null for a null path, a non-file or undecodable data; decodeRotatedFile only adds a null check
 * for the File.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Decodes image files scaled down to a requested size and turned upright by their EXIF
 * orientation. A size of 0 (or less) means no bound.
 */
public class ImageDecoder {

    public static Bitmap decodeRotatedFile(File file, int maxWidth, int maxHeight) {
        return file == null ? null : decodeRotatedPath(file.getPath(), maxWidth, maxHeight);
    }

    public static Bitmap decodeRotatedPath(String path, int maxWidth, int maxHeight) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int degrees = exifRotation(path);
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the very same object. The source is recycled only when a new
        // bitmap was made, so the returned bitmap is never one that was recycled.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /** The largest power of two that keeps both sides at least as large as the bounds. */
    static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        // A size that is not positive, in the bounds or in the image, gives a sample of 1, meaning
        // a full-size decode.
        if (width <= 0 || height <= 0 || maxWidth <= 0 || maxHeight <= 0) {
            return sample;
        }
        // Both halved sides must still reach their bounds. Example: 4000x3000 with bounds
        // 1000x1000 gives 2000x1500 (sample 2), then 1000x750 fails the height test, so the sample
        // is 2.
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    static int exifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are mapped. Flipped, transposed and unknown
            // orientations give 0, so such images come back unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // EXIF that cannot be read counts as upright and does not fail the decode.
            return 0;
        }
    }
}
