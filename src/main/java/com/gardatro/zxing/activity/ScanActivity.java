/*
 * Scans QR codes from the camera preview. onResume opens the camera and onPause releases it, while
 * the surface callbacks track whether a preview surface exists. Whichever of the camera and the
 * surface becomes ready last calls startPreview, so the preview starts only when both exist. Each
 * frame goes to onPreviewFrame, which decodes it with ZXing and stops after the first success.
 */
package com.gardatro.zxing.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.gardatro.phonedisk.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Camera preview whose NV21 frames are decoded with ZXing. The first text found is returned as
 * RESULT_OK with the extra "result".
 */
public class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Null while paused or when opening failed; startPreview relies on it being set.
     */
    private Camera mCamera;
    /**
     * Set only between surfaceCreated and surfaceDestroyed.
     */
    private SurfaceHolder mHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        ((SurfaceView) findViewById(R.id.surfaceview_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        // No back camera, or it is in use elsewhere.
        if( mCamera == null ) {
            finish();
            return;
        }
        // The callback is set before the preview starts, so no frame is missed.
        mCamera.setPreviewCallback(this);
        // On the first resume the surface may not exist yet; surfaceCreated then starts the
        // preview instead.
        if( mHolder != null )
            startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if( mCamera != null ) {
            // The callback is cleared before release, so no frame reaches a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            // Only the on-screen preview turns to portrait. Frames given to the decoder stay
            // unrotated, and QR decoding works in any orientation.
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
        } catch (IOException e) {
            // The surface cannot be used, so the activity ends with no result set.
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if( mCamera != null )
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 puts the luminance plane first, so the source reads the first width*height bytes,
        // uncropped and not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // decode throws ReaderException when this frame holds no readable code.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // The callback is removed at once, so frames already queued cannot decode again and
            // set a second result.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        } catch (ReaderException e) {
            // No code in this frame; wait for the next one.
        }
    }
}
