package com.drasanex.iot.qrscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.drasanex.iot.qrscan.util.CodeUtils;

/**
 * Draws the scan frame over the camera preview: the shaded surround, the frame's border and a
 * moving scan line. Codes are read from inside the frame unless full-screen scanning is on.
 */
public class ViewfinderView extends View {
    /** Height in dp of a 16:9 portrait screen (360 x 640 dp). Taller screens place the frame lower. */
    public static final int SCREEN_16_9_H = 640;

    private static final long SCAN_LINE_DELAY_MS = 20L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float framingRectRatio = 0.6f;
    private int scanLineOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setFramingRectRatio(float ratio) {
        framingRectRatio = ratio;
        invalidate();
    }

    /**
     * The frame in this view's pixels: a square of the width times the ratio, centred across, its
     * top at (half the height - side) * 0.5, or * 0.625 on screens taller than SCREEN_16_9_H, which
     * is where QrScanActivity places the torch button inside the frame's bottom edge.
     */
    Rect getFramingRect() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return null;
        }
        int side = (int) (Math.min(width, height) * framingRectRatio);
        float offset = CodeUtils.px2dip(getContext(), height) > SCREEN_16_9_H ? 0.625f : 0.5f;
        int left = (width - side) / 2;
        int top = Math.max(0, (int) ((height / 2 - side) * offset));
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = getFramingRect();
        if (frame == null) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
        paint.setColor(0xFF2D8DFF);
        float stroke = CodeUtils.dip2px(getContext(), 2f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawRect(frame, paint);
        scanLineOffset = (scanLineOffset + CodeUtils.dip2px(getContext(), 3f)) % frame.height();
        canvas.drawLine(frame.left, frame.top + scanLineOffset, frame.right, frame.top + scanLineOffset, paint);
        postInvalidateDelayed(SCAN_LINE_DELAY_MS, frame.left, frame.top, frame.right, frame.bottom);
    }
}
