package com.drasanex.iot.qrscan;

import android.app.Activity;
import android.os.Bundle;

/**
 * The scan screen's base: shows the subclass's layout, which holds the camera preview (surfaceView),
 * the viewfinder (viewfinderView) and the torch button, and lets a CaptureHelper scan with them.
 * Each decoded text goes to onResultCallback.
 */
public abstract class CaptureActivity extends Activity {
    private CaptureHelper captureHelper;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(getLayoutId());
        captureHelper = new CaptureHelper(this, findViewById(R.id.surfaceView),
                findViewById(R.id.viewfinderView), findViewById(getIvTorchId()));
    }

    public abstract int getLayoutId();

    public int getIvTorchId() {
        return R.id.ivTorch;
    }

    public CaptureHelper getCaptureHelper() {
        return captureHelper;
    }

    /** Gets each decoded text; returns true once the subclass has dealt with it. */
    public boolean onResultCallback(String result) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureHelper.onResume();
    }

    @Override
    protected void onPause() {
        captureHelper.onPause();
        super.onPause();
    }
}
