// Stand-in for the smb utility library (not served by any registry), written for this project.
package smb.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimeUtils {

    /** An hour and minute in the phone's 12- or 24-hour form. */
    public static String formatTime(Context context, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }
}
