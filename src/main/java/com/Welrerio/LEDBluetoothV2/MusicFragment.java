package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.graphics.Color;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * Music tab: the lights follow the sound the phone plays. A Visualizer on the output mix (session 0)
 * gives the waveform about ten times a second; its peak becomes a colour sent to the devices.
 */
public class MusicFragment extends BaseFragment {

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

        // The output mix can only be listened to with the record permission.
        LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) getActivity();
        if (activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            startVisualizer();
        } else {
            activity.requestPermission(Manifest.permission.RECORD_AUDIO, getString(R.string.music_permission), 114,
                    new LEDControlTabFragmentActivityBase.PermissionCallback() {
                        @Override
                        public void onResult(boolean isGranted) {
                            // The answer can come after the view is gone. onDestroyView has
                            // already run by then, so a visualizer started then would never be
                            // released.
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
        // Disabled before release so no more captures are delivered. Set to null so a second pass
        // does nothing.
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
        super.onDestroyView();
    }

    private void startVisualizer() {
        try {
            // The constructor and setters throw RuntimeException subclasses when the effect is not
            // available; they are caught below.
            visualizer = new Visualizer(0);
            // 256 samples a capture (a power of two every device takes).
            visualizer.setCaptureSize(256);
            // A rate of 10000 mHz is 10 captures a second. Waveform only, no FFT, so
            // onFftDataCapture stays empty.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    // 8-bit unsigned samples around 128.
                    int peak = 0;
                    for (byte b : waveform) {
                        // Distance from the midpoint: 0x00 gives 128 and 0xFF gives 127, so peak
                        // is 0..128 and the level is 0..1.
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
            // Left null so onDestroyView has nothing to release.
            visualizer = null;
            Toast.makeText(getActivity(), R.string.music_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the level and sends its colour when that changed (the record tab too). */
    void showLevel(float level) {
        int color = levelColor(level);
        // Clamped so a full-scale peak fills the bar and no more.
        levelBar.setProgress(Math.round(Math.min(level, 1f) * 100));
        colorPreview.setBackgroundColor(color);
        // A steady sound sends nothing. Any level change that alters the colour sends once per
        // capture.
        if (color != lastColor) {
            lastColor = color;
            sendColor(color);
        }
    }

    /**
     * Colour for a sound level 0..1: silence is dark, louder is brighter, going from blue to red
     * (hue 240 down to 0).
     */
    static int levelColor(float level) {
        level = Math.min(level, 1f);
        // Level 0.5 gives hue 120 (green) at half value; level 0 is black whatever the hue.
        return Color.HSVToColor(new float[]{240f * (1f - level), 1f, level});
    }
}
