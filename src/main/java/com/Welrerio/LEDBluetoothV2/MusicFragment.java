package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.graphics.Color;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Westwingx.LEDBluetoothFlux.R;
import com.Welrerio.LEDBluetoothV2.COMM.CommHelper;
import com.Welrerio.LEDBluetoothV2.COMM.CommManager;
import com.Welrerio.LEDBluetoothV2.COMM.CommandBuilder;

import java.util.ArrayList;

/**
 * Music tab: the lights follow the sound the phone plays. A Visualizer on the output mix (session 0)
 * gives the waveform about ten times a second; its peak becomes a colour sent to the devices.
 */
public class MusicFragment extends Fragment {

    String[] deviceUniIds;
    int deviceType;
    Visualizer visualizer;
    View colorPreview;
    ProgressBar levelBar;
    // 0 (transparent) is never a level colour, so the first level is always sent.
    int lastColor = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        colorPreview = view.findViewById(R.id.fragment_music_colorPreview);
        levelBar = (ProgressBar) view.findViewById(R.id.fragment_music_levelBar);

        ArrayList<String> ids = getArguments().getStringArrayList("DeviceUniIDs");
        deviceUniIds = ids.toArray(new String[ids.size()]);
        deviceType = getArguments().getInt("DeviceType");

        // The output mix can only be listened to with the record permission.
        LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) getActivity();
        if (activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            startVisualizer();
        } else {
            activity.requestPermission(Manifest.permission.RECORD_AUDIO, getString(R.string.music_permission), 114,
                    new LEDControlTabFragmentActivityBase.PermissionCallback() {
                        @Override
                        public void onResult(boolean isGranted) {
                            if (isGranted && getView() != null) {
                                startVisualizer();
                            }
                        }
                    });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
        super.onDestroyView();
    }

    private void startVisualizer() {
        try {
            visualizer = new Visualizer(0);
            // 256 samples a capture (a power of two every device takes).
            visualizer.setCaptureSize(256);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    // 8-bit unsigned samples around 128.
                    int peak = 0;
                    for (byte b : waveform) {
                        peak = Math.max(peak, Math.abs((b & 0xff) - 128));
                    }
                    showLevel(peak / 128f);
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, 10000, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            visualizer = null;
            Toast.makeText(getActivity(), R.string.music_not_available, Toast.LENGTH_LONG).show();
        }
    }

    private void showLevel(float level) {
        int color = levelColor(level);
        levelBar.setProgress(Math.round(Math.min(level, 1f) * 100));
        colorPreview.setBackgroundColor(color);
        if (color != lastColor) {
            lastColor = color;
            sendColor(deviceUniIds, deviceType, color);
        }
    }

    /**
     * Colour for a sound level 0..1: silence is dark, louder is brighter, going from blue to red
     * (hue 240 down to 0).
     */
    static int levelColor(float level) {
        level = Math.min(level, 1f);
        return Color.HSVToColor(new float[]{240f * (1f - level), 1f, level});
    }

    /** Sends a colour as the colour wheel does: the sound bulbs 245 and 247 take their RGBWW frame, type 3 its short one. */
    static void sendColor(String[] deviceUniIds, int deviceType, int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        byte[] data;
        if (deviceType == 245 || deviceType == 247) {
            data = CommHelper.buildRgbwwCommand(red, green, blue, 0, 0, (byte) 0xf0);
        } else if (deviceType == 3) {
            data = CommandBuilder.buildRgbCommand(red, green, blue);
        } else {
            data = CommandBuilder.buildRgbwCommand(red, green, blue, 0, (byte) 0xf0);
        }
        CommManager.getInstance().send(deviceUniIds, data);
    }
}
