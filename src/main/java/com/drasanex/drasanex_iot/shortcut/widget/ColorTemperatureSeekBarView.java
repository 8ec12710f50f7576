/*
 * Color-temperature slider that maps seek progress 0..(max-min) onto a Kelvin range given as
 * strings. It shows the value as "NNNNK" and sends the selected temperature for one node when a
 * drag ends. initView inflates and wires the bar. init must then supply the node and range,
 * because the progress-to-Kelvin offset relies on mMinCt.
 */
package com.drasanex.drasanex_iot.shortcut.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drasanex.drasanex_iot.R;
import com.drasanex.drasanex_iot.shortcut.ShortcutMethodCallHandlerImpl;
import com.drasanex.drasanex_iot.utils.DisplayUtils;

import java.util.Locale;

public class ColorTemperatureSeekBarView extends LinearLayout {
    SeekBar mCtSeekBar;
    TextView mCtView;
    /**
     * Value sent to the device; it is set directly during a drag and again inside the posted label
     * update.
     */
    private int mSelectedCt;
    int mMinCt;
    int mMaxCt;
    String mNodeId;
    String mNodeType;

    public ColorTemperatureSeekBarView(Context context) {
        super(context);
        initView(context);
    }

    public ColorTemperatureSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void updateSelectedCtView(int value) {
        mCtView.post(new Runnable() {
            @Override
            public void run() {
                mCtView.setText(String.format(Locale.US, "%dK", value));
                mSelectedCt = value;
            }
        });
    }

    public void init(String nodeId, String nodeType, String min, String max) {
        mNodeId = nodeId;
        mNodeType = nodeType;
        // Both bounds must be numeric strings; parseInt throws otherwise.
        mMinCt = Integer.parseInt(min);
        mMaxCt = Integer.parseInt(max);
        // Progress counts Kelvin above the minimum, so a 2700–6500 range gives a bar max of 3800.
        mCtSeekBar.setMax(mMaxCt - mMinCt);
        // Starts 300 K above the minimum, for example 3000 K at progress 300 when the minimum is
        // 2700.
        initValue(mMinCt + 300);
    }

    public void initValue(int value) {
        mCtSeekBar.post(new Runnable() {
            @Override
            public void run() {
                mCtSeekBar.setProgress(value - mMinCt);
                updateSelectedCtView(value);
            }
        });
    }

    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_adjust_color_temperature_view, this, true);

        GradientDrawable colorDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ 0xffffe4b8, 0xffffe4b7, 0xfffdf7eb, 0xffc7effb });
        colorDrawable.setCornerRadius(DisplayUtils.dp2px(context, 10));

        mCtSeekBar = findViewById(R.id.colortem_seek_bar);
        mCtView = findViewById(R.id.ct_selected);

        mCtSeekBar.setSplitTrack(false);
        mCtSeekBar.setProgressDrawable(colorDrawable);

        mCtSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is converted back by adding the minimum, so progress 1000 with a
                    // minimum of 2700 selects 3700 K.
                    mSelectedCt = progress + mMinCt;
                    updateSelectedCtView(mSelectedCt);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the value last stored in mSelectedCt, once per drag.
                ShortcutMethodCallHandlerImpl.getInstance().setCt(mNodeId,mNodeType, mSelectedCt);
            }
        });
    }
}
