/*
 * Stand-in for the BubbleSeekBar widget, which no registry here serves: a seek bar over the range
 * the layout gives (bsb_min..bsb_max), snapped to bsb_section_count equal steps when set. A touch
 * moves it; lifting the finger reports the progress. The float progress has one decimal, cut down.
 */
package com.xw.repo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elsatec.rackpro.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BubbleSeekBar extends View {
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float min, max;
    private final int sections;
    private float progress;
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only bsb_min, bsb_max and bsb_section_count are read here; the library's other bsb_
        // attributes, such as track and thumb colors and sizes, are ignored.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar);
        min = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0);
        max = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100);
        sections = a.getInt(R.styleable.BubbleSeekBar_bsb_section_count, 0);
        a.recycle();
        progress = min;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float value) {
        value = Math.max(min, Math.min(max, value));
        if (sections > 0) {
            float step = (max - min) / sections;
            value = min + Math.round((value - min) / step) * step;
        }
        progress = value;
        invalidate();
    }

    private float progressFloat() {
        return BigDecimal.valueOf(progress).setScale(1, RoundingMode.DOWN).floatValue();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float pad = getHeight() / 2f;
        setProgress(min + (max - min) * (event.getX() - pad) / Math.max(1, getWidth() - 2 * pad));
        if (listener != null) {
            listener.onProgressChanged(this, Math.round(progress), progressFloat());
            if (event.getAction() == MotionEvent.ACTION_UP) {
                listener.getProgressOnActionUp(this, Math.round(progress), progressFloat());
                listener.getProgressOnFinally(this, Math.round(progress), progressFloat());
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), pad = h / 2, x = pad + (getWidth() - 2 * pad) * (progress - min) / (max - min);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(h / 8);
        canvas.drawLine(pad, h / 2, getWidth() - pad, h / 2, paint);
        paint.setColor(Color.rgb(0x1E, 0x90, 0xFF));
        canvas.drawCircle(x, h / 2, h / 2 - 2, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(h / 3);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(progressFloat()), x, h / 2 + h / 9, paint);
    }
}
