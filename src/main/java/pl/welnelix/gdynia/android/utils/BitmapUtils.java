/*
 * Stateless sizing and reuse helpers for bitmap decoding. The size estimate multiplies the pixel
 * count by getBytesPerPixel, assuming ARGB_8888 unless told otherwise. createOptionsToRecycle
 * prepares BitmapFactory options that decode into an existing bitmap.
 */
package pl.welnelix.gdynia.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {
    @Inject
    public BitmapUtils() {
    }

    public BitmapFactory.Options createOptionsToRecycle(Bitmap inBitmap, int inSampleSize) {
        BitmapFactory.Options returnValue = new BitmapFactory.Options();

        returnValue.inBitmap = inBitmap;
        returnValue.inSampleSize = inSampleSize;
        // This bitmap needs to be mutable to accept a new bitmap
        returnValue.inMutable = true;
        return returnValue;
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height){
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config){
        // Example: 100x200 in ARGB_8888 gives 100*200*4 = 80000 bytes. The product is computed in
        // int, so results above Integer.MAX_VALUE wrap around.
        return width * height * getBytesPerPixel(config);
    }

    public int getBytesPerPixel(Bitmap.Config config){
        int returnValue;
        switch (config) {
            case ARGB_8888:
                returnValue = 4;
                break;
            case ARGB_4444:
                // ARGB_4444 counts as 4 bytes on KitKat and later and as 2 bytes on older
                // versions.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    returnValue = 4;
                }else {
                    returnValue = 2;
                }
                break;
            case RGB_565:
                returnValue = 2;
                break;
            case ALPHA_8:
                returnValue = 1;
                break;
                default:
                    // Any other config throws, and a null config throws NullPointerException at
                    // the switch.
                    throw new IllegalArgumentException("Unsupported config: "+config);
        }
        return returnValue;
    }
}
