// Stand-in for the smb utility library (not served by any registry), written for this project.
package smb.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

public class SMBHelper {

    /** Date and time in the phone's formats. */
    public static String formatDateTime(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
