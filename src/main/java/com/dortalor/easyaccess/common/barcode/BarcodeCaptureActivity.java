package com.dortalor.easyaccess.common.barcode;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * Shows the back camera preview and finishes with the first QR code found, as the "code" extra.
 * Leaving by back, or failing to open the camera, gives RESULT_CANCELED.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Intent extra that turns on continuous focus. It is off when absent.
     */
    private static final String AUTO_FOCUS = "AutoFocus";
    private static final String CODE = "code";

    // Package-private so that tests can reach the shadow camera.
    Camera camera;
    private SurfaceHolder holder;
    private boolean autoFocus;
    /**
     * Frames keep arriving until the camera is released, so this stops a second result from being
     * set after the first code.
     */
    private boolean done = false;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so every exit that found no code, including a failed camera
        // open, reports a cancel.
        setResult(RESULT_CANCELED);
        autoFocus = getIntent().getBooleanExtra(AUTO_FOCUS, false);

        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // open() returns the first back-facing camera, or null when there is none.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e("Barcode", "Camera not available", e);
            camera = null;
        }
        if (camera == null) {
            finish();
            return;
        }
        if (autoFocus) {
            setContinuousFocus(camera);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Back camera sensors are mounted in landscape.
            camera.setDisplayOrientation(90);
        }
        camera.setPreviewCallback(this);
        // The surface survives a pause, so surfaceCreated may not run again.
        if (holder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause so other apps can open it. onResume opens it
        // again.
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void setContinuousFocus(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes == null) {
            return;
        }
        // Prefers continuous picture focus, then continuous video. If neither is supported, the
        // camera keeps its default mode.
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            return;
        }
        try {
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.w("Barcode", "Focus mode rejected", e);
        }
    }

    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("Barcode", "Preview failed", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview callback is cleared before release, so no frame is delivered to a camera
            // that has been freed.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The preview size is left to the camera default, so a resize needs no restart.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // A null holder tells onResume to wait for surfaceCreated before starting the preview.
        holder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (done || data == null) {
            return;
        }
        // The size is read from the camera that delivered the frame, so it always matches this
        // buffer.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decodeFrame(data, size.width, size.height);
        if (text != null) {
            done = true;
            Intent result = new Intent();
            result.putExtra(CODE, text);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Reads the luminance plane of an NV21 frame; null when the frame holds no readable QR code.
     */
    String decodeFrame(byte[] data, int width, int height) {
        // An NV21 frame begins with a width×height luminance plane. For example, 640×480 needs at
        // least 307200 bytes, and shorter buffers are skipped.
        if (data.length < width * height) {
            return null;
        }
        try {
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            // Not found, checksum and format errors all mean no code in this frame.
            return null;
        } finally {
            // The reader is reused for every frame, so its state is reset after each attempt,
            // whether or not it succeeded.
            reader.reset();
        }
    }
}
