/*
 * Compound slider view that inflates its own layout, shows a brightness percentage, and sends the
 * chosen level for one node when the user lifts their finger. init must be called with the node id
 * and type before a drag ends, because onStopTrackingTouch sends whatever is stored in them at
 * that point.
 */
package com.drasanex.drasanex_iot.shortcut.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drasanex.drasanex_iot.R;
import com.drasanex.drasanex_iot.shortcut.ShortcutMethodCallHandlerImpl;

import java.util.Locale;

public class BrightnessSeekBarView extends LinearLayout {

    SeekBar mBrightnessSeekBar;
    TextView mBright;

    /**
     * Starting level shown until the user drags; 50 displays as "50%".
     */
    int mBrightValue = 50;
    String mNodeId;
    String mNodeType;

    public BrightnessSeekBarView(Context context) {
        super(context);
        initView(context);
    }

    public BrightnessSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Posts to the seek bar's queue so the field, bar position and label all change together on
     * the UI thread.
     */
    private void updateValue(int value) {
        mBrightnessSeekBar.post(new Runnable() {
            @Override
            public void run() {
                mBrightValue = value;
                mBrightnessSeekBar.setProgress(value);
                mBright.setText(String.format(Locale.US, "%d%%", value));
            }
        });
    }

    public void init(String nodeId, String nodeType) {
        mNodeId = nodeId;
        mNodeType = nodeType;
    }

    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_adjust_bright_view, this, true);
        mBrightnessSeekBar = findViewById(R.id.br_seek_bar);
        mBright = findViewById(R.id.seek_bar_bright_value);
        mBrightnessSeekBar.setSplitTrack(false);


        updateValue(mBrightValue);

        mBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Clamped to at least 1, so dragging to 0 shows and keeps 1%.
                    int value = progress < 1 ? 1 : progress;
                    mBrightValue = value;
                    updateValue(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Re-reads the final progress with the same minimum of 1, so only the released
                // value is sent, once per drag.
                mBrightValue = seekBar.getProgress() >= 1 ? seekBar.getProgress() : 1;
                updateValue(mBrightValue);
                ShortcutMethodCallHandlerImpl.getInstance().setBright(mNodeId,mNodeType, mBrightValue);
            }
        });
    }
}
