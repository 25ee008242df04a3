// Stand-in for the smb Android utility library (not served by any registry), written for this project.
package smb.android.util;

import android.graphics.Bitmap;

public class BitmapUtils {

    /** A bitmap of the given size filled with one colour. */
    public static Bitmap createColorBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}
