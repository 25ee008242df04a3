/*
 * Checks byte for byte the command frames CommandBuilder builds and how the state-info models read
 * status answers. It then runs BleCommands over BLEPeripheralClient links to StandInBulb devices
 * and ends with the newest-only send queue of CommCallback. The link test installs two bulbs on
 * the adapter from StartRun and connects both before any request. It disconnects them at the end
 * to check the codes returned on a closed link. The bulbs it installs are dropped by reset after
 * each test.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.Welrerio.LEDBluetoothV2.COMM.BleCommands;
import com.Welrerio.LEDBluetoothV2.COMM.CommCallback;
import com.Welrerio.LEDBluetoothV2.COMM.CommResult;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBCWSpeakerBulbStateInfo;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.blebulb.core.BLEPeripheralClient;
import com.blebulb.core.BLEPeripheralClientTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBulb;
import standin.StartRun;

/** The frames for power, colour, white and effects, and the reading of the bulbs' answers. */
@RunWith(RobolectricTestRunner.class)
public class FramesTest {

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so bulbs installed by the link test are not
        // left for the next test.
        StandInBulb.reset();
    }

    /**
     * Narrows each int to its low eight bits, so 0xF6 becomes the signed byte -10 and the expected
     * frames can be written as unsigned hex.
     */
    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    @Test
    public void powerColourWhiteAndEffectFrames() {
        // The two power frames differ only in the middle byte, 0x23 for on and 0x24 for off,
        // between 0xCC and 0x33.
        assertArrayEquals(b(0xCC, 0x23, 0x33), CommandBuilder.buildPowerCommand(true));
        assertArrayEquals(b(0xCC, 0x24, 0x33), CommandBuilder.buildPowerCommand(false));
        // Colour frame: 0x56, the three colour bytes, a zero, 0xF0, 0xAA; rgbwForType4 on the next
        // line puts the white value 0x78 in place of the zero and 0xFF in place of 0xF0.
        assertArrayEquals(b(0x56, 0x12, 0x34, 0xF6, 0x00, 0xF0, 0xAA), CommandBuilder.buildRgbCommandV2(0x12, 0x34, 0xF6));
        assertArrayEquals(b(0x56, 0x12, 0x34, 0xF6, 0x78, 0xFF, 0xAA), CommandBuilder.rgbwForType4(0x12, 0x34, 0xF6, 0x78));
        assertArrayEquals(b(0x56, 0x12, 0x34, 0xF6, 0xAA), CommandBuilder.buildRgbCommand(0x12, 0x34, 0xF6));
        // The V3 and type-84 frames keep that body but open with 0x31 and close with 0x0F instead
        // of 0x56 and 0xAA.
        assertArrayEquals(b(0x31, 0x12, 0x34, 0xF6, 0x00, 0xF0, 0x0F), CommandBuilder.buildRgbCommandV3(0x12, 0x34, 0xF6));
        assertArrayEquals(b(0x31, 0x12, 0x34, 0xF6, 0x78, 0xFF, 0x0F), CommandBuilder.rgbwForType84(0x12, 0x34, 0xF6, 0x78));
        // Brightness alone reuses the 0x56 frame with all three colour bytes zero, the level in
        // the white slot and 0x0F where the colour frame has 0xF0.
        assertArrayEquals(b(0x56, 0x00, 0x00, 0x00, 0xC8, 0x0F, 0xAA), CommandBuilder.brightness(0xC8));
        assertArrayEquals(b(0x35, 0x11, 0xE2, 0x53), CommandBuilder.brightnessTwoChannel(0x11, 0xE2));
        // Type 247 frames are one byte longer, with an extra zero before the 0xF0 or 0x0F byte.
        assertArrayEquals(b(0x56, 0x12, 0x34, 0xF6, 0x00, 0x00, 0xF0, 0xAA), CommandBuilder.rgbForType247(0x12, 0x34, 0xF6));
        assertArrayEquals(b(0x56, 0x00, 0x00, 0x00, 0xC8, 0x00, 0x0F, 0xAA), CommandBuilder.brightnessForType247(0xC8));
        // Both effect arguments go in as given, between 0xBB and 0x44.
        assertArrayEquals(b(0xBB, 0x26, 0x1F, 0x44), CommandBuilder.buildEffectCommand(0x26, 0x1F));
    }

    @Test
    public void customModeFrameFillsUnusedStepsWith010203() {
        // Each colour is packed as 0xRRGGBB and written as three bytes after the 0x99 header.
        byte[] f = CommandBuilder.buildCustomModeCommand(Arrays.asList(0xFF0080, 0x00C812), 0x10, 0x3B);
        // 53 = 1 header byte + 16 steps of three bytes (48) + 2 arguments + 0xFF + 0x66; with two
        // colours given, the other fourteen steps hold 01 02 03.
        assertEquals(53, f.length);
        assertArrayEquals(b(0x99, 0xFF, 0x00, 0x80, 0x00, 0xC8, 0x12, 0x01, 0x02, 0x03), Arrays.copyOf(f, 10));
        // Index 46 is the sixteenth step (1 + 15 * 3), so the two trailing arguments come at 49
        // and 50, followed by 0xFF, 0x66.
        assertArrayEquals(b(0x01, 0x02, 0x03, 0x10, 0x3B, 0xFF, 0x66), Arrays.copyOfRange(f, 46, 53));
    }

    @Test
    public void statusAnswersAreReadByteForByte() {
        // The fields sit at fixed offsets after the 0x66 lead byte: type 0x44 (68), 0x24 read as
        // power off, mode, sub-type, speed, three colour bytes, warm white, then version.
        RGBWDeviceStateInfo rgbw = RGBWDeviceStateInfo.fromStatus(
                b(0x66, 0x44, 0x24, 0x41, 0x07, 0x05, 0x12, 0x34, 0xF6, 0x78, 0x03, 0x99));
        assertEquals(68, rgbw.getType());
        assertFalse(rgbw.isPowerOn());
        assertEquals(0x41, rgbw.getMode());
        assertEquals(7, rgbw.getSubType());
        assertEquals(5, rgbw.getSpeed());
        // The mask keeps only the three colour bytes, so whatever getColor holds above them does
        // not affect the check.
        assertEquals(0x1234F6, rgbw.getColor() & 0xFFFFFF);
        assertEquals(0x78, rgbw.getWarmWhite());
        assertEquals(3, rgbw.getVersion());

        // For this model only the type (0xE1 = 225) and the brightness are checked.
        GVXmasDeviceStateInfo xmas = GVXmasDeviceStateInfo.fromStatus(
                b(0x66, 0xE1, 0x23, 0x26, 0x20, 0x1F, 0xC8, 0, 0, 0xC8, 0x02, 0x99));
        assertEquals(225, xmas.getType());
        assertEquals(0xC8, xmas.getBrightness());

        // The answer opens with 0x67 and is 16 bytes long: type 0xF7 (247), 0x23 read as power on,
        // speed at index 4, colour, warm and cool white, then version 5.
        RGBCWSpeakerBulbStateInfo speaker = RGBCWSpeakerBulbStateInfo.fromAnswer(
                b(0x67, 0xF7, 0x23, 0x41, 0x10, 0x12, 0x34, 0xF6, 0x78, 0x9A, 0x05, 0x03, 0xF9, 0x00, 0x01, 0x76));
        assertEquals(247, speaker.getType());
        assertTrue(speaker.isPowerOn());
        assertEquals(0x10, speaker.getSpeed());
        assertEquals(0x1234F6, speaker.getRgbwState().getColor() & 0xFFFFFF);
        assertEquals(0x78, speaker.getWarmWhite());
        assertEquals(0x9A, speaker.getCoolWhite());
        assertEquals(5, speaker.getVersion());
        // The frequency is read big-endian from 0x03 0xF9: 3 * 256 + 249 = 1017. The next bytes,
        // 0x00 and 0x01, give sound off and call reminder on.
        assertEquals(1017, speaker.getFmFrequency());
        assertFalse(speaker.isSoundOn());
        assertTrue(speaker.isCallReminderOn());
    }

    /** Requests over a real link to the stand-in bulb: clock reads and the confirmed power-on. */
    @Test
    public void clockAnswersAndPowerOnConfirmationOverTheLink() {
        // Two bulbs are installed because the plain client and the timer client are separate
        // classes, each connected to its own device.
        BluetoothAdapter adapter = StartRun.prepareDevice();
        StandInBulb bulb = StandInBulb.install(adapter, "11:22:33:44:55:01", "LEDBLE-One", 68, 3);
        StandInBulb timer = StandInBulb.install(adapter, "11:22:33:44:55:02", "LEDTimer-Two", 68, 3);
        Calendar set = Calendar.getInstance();
        // clear() resets every field, milliseconds included, so the read-back formats to exactly
        // the time that was set.
        set.clear();
        set.set(2026, Calendar.DECEMBER, 13, 21, 4, 37);
        BLEPeripheralClient client = new BLEPeripheralClient(RuntimeEnvironment.getApplication(), bulb.getDevice());
        BLEPeripheralClientTimer timerClient =
                new BLEPeripheralClientTimer(RuntimeEnvironment.getApplication(), timer.getDevice());
        // Both links must be up before any request; 5000 is passed to connect as its wait.
        assertTrue(client.connect(5000));
        assertTrue(timerClient.connect(5000));

        bulb.setClock(set);
        CommResult<Calendar> clock = BleCommands.readClock(client);
        assertEquals(200, clock.getCode());
        assertEquals("2026-12-13 21:04:37", String.format("%tF %<tT", clock.getData()));
        // After the answer, the bulb's last received frame shows the clock request went out over
        // this client.
        assertArrayEquals(b(0x12, 0x1A, 0x1B, 0x21), bulb.lastFrame());
        timer.setClock(set);
        clock = BleCommands.readTimerTime(timerClient);
        assertEquals("2026-12-13 21:04:37", String.format("%tF %<tT", clock.getData()));

        bulb.setPowerOn(false);
        // The code 200 alone is not taken as proof; the bulb's own power state must also have
        // changed.
        assertEquals(200, BleCommands.powerOn(client).getCode());
        assertTrue(bulb.isPowerOn());
        assertEquals(200, BleCommands.setTimerPower(timerClient, false).getCode());
        assertFalse(timer.isPowerOn());

        client.disconnect();
        timerClient.disconnect();
        // On the closed links powerOn returns 99 and readDeviceState, with a 300 wait, returns 98,
        // so the two failures can be told apart.
        assertEquals(99, BleCommands.powerOn(client).getCode());
        assertEquals(98, BleCommands.readDeviceState(client, 300).getCode());
    }

    @Test
    public void queuedSendsKeepOnlyTheNewestAndStopDropsThem() {
        final List<byte[]> sent = Collections.synchronizedList(new ArrayList<byte[]>());
        CommCallback queue = new CommCallback() {
            @Override
            public void onReceive(byte[] data) {
                sent.add(data);
            }
        };
        // start(100, 1) comes before any send; three sends in quick succession should leave only
        // the newest to be delivered.
        queue.start(100, 1);
        queue.send(b(1));
        queue.send(b(2));
        queue.send(b(3));
        // Exactly one frame arrives, and it is b(3); the earlier b(1) and b(2) were replaced while
        // pending.
        assertTrue(StartRun.waitFor(() -> sent.size() == 1, 2000));
        assertArrayEquals(b(3), sent.get(0));

        queue.send(b(4));
        // stop straight after send must drop the pending b(4).
        queue.stop();
        // A condition that never holds turns waitFor into a 300 ms pause, long enough for b(4) to
        // show up if it were still delivered.
        StartRun.waitFor(() -> false, 300);
        assertEquals(1, sent.size());
    }
}
