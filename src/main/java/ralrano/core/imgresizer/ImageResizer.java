/*
 * Scales images so that one side meets a target and the other follows the aspect ratio. The File
 * overload first reads only the bounds. It then picks a power-of-two subsample that keeps the
 * chosen side at or above the target, decodes at that size and passes the bitmap to the Bitmap
 * overload for the exact scale.
 */
package ralrano.core.imgresizer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import ralrano.core.imgresizer.opers.ResizeMode;

/** Scales images to a target width or height, keeping their aspect ratio. */
public class ImageResizer {

    /** Decodes the file (subsampled close to the target size first) and scales it. Null if it can't be read. */
    public static Bitmap resize(File file, int width, int height, ResizeMode mode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        if (mode == ResizeMode.FIT_TO_WIDTH) {
            // Doubles while half the current sample still reaches the target. Example: 4000 px
            // wide with width 900: 2000 and 1000 pass and 500 fails, so sample is 4 and the decode
            // is about 1000 px wide.
            while (options.outWidth / (sample * 2) >= width) {
                sample *= 2;
            }
        } else {
            while (options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return decoded == null ? null : resize(decoded, width, height, mode);
    }

    public static Bitmap resize(Bitmap source, int width, int height, ResizeMode mode) {
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0) {
            return null;
        }
        int w;
        int h;
        // Only FIT_TO_WIDTH scales by width; any other mode, null included, fixes the height.
        if (mode == ResizeMode.FIT_TO_WIDTH) {
            w = width;
            // Example: 1000 x 750 to width 900 gives h = round(750 * 900 / 1000) = 675; Math.max
            // keeps a very flat image at least 1 px tall.
            h = Math.max(1, Math.round((float) source.getHeight() * width / source.getWidth()));
        } else {
            h = height;
            w = Math.max(1, Math.round((float) source.getWidth() * height / source.getHeight()));
        }
        return Bitmap.createScaledBitmap(source, w, h, true);
    }
}
