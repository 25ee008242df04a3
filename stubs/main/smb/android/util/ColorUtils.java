// Stand-in for the smb Android utility library (not served by any registry), written for this project.
package smb.android.util;

import android.graphics.Color;

public class ColorUtils {

    /** Scales the red, green and blue of a colour by factor (0..1); alpha stays. */
    public static int adjustBrightness(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor),
                Math.round(Color.blue(color) * factor));
    }
}
