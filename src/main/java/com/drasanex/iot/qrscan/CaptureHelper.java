/*
 * Drives the camera and decoding for a CaptureActivity. The camera opens only once both onResume
 * and surfaceCreated have happened, in either order, and closes on onPause or surfaceDestroyed.
 * Frames are taken one at a time: requestFrame arms a one-shot preview callback, and
 * onPreviewFrame snapshots the current options and posts decoding to a HandlerThread. The answer
 * returns to the main looper, which either passes the text to onResult or arms the next frame. A
 * light sensor, registered only in AUTO front-light mode, shows or hides the torch button, and
 * clicking that button switches the camera's torch mode.
 */
package com.drasanex.iot.qrscan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.drasanex.iot.qrscan.camera.FrontLightMode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the camera for a CaptureActivity: shows the preview on its surface, decodes preview frames
 * with zxing on a background thread, in the chosen formats and inside the viewfinder's frame (or
 * the whole frame), and hands each text to the activity's onResultCallback. The options are set
 * through the fluent methods.
 */
public class CaptureHelper implements SurfaceHolder.Callback, Camera.PreviewCallback, SensorEventListener {
    private static final String TAG = "CaptureHelper";

    private final CaptureActivity activity;
    private final SurfaceView surfaceView;
    private final ViewfinderView viewfinderView;
    private final View torchView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Decode hints gathered by the fluent methods; the reader is built from a copy of them, so a
     * change only takes effect through a new reader.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * Built lazily on the main thread from hints and set back to null by decodeHint, so the next
     * frame rebuilds it.
     */
    private MultiFormatReader reader;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private Camera camera;
    private boolean hasSurface;
    private boolean resumed;
    /**
     * Once false, requestFrame arms no further frames.
     */
    private boolean scanning = true;

    private boolean playBeep;
    private boolean vibrate;
    private boolean supportVerticalCode;
    private boolean continuousScan;
    private boolean supportLuminanceInvert;
    private boolean fullScreenScan;
    private FrontLightMode frontLightMode;
    /**
     * A reading at or below tooDarkLux shows the torch button and one at or above brightEnoughLux
     * hides it. Both stay 0 unless set, so with the defaults only a zero reading shows the button
     * and any positive reading hides it.
     */
    private float tooDarkLux;
    private float brightEnoughLux;

