/*
 * The camera is opened in onResume and released in onPause, while the SurfaceHolder callbacks
 * track whether the preview surface exists. The preview starts in whichever of the two comes
 * second. Frames arrive through one-shot callbacks: each frame gets one decode try and, when it
 * fails, asks for the next frame, so frames never pile up.
 */
package com.obrozo.ziyoufang.niupp.user;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obrozo.ziyoufang.R;
import com.obrozo.ziyoufang.niupp.BaseActivity;
import com.obrozo.ziyoufang.utils.display.ActivityUITool;

import java.io.IOException;

/**
 * Scans a QR code with the back camera. Preview frames are decoded one at a time with zxing until
 * one holds a code; its text goes back to the caller as RESULT_OK with the extra "result".
 */
public class ActivityQrScan extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * One reader serves every frame, and it is reset after each try so nothing carries over to the
     * next frame.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceHolder holder;
    /**
     * Set by the surface callbacks and read in onResume, so the preview starts only once both the
     * camera and the surface exist.
     */
    private boolean hasSurface;
    private Camera camera;

    @Override
    public String getActivityName() {
        return "ActivityQrScan";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        setLeftImageVisible(true);
        setBackOnPressLeft();
        setCenterTextVisible(true);
        setCenterText(getString(R.string.scan_qr_code));
        holder = ((SurfaceView) findViewById(R.id.qr_preview)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() with no id opens the first back-facing camera and returns null when
            // the device has none.
            camera = Camera.open();
        } catch (RuntimeException e) {
            // In use by another app, or the camera permission is missing.
            camera = null;
        }
        if (camera == null) {
            ActivityUITool.makeToast(this, getString(R.string.camera_open_fail));
            finish();
            return;
        }
        camera.setOneShotPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release so no frame reaches a released camera. camera
            // is set to null so surfaceDestroyed and the next onResume see it gone.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The preview needs the surface, so it starts in onResume or surfaceCreated, whichever comes
     * last.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            // The rotation affects the display only. The frame bytes keep the sensor's
            // orientation, which QR decoding handles.
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            ActivityUITool.makeToast(this, getString(R.string.camera_open_fail));
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The preview keeps the camera's own size; the view scales it.
        hasSurface = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
        if (camera != null) {
            // The preview stops with its surface, but the camera stays open until onPause.
            camera.stopPreview();
        }
    }

    /**
     * A frame is in the preview format (NV21), whose first width x height bytes are the luminance
     * that zxing reads. A frame without a code asks for the next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        // A 640x480 preview gives a source over the first 307200 bytes: the whole frame, with no
        // crop and no mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The first decoded code ends the screen; no new callback is set, so no more frames
            // are decoded.
            setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
            finish();
        } catch (ReaderException e) {
            // Any ReaderException, whether no code was found or the code was damaged, just waits
            // for the next frame.
            frameCamera.setOneShotPreviewCallback(this);
        } finally {
            reader.reset();
        }
    }
}
