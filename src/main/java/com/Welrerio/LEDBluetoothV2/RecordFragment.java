/*
 * Reuses the music tab's level display, with the microphone as the sound source. onCreateView
 * fills the inherited colorPreview and levelBar fields, which showLevel draws on, and starts
 * recording once RECORD_AUDIO is held. startRecording opens an AudioRecord and schedules poll on a
 * main-thread Handler. Each poll run reads what has arrived, passes the peak to showLevel and
 * schedules itself again. onDestroyView stops that loop before it releases the recorder.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.Westwingx.LEDBluetoothFlux.R;

/**
 * Record tab: the lights follow the microphone. Every 100 ms the samples recorded since the last
 * look are read; their peak becomes a colour (as on the music tab) sent to the devices. It keeps
 * going while the app is in the background, until the tab's view goes.
 */
public class RecordFragment extends MusicFragment {

    private static final int SAMPLE_RATE = 8000;
    private static final int POLL_MS = 100;

    AudioRecord audioRecord;
    short[] buffer;
    /**
     * Bound to the main looper, so poll and the view updates it makes through showLevel run on the
     * UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Non-blocking: it returns only what has arrived, which may be 0 or a negative error
            // code, and both of those skip the level update.
            int n = audioRecord.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
            if (n > 0) {
                int peak = 0;
                for (int i = 0; i < n; i++) {
                    // The short is widened to int first, so -32768 gives 32768 and a level of
                    // exactly 1, while 16384 gives 0.5.
                    peak = Math.max(peak, Math.abs(buffer[i]));
                }
                showLevel(peak / 32768f);
            }
            // Reposts itself on every run; only removeCallbacks in onDestroyView ends the loop.
            handler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView is not called, so no Visualizer is started for this tab, and
        // super.onDestroyView later finds it null.
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        colorPreview = view.findViewById(R.id.fragment_record_colorPreview);
        levelBar = (ProgressBar) view.findViewById(R.id.fragment_record_levelBar);

        LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) getActivity();
        if (activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            startRecording();
        } else {
            activity.requestPermission(Manifest.permission.RECORD_AUDIO, getString(R.string.record_permission), 115,
                    new LEDControlTabFragmentActivityBase.PermissionCallback() {
                        @Override
                        public void onResult(boolean isGranted) {
                            if (isGranted && getView() != null) {
                                startRecording();
                            }
                        }
                    });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removed first because poll dereferences audioRecord, which is set to null just below.
        handler.removeCallbacks(poll);
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        super.onDestroyView();
    }

    private void startRecording() {
        // Half a second of 16-bit mono samples, or more if the device needs it.
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            Toast.makeText(getActivity(), R.string.record_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        // size is in bytes, so the buffer holds half as many shorts: 8000 bytes give 4000 samples,
        // while a 100 ms poll finds about 800.
        buffer = new short[size / 2];
        audioRecord.startRecording();
        handler.postDelayed(poll, POLL_MS);
    }
}
