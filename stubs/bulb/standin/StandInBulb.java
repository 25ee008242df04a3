/*
 * Stand-in bulb for tests (written for this project, test side only): a Bluetooth LE LED bulb
 * simulated on top of Robolectric's Bluetooth shadows. It answers the app's GATT writes as a bulb
 * would (the frame table in COMM/CommandBuilder), keeps its state and shows up in LE scans.
 * Start: in a Robolectric test, after shadowOf(adapter).setEnabled(true):
 *   StandInBulb bulb = StandInBulb.install(adapter, "11:22:33:44:55:66", "LEDBLE-1", 68, 3);
 * (the name must start with LEDBlue, LEDBLE, LEDShoe, FluxBlue or LEDTimer, the last for the timer
 * module); scans started later see it, running ones are told at once. Assert with
 * bulb.isPowerOn(), getRed(), lastFrame(), getTimers(), ...; bulb.setInReach(false) makes
 * connections fail; StandInBulb.reset() after each test.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class StandInBulb {
    private static final UUID WRITE_SERVICE = uuid16(0xFFE5), WRITE_CHAR = uuid16(0xFFE9);
    private static final UUID NOTIFY_SERVICE = uuid16(0xFFE0), NOTIFY_CHAR = uuid16(0xFFE4);
    private static final UUID CCC_DESCRIPTOR = uuid16(0x2902);
    /** Delay of the bulb's answers and connection reports (they come on the bulb's own thread). */
    private static final long answerDelayMs = 20;

    private static final Map<String, StandInBulb> BULBS = new ConcurrentHashMap<>();

    public final String mac, name;
    public final int type, version;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScanResult scanResult;
    private final ScheduledExecutorService link = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in bulb");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean inReach = true;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback appCallback;
    private volatile BluetoothGattCharacteristic notifyChar;
    private final List<byte[]> frames = new ArrayList<>();
    private final List<byte[]> answers = new ArrayList<>();

    // bulb state
    private boolean power = true;
    private int mode = 0x41, speed = 0x10, red = 0xFF, green = 0xFF, blue = 0xFF, white = 0, cool = 0;
    private byte[] customMode;
    private long clockBase, clockSetAt;
    private int wiringValue = 0, wiringType = 0;
    private final int[] segments = new int[256];
    private final int[][] timers = new int[6][];
    private int rings, fm = 1017;
    private boolean sound = true, callReminder;

    private StandInBulb(BluetoothAdapter adapter, String mac, String name, int type, int version) {
        this.adapter = adapter;
        this.mac = mac;
        this.name = name;
        this.type = type;
        this.version = version;
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        scanResult = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0);
        powerUp();
    }

    /** Puts a bulb in the air: it is in every later scan and is told to scans already running. */
    public static StandInBulb install(BluetoothAdapter adapter, String mac, String name, int type, int version) {
        for (StandInBulb old : BULBS.values()) {                   // same mac, or left from an earlier test
            if (old.mac.equals(mac) || old.adapter != adapter) {
                BULBS.remove(old.mac);
                old.remove();
            }
        }
        StandInBulb bulb = new StandInBulb(adapter, mac, name, type, version);
        BULBS.put(mac, bulb);
        scanner(adapter).addScanResult(bulb.scanResult);
        bulb.advertise();
        return bulb;
    }

    public static StandInBulb get(String mac) {
        return BULBS.get(mac);
    }

    /** Removes all bulbs (call between tests; the shadows' statics outlive a test). */
    public static void reset() {
        for (StandInBulb b : BULBS.values()) b.remove();
        BULBS.clear();
    }

    /** Tells every running scan about the bulb, if it is in reach. */
    private void advertise() {
        if (!inReach || adapter.getBluetoothLeScanner() == null) return;
        for (ScanCallback cb : scanner(adapter).getScanCallbacks()) {
            cb.onScanResult(1, scanResult);
        }
    }

    /** Out of reach: no scan sees it, connections fail and a running link drops. */
    public synchronized void setInReach(boolean inReach) {
        this.inReach = inReach;
        scanResults().remove(scanResult);
        if (inReach) {
            scanResults().add(scanResult);
            advertise();
        } else {
            dropLink();
        }
    }

    /** Power cut and back: on, clock 2000-01-01 00:00:00 (colours, timers, wiring are kept). */
    public synchronized void powerUp() {
        power = true;
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        setClock(c);
    }

    /** The bulb drops its link (as when it goes out of reach). */
    public void dropLink() {
        final BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) link.execute(() -> shadowOf(g).notifyDisconnection(mac));
    }

    private void remove() {
        BluetoothGatt g = gatt;                                    // the app hears the link drop
        gatt = null;
        if (g != null) shadowOf(g).notifyDisconnection(mac);
        scanResults().remove(scanResult);
        shadowOf(device).setGattConnectionInterceptor(null);
        link.shutdownNow();
    }

    // ---- link ----

    private void onConnect(final BluetoothGatt g) {
        final BluetoothGattCallback app = shadowOf(g).getGattCallback();
        if (!inReach) {
            if (app != null) {
                link.schedule(() -> app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED),
                        answerDelayMs, TimeUnit.MILLISECONDS);
            }
            return;
        }
        BluetoothGattService writeService = new BluetoothGattService(WRITE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(WRITE_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        writeService.addCharacteristic(writeChar);
        BluetoothGattService notifyService = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic nc = new BluetoothGattCharacteristic(NOTIFY_CHAR,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        nc.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        notifyService.addCharacteristic(nc);
        shadowOf(g).addDiscoverableService(writeService);
        shadowOf(g).addDiscoverableService(notifyService);
        shadowOf(g).allowCharacteristicNotification(nc);
        shadowOf(g).setGattCallback(new Front(app));
        gatt = g;
        appCallback = app;
        notifyChar = nc;
        link.schedule(() -> shadowOf(g).notifyConnection(mac), answerDelayMs, TimeUnit.MILLISECONDS);
    }

    private void notifyApp(final BluetoothGatt g, final byte[] answer) {
        link.schedule(() -> {
            if (gatt != g) return;
            synchronized (StandInBulb.this) {
                answers.add(answer);
            }
            notifyChar.setValue(answer);
            appCallback.onCharacteristicChanged(g, notifyChar, answer);
        }, answerDelayMs, TimeUnit.MILLISECONDS);
    }

    /** Sits in front of the app's callback: sees each write, then hands on what the app's link hears. */
    private class Front extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Front(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] answer = null;
            if (gatt == g && WRITE_CHAR.equals(c.getUuid()) && c.getValue() != null) {
                answer = receive(c.getValue().clone());
            }
            app.onCharacteristicWrite(g, c, status);
            if (answer != null) notifyApp(g, answer);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }
    }

    // ---- frames (table in COMM/CommandBuilder) ----

    /** Takes one written frame, changes the state, returns the answer or null. */
    synchronized byte[] receive(byte[] f) {
        frames.add(f);
        int n = f.length, op = u(f, 0), last = u(f, n - 1);
        if (op == 0xCC && n == 3) {                                // power CC 23|24 33
            power = u(f, 1) == 0x23;
        } else if ((op == 0x56 && (n == 7 || n == 8)) || (op == 0x31 && n == 7)) {
            int mask = u(f, n - 2);                               // 56|31 RR GG BB WW [CW] MM AA|0F
            if ((mask & 0xF0) != 0) {
                red = u(f, 1);
                green = u(f, 2);
                blue = u(f, 3);
            }
            if ((mask & 0x0F) != 0) {
                white = u(f, 4);
                if (n == 8) cool = u(f, 5);
            }
            mode = 0x41;
        } else if (op == 0x56 && n == 5) {                         // old type 3: 56 RR GG BB AA
            red = u(f, 1);
            green = u(f, 2);
            blue = u(f, 3);
            mode = 0x41;
        } else if (op == 0x35 && n == 4) {                         // two whites 35 WW CW 53
            white = u(f, 1);
            cool = u(f, 2);
            mode = 0x42;
        } else if (op == 0xBB && n == 4) {                         // effect BB MM SS 44
            mode = u(f, 1);
            speed = u(f, 2);
        } else if (op == 0x99 && n == 53) {                        // custom 99 16xRGB SS EE FF 66
            customMode = f;
            speed = u(f, 49);
            mode = u(f, 50);
        } else if (op == 0xA1 && n == 7) {                         // segments A1 first last RR GG BB 1A
            for (int i = u(f, 1); i <= u(f, 2); i++) segments[i] = (u(f, 3) << 16) | (u(f, 4) << 8) | u(f, 5);
        } else if (op == 0xEF && n == 3) {                         // status EF 01 77, speaker EF 02 77
            return u(f, 1) == 2
                    ? bytes(0x67, type, pw(), mode, speed, red, green, blue, white, cool, version,
                            fm >> 8, fm & 0xFF, sound ? 1 : 0, callReminder ? 1 : 0, 0x76)
                    : bytes(0x66, type, pw(), mode, 0x20, speed, xmas() ? white : red, twoWhites() ? cool : green, blue, white, version, 0x99);
        } else if (op == 0x12 && n == 4) {                         // clock 12 1A 1B 21 -> 13 14 C7 00 31
            return frame(0x13, 0x14, null, 0x00, 0x31);
        } else if (op == 0x22 && n == 4) {                         // wiring 22 VV TT 11
            wiringValue = u(f, 1);
            wiringType = u(f, 2);
        } else if (op == 0x23 && n == 3) {                         // wiring read 23 01 32 -> 23 VV TT 32
            return bytes(0x23, wiringValue, wiringType, 0x32);
        } else if (op == 0x75 && n == 3) {                         // ring 75 03 57
            rings++;
        } else if (op == 0x8A && n == 4) {                         // FM frequency 8A FH FL A8
            fm = (u(f, 1) << 8) | u(f, 2);
        } else if (op == 0x72 && n == 3) {                         // sound switch 72 01|00 27
            sound = u(f, 1) == 1;
        } else if (op == 0x73 && n == 3) {                         // call reminder 73 01|00 37
            callReminder = u(f, 1) == 1;
        } else if ((op == 0x21 && last == 0x12) || (op == 0x3E && last == 0xE3)) {
            writeTimers(f, N16);                                   // timers 21|3E C7 6xN16 12|E3
        } else if (op == 0x26 && last == 0x62) {                   // legacy 26 C7 6xL13 62
            writeTimers(f, L13);
        } else if (op == 0x29 && last == 0x92) {                   // speaker 29 C7 6xS14 92
            writeTimers(f, S14);
        } else if (op == 0x24 && n == 4) {                         // timers read 24 2A 2B 42 -> 25 C7 6xN16|S14 52
            return frame(0x25, -1, type == 245 || type == 247 ? S14 : N16, 0x52);
        } else if (op == 0x27 && n == 3) {                         // legacy read 27 01 72 -> 28 C7 6xL13 82
            return frame(0x28, -1, L13, 0x82);
        } else if (op == 0x3D && n == 3) {                         // client timers 3D 01 D3 -> 3D C7 6xN16 D3
            return frame(0x3D, -1, N16, 0xD3);
        } else if (op == 0x3B && n == 3) {                         // client power 3B 23|24 B3 -> 3B PP B3
            power = u(f, 1) == 0x23;
            return bytes(0x3B, pw(), 0xB3);
        } else if (op == 0x3C && n == 3) {                         // client clock 3C 01 C3 -> 3C 14 C7 C3
            return frame(0x3C, 0x14, null, 0xC3);
        }
        return null;
    }

    /** Christmas lights (225, 226) report their level (the white-level frame) in the red byte. */
    private boolean xmas() {
        return type == 225 || type == 226;
    }

    private boolean twoWhites() {
        return type == 2 || type == 18 || type == 34 || type == 50 || type == 66;
    }

    private int pw() {
        return power ? 0x23 : 0x24;
    }

    /** An answer: lead [second] C7 [6 timer slots in a form] tail (C7 = the running clock). */
    private byte[] frame(int lead, int second, int[] form, int... tail) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(lead);
        if (second >= 0) o.write(second);
        Calendar c = getClock();
        int wd = c.get(Calendar.DAY_OF_WEEK) - 1;
        o.write(c.get(Calendar.YEAR) % 100);
        o.write(c.get(Calendar.MONTH) + 1);
        o.write(c.get(Calendar.DAY_OF_MONTH));
        o.write(c.get(Calendar.HOUR_OF_DAY));
        o.write(c.get(Calendar.MINUTE));
        o.write(c.get(Calendar.SECOND));
        o.write(wd == 0 ? 7 : wd);
        if (form != null) {
            for (int[] slot : timers) {
                for (int field : form) o.write(slot == null ? 0 : slot[field]);
            }
        }
        for (int t : tail) o.write(t);
        return o.toByteArray();
    }

    /** Slot fields (index into a stored slot) in the order each form sends them. */
    public static final int EN = 0, YY = 1, MO = 2, DD = 3, HH = 4, MI = 5, WK = 6, MD = 7, RR = 8, GG = 9,
            BB = 10, WW = 11, CW = 12, PW = 13, KD = 14, SD = 15, IW = 16;
    static final int[] N16 = {EN, YY, MO, DD, HH, MI, WK, MD, RR, GG, BB, WW, CW, PW, KD, SD};
    static final int[] L13 = {EN, YY, MO, DD, HH, MI, WK, MD, RR, GG, BB, WW, PW};
    static final int[] S14 = {EN, YY, MO, DD, HH, MI, WK, MD, RR, GG, BB, WW, CW, IW};

    /** A timer write: lead C7 6 slots check; sets the clock too; an all-00 slot is empty. */
    private void writeTimers(byte[] f, int[] form) {
        setClock(clock(2000 + u(f, 1), f, 2));
        for (int i = 0; i < 6; i++) {
            int at = 8 + i * form.length;
            if (u(f, at) == 0) {
                timers[i] = null;
                continue;
            }
            int[] slot = new int[17];
            for (int k = 0; k < form.length; k++) slot[form[k]] = u(f, at + k);
            if (form == S14) slot[PW] = slot[MD] != 0 ? 0x23 : 0x24;
            timers[i] = slot;
        }
    }

    private static Calendar clock(int year, byte[] f, int at) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, u(f, at) - 1, u(f, at + 1), u(f, at + 2), u(f, at + 3), u(f, at + 4));
        return c;
    }

    // ---- state for test assertions ----

    public synchronized boolean isPowerOn() { return power; }
    public synchronized void setPowerOn(boolean on) { power = on; }
    public synchronized int getMode() { return mode; }
    public synchronized int getSpeed() { return speed; }
    public synchronized int getRed() { return red; }
    public synchronized int getGreen() { return green; }
    public synchronized int getBlue() { return blue; }
    public synchronized int getWhite() { return white; }
    public synchronized int getCool() { return cool; }
    public synchronized byte[] getCustomMode() { return customMode; }
    public synchronized int getWiringValue() { return wiringValue; }
    public synchronized int getWiringType() { return wiringType; }
    /** Colour (0xRRGGBB) of a segment set by A1 frames. */
    public synchronized int getSegment(int i) { return segments[i]; }
    public synchronized int getRings() { return rings; }
    /** FM frequency in 0.1 MHz. */
    public synchronized int getFm() { return fm; }
    public synchronized boolean isSoundOn() { return sound; }
    public synchronized boolean isCallReminderOn() { return callReminder; }
    /** The six timer slots (null = empty), each indexed by EN, YY, MO, ... IW. */
    public synchronized int[][] getTimers() {
        int[][] copy = new int[6][];
        for (int i = 0; i < 6; i++) copy[i] = timers[i] == null ? null : timers[i].clone();
        return copy;
    }
    /** Puts a timer in a slot (17 values indexed by EN .. IW; null empties it). */
    public synchronized void setTimer(int i, int[] slot) { timers[i] = slot == null ? null : slot.clone(); }
    public synchronized List<byte[]> frames() { return new ArrayList<>(frames); }
    public synchronized List<byte[]> answers() { return new ArrayList<>(answers); }
    public synchronized byte[] lastFrame() { return frames.isEmpty() ? null : frames.get(frames.size() - 1); }
    public boolean isConnected() { return gatt != null && shadowOf(gatt).isConnected(); }
    public BluetoothDevice getDevice() { return device; }

    /** The bulb's running clock now. */
    private synchronized Calendar getClock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(clockBase + System.currentTimeMillis() - clockSetAt);
        return c;
    }

    public synchronized void setClock(Calendar c) {
        clockBase = c.getTimeInMillis();
        clockSetAt = System.currentTimeMillis();
    }

    // ---- helpers ----

    /** Flags and complete local name (the app tells bulbs by the name's prefix). */
    private byte[] advertisement() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(2); o.write(0x01); o.write(0x06);
        byte[] n = name.getBytes();
        o.write(n.length + 1); o.write(0x09); o.write(n, 0, n.length);
        return o.toByteArray();
    }

    private static ShadowBluetoothLeScanner scanner(BluetoothAdapter adapter) {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    @SuppressWarnings("unchecked")
    private java.util.Set<ScanResult> scanResults() {
        if (adapter.getBluetoothLeScanner() == null) return new java.util.HashSet<>();  // adapter off
        try {
            Field f = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            f.setAccessible(true);
            return (java.util.Set<ScanResult>) f.get(scanner(adapter));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int u(byte[] f, int i) {
        return i >= 0 && i < f.length ? f[i] & 0xFF : 0;
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
