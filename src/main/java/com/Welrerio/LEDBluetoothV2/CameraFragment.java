/*
 * Opens the device camera while the tab is resumed and shows its preview on a surface. It turns
 * allowed preview frames into the colour of their centre pixel, which fills a preview view and,
 * when changed, is passed to sendColor. The camera and the surface can arrive in either order;
 * whichever comes second connects them. Permission is asked once when the view is made. onResume
 * and the permission callback both open the camera, and onPause releases it.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Westwingx.LEDBluetoothFlux.R;

import java.io.IOException;

/**
 * Camera tab: the lights take the colour at the middle of the camera picture. The preview frames
 * (NV21) are read at their centre pixel; a new colour is sent at most every 200 ms.
 */
public class CameraFragment extends BaseFragment {

    private static final int SEND_INTERVAL_MS = 200;

    Camera camera;
    Camera.Size previewSize;
    SurfaceHolder surfaceHolder;
    View colorPreview;
    int lastColor = 0;
    /**
     * Time of the last sent colour; 0 means none yet, so the first frame is never held back.
     */
    long sentAt = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        colorPreview = view.findViewById(R.id.fragment_camera_colorPreview);
        SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.fragment_camera_surface);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (camera != null) {
                    setPreviewDisplay();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
            }
        });

        // Asked once per view; onResume opens the camera when it is allowed.
        LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) getActivity();
        if (!activity.hasPermission(Manifest.permission.CAMERA)) {
            activity.requestPermission(Manifest.permission.CAMERA, getString(R.string.camera_permission), 116,
                    new LEDControlTabFragmentActivityBase.PermissionCallback() {
                        @Override
                        public void onResult(boolean isGranted) {
                            // isResumed and the null check keep a grant that arrives while paused,
                            // or after the camera is already open, from opening it twice.
                            if (isGranted && isResumed() && camera == null) {
                                openCamera();
                            }
                        }
                    });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (((LEDControlTabFragmentActivityBase) getActivity()).hasPermission(Manifest.permission.CAMERA)) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        // The camera is given back whenever the tab or the app is left.
        if (camera != null) {
            // The callback is cleared first so no frame reaches onFrame for a camera that is being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void openCamera() {
        try {
            // Camera.open() gives null when there is no back-facing camera and throws when it
            // cannot connect, for example while another app holds it; both cases end in the toast
            // below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(getActivity(), R.string.camera_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        // Kept for onFrame, which needs the frame size to find the centre pixel.
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                onFrame(data);
            }
        });
        // Without a surface yet the preview starts anyway; surfaceCreated sets it later.
        if (surfaceHolder != null) {
            setPreviewDisplay();
        }
        camera.startPreview();
    }

    private void setPreviewDisplay() {
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Toast.makeText(getActivity(), R.string.camera_not_available, Toast.LENGTH_LONG).show();
        }
    }

    private void onFrame(byte[] data) {
        long now = SystemClock.uptimeMillis();
        if (sentAt != 0 && now - sentAt < SEND_INTERVAL_MS) {
            return;
        }
        int color = centerColor(data, previewSize.width, previewSize.height);
        colorPreview.setBackgroundColor(color);
        // A colour equal to the last one is shown but not sent, and sentAt stays as it was, so a
        // change can go out on any later frame once 200 ms have passed since the last send.
        if (color != lastColor) {
            lastColor = color;
            sentAt = now;
            sendColor(color);
        }
    }

    /** The colour of the middle pixel of an NV21 frame (Y plane, then interleaved V and U). */
    static int centerColor(byte[] nv21, int width, int height) {
        int x = width / 2;
        int y = height / 2;
        int lum = nv21[y * width + x] & 0xff;
        // The interleaved V/U plane follows the width*height luma bytes, one row for each two
        // pixel rows; x is made even to land on a V byte. For 640x480 the centre (320, 240) gives
        // luma index 153920 and V index 307200 + 120*640 + 320 = 384320, with U at 384321.
        int uv = width * height + (y / 2) * width + (x & ~1);
        int v = (nv21[uv] & 0xff) - 128;
        int u = (nv21[uv + 1] & 0xff) - 128;
        // Full-range YUV to RGB: luma 128 with u = v = 0 gives rgb(128, 128, 128), while v = 50
        // lifts red to 198 and lowers green to 92.
        int red = clamp(Math.round(lum + 1.402f * v));
        int green = clamp(Math.round(lum - 0.344f * u - 0.714f * v));
        int blue = clamp(Math.round(lum + 1.772f * u));
        return Color.rgb(red, green, blue);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
