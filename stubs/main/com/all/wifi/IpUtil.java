// Stand-in for the com.all Wi-Fi helper library (not served by any registry), written for this project.
package com.all.wifi;

public class IpUtil {

    /** An IPv4 address as WifiInfo gives it (lowest byte first) to "a.b.c.d". */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /** Maps value from the range inMin..inMax linearly onto outMin..outMax. */
    public static float mapRange(float inMin, float inMax, float outMin, float outMax, float value) {
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }
}