    public CaptureHelper(CaptureActivity activity, SurfaceView surfaceView, ViewfinderView viewfinderView, View torchView) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.viewfinderView = viewfinderView;
        this.torchView = torchView;
        surfaceView.getHolder().addCallback(this);
        // The button's selected state mirrors the torch, so a click asks for the opposite;
        // setTorch changes the state only when a torch mode exists.
        torchView.setOnClickListener(v -> setTorch(!v.isSelected()));
    }

    public CaptureHelper playBeep(boolean playBeep) {
        this.playBeep = playBeep;
        return this;
    }

    public CaptureHelper vibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    /** Also tries each frame turned by 90 degrees, for 1-D codes held upright. */
    public CaptureHelper supportVerticalCode(boolean supportVerticalCode) {
        this.supportVerticalCode = supportVerticalCode;
        return this;
    }

    public CaptureHelper decodeFormats(Collection<BarcodeFormat> decodeFormats) {
        // Copied into a list so later changes to the caller's collection do not reach the hints.
        return decodeHint(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(decodeFormats));
    }

    public CaptureHelper frontLightMode(FrontLightMode frontLightMode) {
        this.frontLightMode = frontLightMode;
        return this;
    }

    public CaptureHelper tooDarkLux(float tooDarkLux) {
        this.tooDarkLux = tooDarkLux;
        return this;
    }

    public CaptureHelper brightEnoughLux(float brightEnoughLux) {
        this.brightEnoughLux = brightEnoughLux;
        return this;
    }

    /** Keeps decoding after a result as long as onResultCallback returns true; else stops at the first. */
    public CaptureHelper continuousScan(boolean continuousScan) {
        this.continuousScan = continuousScan;
        return this;
    }

    /** Also tries each frame with light and dark swapped (light codes on dark ground). */
    public CaptureHelper supportLuminanceInvert(boolean supportLuminanceInvert) {
        this.supportLuminanceInvert = supportLuminanceInvert;
        return this;
    }

    /** The viewfinder frame's side as a part of the screen's width. */
    public CaptureHelper framingRectRatio(float framingRectRatio) {
        viewfinderView.setFramingRectRatio(framingRectRatio);
        return this;
    }

    public CaptureHelper decodeHint(DecodeHintType type, Object value) {
        hints.put(type, value);
        // Dropping the reader makes the next frame build one with the new hints.
        reader = null;
        return this;
    }

    /** Decodes the whole preview frame instead of the viewfinder's frame only. */
    public CaptureHelper fullScreenScan(boolean fullScreenScan) {
        this.fullScreenScan = fullScreenScan;
        return this;
    }

    void onResume() {
        resumed = true;
        // A fresh decode thread is made on each resume, because onPause quits the previous one.
        decodeThread = new HandlerThread("qrscan-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // Opens only if the surface already exists; otherwise surfaceCreated opens the camera
        // later.
        openCamera();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // frontLightMode is read here, so it must be set before the screen resumes to have any
        // effect.
        if (frontLightMode == FrontLightMode.AUTO && light != null) {
            sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    void onPause() {
        // Cleared first, so a surfaceCreated that comes after the pause cannot reopen the camera.
        resumed = false;
        ((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        closeCamera();
        // quitSafely lets decode jobs already posted finish; their results are then dropped on the
        // main thread, because the camera they came from is no longer current.
        decodeThread.quitSafely();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released with its surface; the next surfaceCreated reopens it if the
        // screen is still resumed.
        hasSurface = false;
        closeCamera();
    }

    /** Opens the back camera once the screen is resumed, has its surface and may use the camera. */
    private void openCamera() {
        // Returns quietly when the camera is already open, so onResume and surfaceCreated can both
        // call this and whichever comes last opens it.
        if (camera != null || !hasSurface || !resumed
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Returns null when the device has no back-facing camera.
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // The sensor's landscape output needs a 90-degree turn to appear upright on a portrait
            // screen.
            camera.setDisplayOrientation(isPortrait() ? 90 : 0);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            // Arms the first frame; each later frame is armed only after the previous one is
            // decoded, so frames are decoded one after another rather than queued.
            requestFrame();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot open the camera", e);
            // Releases a camera that opened but failed to configure, so a later attempt can open
            // it again.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // Disarms any pending frame before the camera is stopped and released.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            // Releasing the camera ends the torch, so the button is unselected to match.
            torchView.setSelected(false);
        }
    }

    private boolean isPortrait() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void requestFrame() {
        if (camera != null && scanning) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Frames from a camera that has since been closed or replaced are ignored and not rearmed;
        // openCamera already armed the new camera.
        if (frameCamera != camera || data == null) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        if (reader == null) {
            reader = new MultiFormatReader();
            reader.setHints(new EnumMap<>(hints));
        }
        // The options are copied into locals on the main thread, so the decode job keeps the
        // values of this frame even if the fields change meanwhile.
        MultiFormatReader frameReader = reader;
        int width = size.width;
        int height = size.height;
        // A null frame makes decode use the whole preview.
        Rect frame = fullScreenScan ? null : viewfinderView.getFramingRect();
        int viewWidth = surfaceView.getWidth();
        int viewHeight = surfaceView.getHeight();
        boolean vertical = supportVerticalCode;
        boolean invert = supportLuminanceInvert;
        decodeHandler.post(() -> {
            String text = decode(frameReader, data, width, height, frame, viewWidth, viewHeight, vertical, invert);
            mainHandler.post(() -> {
                // The camera may have been closed or reopened while decoding ran; a stale result
                // is then dropped and no frame is armed for it.
                if (frameCamera != camera) {
                    return;
                }
                if (text != null) {
                    onResult(text);
                } else {
                    requestFrame();
                }
            });
        });
    }

    private void onResult(String text) {
        // A result that arrives after scanning stopped is ignored.
        if (!scanning) {
            return;
        }
        if (playBeep) {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            // The tone generator is released shortly after its 150 ms beep, so each result does
            // not leave a generator behind.
            mainHandler.postDelayed(tone::release, 200L);
        }
        if (vibrate) {
            ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200L);
        }
        // Scanning goes on only when continuous scan is on and the activity returned true;
        // otherwise it stops, and the requestFrame below arms nothing.
        scanning = activity.onResultCallback(text) && continuousScan;
        requestFrame();
    }

    /**
     * Decodes the luminance (Y) plane of an NV21 preview frame, turned upright for a portrait
     * screen (the sensor delivers landscape frames), cut to the viewfinder's frame scaled from the
     * preview view's size, or whole when frame is null.
     */
    private static String decode(MultiFormatReader reader, byte[] data, int width, int height, Rect frame,
                                 int viewWidth, int viewHeight, boolean vertical, boolean invert) {
        byte[] luminance = data;
        // A portrait view with a landscape frame shows the frame turned, so the Y plane is rotated
        // clockwise and the sides swapped to match the view's axes; for example a 1280x720 frame
        // becomes 720x1280.
        if (viewHeight > viewWidth && width > height) {
            luminance = rotate(data, width, height);
            int w = width;
            width = height;
            height = w;
        }
        int left = 0;
        int top = 0;
        int cropWidth = width;
        int cropHeight = height;
        if (frame != null && viewWidth > 0 && viewHeight > 0) {
            // Viewfinder coordinates are view pixels scaled by image size over view size; for
            // example, in a 1080-wide view with a 720-wide image, a frame left of 270 gives left
            // 180. The Math.min clamps keep the crop inside the image.
            left = Math.max(0, frame.left * width / viewWidth);
            top = Math.max(0, frame.top * height / viewHeight);
            cropWidth = Math.min(width - left, frame.width() * width / viewWidth);
            cropHeight = Math.min(height - top, frame.height() * height / viewHeight);
        }
        LuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, left, top,
                cropWidth, cropHeight, false);
        Result result = decode(reader, source, invert);
        if (result == null && vertical) {
            // getMatrix returns only the cropped cropWidth x cropHeight plane, so the turned copy
            // is cropHeight wide and cropWidth high, and it is decoded whole.
            byte[] turned = rotate(source.getMatrix(), cropWidth, cropHeight);
            result = decode(reader, new PlanarYUVLuminanceSource(turned, cropHeight, cropWidth, 0, 0,
                    cropHeight, cropWidth, false), invert);
        }
        return result == null ? null : result.getText();
    }

    private static Result decode(MultiFormatReader reader, LuminanceSource source, boolean invert) {
        Result result = decodeSource(reader, source);
        // The inverted source is tried only when the normal one yields nothing, so inversion costs
        // a second pass only on misses.
        return result == null && invert ? decodeSource(reader, source.invert()) : result;
    }

    private static Result decodeSource(MultiFormatReader reader, LuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // reset runs after every attempt, success or not, so state from one pass cannot affect
            // the next pass with the same reader.
            reader.reset();
        }
    }

    /** Turns a width x height luminance plane 90 degrees clockwise. */
    private static byte[] rotate(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (x, y) goes to row x, column height-1-y of the turned plane, which is
                // height wide; with width 4 and height 2, pixel (0,0) lands at index 1 and pixel
                // (3,1) at index 6.
                rotated[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return rotated;
    }

    /** Offers the torch button while it is too dark, and hides it (unless lit) once bright enough. */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float lux = event.values[0];
        // Readings between the two thresholds leave the visibility as it is.
        if (lux <= tooDarkLux) {
            torchView.setVisibility(View.VISIBLE);
        } else if (lux >= brightEnoughLux && !torchView.isSelected()) {
            torchView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void setTorch(boolean on) {
        // Clicks while no camera is open do nothing.
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Without a torch mode the button stays unselected, so the next click tries to switch it
        // on again.
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            torchView.setSelected(on);
        }
    }
}
