// Stand-in for the smb utility library (not served by any registry), written for this project.
package smb.util;

public class StringUtil {

    /** "CC2333" (either case) to its bytes. */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
