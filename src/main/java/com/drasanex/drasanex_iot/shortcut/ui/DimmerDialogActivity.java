/*
 * Shows a dialog-style screen for adjusting one light, using the node id, type, name,
 * color-temperature range and control type carried as string extras on the launching intent.
 * onCreate inflates the layout and binds the three slider views. It then parses the control type
 * to decide which sliders are visible, and passes the node identity (plus the CT range where
 * needed) to each visible slider's init. The sliders send values to the device themselves when the
 * user releases them, so this activity only configures them.
 */
package com.drasanex.drasanex_iot.shortcut.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasanex.drasanex_iot.R;
import com.drasanex.drasanex_iot.shortcut.LightControlDeviceType;
import com.drasanex.drasanex_iot.shortcut.widget.BrightnessSeekBarView;
import com.drasanex.drasanex_iot.shortcut.widget.ColorSeekBarView;
import com.drasanex.drasanex_iot.shortcut.widget.ColorTemperatureSeekBarView;

import io.flutter.embedding.android.FlutterActivity;

public class DimmerDialogActivity extends FlutterActivity {
    private static final String TAG = "DimmerDialogActivity";

    TextView mDeviceName;
    BrightnessSeekBarView mBrightBar;
    ColorTemperatureSeekBarView mCtBar;
    ColorSeekBarView mColorBar;


    private void initBrightSeekBar(String nodeId, String nodeType) {
        mBrightBar.init(nodeId, nodeType);
    }

    private void initColorSeekBar(String nodeId, String nodeType) {
        mColorBar.init(nodeId, nodeType);
    }

    private void initCtSeekBar(String nodeId, String nodeType,String min,String max) {
        mCtBar.init(nodeId, nodeType,min, max);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background lets only the layout's own panel show, giving a dialog
        // look over whatever is underneath.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.activity_dimmer);
        mDeviceName = findViewById(R.id.device_name);
        mBrightBar = findViewById(R.id.bright_seek_bar);
        mCtBar = findViewById(R.id.ct_seek_bar);
        mColorBar = findViewById(R.id.color_seek_bar);

        Intent intent = getIntent();
        String nodeId = intent.getStringExtra("com.drasanex.iot.shortcut.node_id");
        String nodeType = intent.getStringExtra("com.drasanex.iot.shortcut.node_type");
        String nodeName = intent.getStringExtra("com.drasanex.iot.shortcut.node_name");
        String minCt = intent.getStringExtra("com.drasanex.iot.shortcut.min_ct");
        String maxCt = intent.getStringExtra("com.drasanex.iot.shortcut.max_ct");
        String deviceControlType = intent.getStringExtra("com.drasanex.iot.shortcut.device_control_type");
        // Defaults to true, so an intent without this extra shows the CT slider for RGB lights.
        boolean isRGBSupportCt = intent.getBooleanExtra("com.drasanex.iot.shortcut.device_rgb_support_ct",true);

        mDeviceName.setText(nodeName);
        // The control type extra must be present and numeric; parseInt throws otherwise, ending
        // onCreate before any slider is set up.
        int controlType = Integer.parseInt(deviceControlType);

        // A control type that matches no case leaves every slider at the visibility the layout
        // declares, with none of them initialized.
        switch (controlType) {
            case LightControlDeviceType.LightControlDeviceTypeBrightness: {
                mBrightBar.setVisibility(View.VISIBLE);
                mCtBar.setVisibility(View.GONE);
                mColorBar.setVisibility(View.GONE);
                initBrightSeekBar(nodeId, nodeType);
            }break;
            // CT lights get brightness plus color temperature; minCt and maxCt must parse as
            // integers inside the CT slider's init.
            case LightControlDeviceType.LightControlDeviceTypeCT: {
                mBrightBar.setVisibility(View.VISIBLE);
                mCtBar.setVisibility(View.VISIBLE);
                mColorBar.setVisibility(View.GONE);
                initBrightSeekBar(nodeId, nodeType);
                initCtSeekBar(nodeId, nodeType,minCt, maxCt);
            }break;
            // Both RGB variants take the same path; whether the CT slider appears depends only on
            // the rgb_support_ct flag, not on which of the two types matched.
            case LightControlDeviceType.LightControlDeviceTypeRGB:
            case LightControlDeviceType.LightControlDeviceTypeRGBWithoutCT: {
                mBrightBar.setVisibility(View.VISIBLE);
                mColorBar.setVisibility(View.VISIBLE);
                if (isRGBSupportCt){
                    mCtBar.setVisibility(View.VISIBLE);
                    initCtSeekBar(nodeId, nodeType,minCt, maxCt);
                }
                else {
                    mCtBar.setVisibility(View.GONE);
                }

                initBrightSeekBar(nodeId, nodeType);
                initColorSeekBar(nodeId, nodeType);
            }break;
        }
    }
}
