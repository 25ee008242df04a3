// Stand-in for the smb utility library (not served by any registry), written for this project.
package smb.util;

public class ByteUtils {

    /** Bytes as upper-case hex pairs separated by spaces, e.g. "CC 23 33". */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
