/*
 * Hue slider that maps a 0–500 seek range onto hue 0–360 degrees, previews the chosen
 * full-saturation color in a swatch, and sends its RGB value for one node when a drag ends.
 * initView builds the multi-color gradient track, wires the listener and starts the slider at red.
 * init supplies the node id and type that the send uses. mHSV is a shared scratch array reused by
 * both the color-to-position and position-to-hue conversions.
 */
package com.drasanex.drasanex_iot.shortcut.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.drasanex.drasanex_iot.R;
import com.drasanex.drasanex_iot.shortcut.ShortcutMethodCallHandlerImpl;
import com.drasanex.drasanex_iot.utils.DisplayUtils;

public class ColorSeekBarView extends LinearLayout {
    /**
     * Seek bar maximum; 500 steps give 0.72 degrees of hue per step.
     */
    private static final int SEEK_BAR_MAX = 500;

    SeekBar mColorSeekBar;
    ImageView mColorView;
    String mNodeId;
    String mNodeType;
    private int mSelectedColor;
    private float[] mHSV = new float[] { 1f, 1f, 1f };

    public ColorSeekBarView(Context context) {
        super(context);
        initView(context);
    }

    public ColorSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Converts a color to a bar position through its hue: hue 180 gives 180*500/360 = 250, and red
     * (hue 0) gives 0.
     */
    private int colorToPoint(int color) {
        Color.colorToHSV(color, mHSV);
        return (int) (mHSV[0] * SEEK_BAR_MAX / 360);
    }

    /**
     * Inverse of colorToPoint: position 250 gives hue 180, and position 500 is pulled back to 498,
     * giving 358.56.
     */
    private float pointToHue(int pointerPosition) {
        float currentColorAngle;
        // keep the hue just below 360 so the end of the bar does not wrap back to red
        if (pointerPosition == SEEK_BAR_MAX) {
            pointerPosition -= 2;
        }
        currentColorAngle = pointerPosition * 360f / SEEK_BAR_MAX;
        return currentColorAngle;
    }


    /**
     * Expects the swatch drawable from the layout to be a GradientDrawable, since it is cast to
     * one. The work is posted so the tint and mSelectedColor change on the UI thread.
     */
    private void updateSelectedColorView(int color) {
        mColorView.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = mColorView.getDrawable();
                ((GradientDrawable) drawable).setColor(color);
                mColorView.setImageDrawable(drawable);
                mSelectedColor = color;
            }
        });
    }

    public void init(String nodeId, String nodeType) {
        mNodeId = nodeId;
        mNodeType = nodeType;
    }

    public void initValue(int color) {
        mColorSeekBar.post(new Runnable() {
            @Override
            public void run() {
                mColorSeekBar.setProgress(colorToPoint(color));
                updateSelectedColorView(color);
            }
        });
    }

    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.widget_adjust_color_view, this, true);

        GradientDrawable colorDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xfff11b0a, 0xffed925a, 0xffeabe60, 0xffdcec78, 0xffa2d3e3, 0xffbd6da3, 0xfff11b0a});
        colorDrawable.setCornerRadius(DisplayUtils.dp2px(context, 10));

        mColorSeekBar = findViewById(R.id.cr_seek_bar);
        mColorView = findViewById(R.id.color_selected);

        mColorSeekBar.setMax(SEEK_BAR_MAX);
        mColorSeekBar.setSplitTrack(false);
        mColorSeekBar.setProgressDrawable(colorDrawable);

        mColorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Position 0 is raised to 1, so the hue is never exactly 0 while dragging.
                    int value = progress < 1 ? 1 : progress;
                    mHSV[0] = pointToHue(value);
                    // Saturation and value are reset to 1 each time, because colorToPoint may have
                    // left other values in the shared array.
                    mHSV[1] = 1;
                    mHSV[2] = 1;
                    mSelectedColor = Color.HSVToColor(mHSV);
                    updateSelectedColorView(mSelectedColor);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Drops the alpha byte so only 24-bit RGB is sent; cyan 0xff00ffff becomes
                // 0x00ffff.
                int color = mSelectedColor & 0xffffff;
                ShortcutMethodCallHandlerImpl.getInstance().setColor(mNodeId,mNodeType, color);
            }
        });

        // Starts at red, which puts the thumb at position 0 once the posted update runs.
        initValue(Color.RED);
    }
}
