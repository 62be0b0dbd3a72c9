/*
 * Stand-in for the StickySwitch widget, which no registry here serves: a two-position switch. A tap
 * or setDirection moves it to the other side and tells the listener the new side and its text.
 */
package io.ghyeok.stickyswitch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elsatec.rackpro.R;

public class StickySwitch extends View {
    public enum Direction { LEFT, RIGHT }

    public interface OnSelectedChangeListener {
        void onSelectedChange(Direction direction, String text);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String leftText, rightText;
    private Direction direction = Direction.LEFT;
    private int switchColor = Color.GRAY;
    private OnSelectedChangeListener listener;

    public StickySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the two texts are read here; the library's icon, color, text size and animation
        // attributes are ignored.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StickySwitch);
        leftText = a.getString(R.styleable.StickySwitch_ss_leftText);
        rightText = a.getString(R.styleable.StickySwitch_ss_rightText);
        a.recycle();
        setClickable(true);
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
        this.listener = listener;
    }

    public void setSwitchColor(int color) {
        switchColor = color;
        invalidate();
    }

    public void setDirection(Direction direction) {
        if (this.direction != direction) {
            // The knob jumps to the other side at once, whereas the library animates the slide.
            this.direction = direction;
            invalidate();
            if (listener != null) {
                listener.onSelectedChange(direction, direction == Direction.LEFT ? leftText : rightText);
            }
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (isEnabled()) {
            setDirection(direction == Direction.LEFT ? Direction.RIGHT : Direction.LEFT);
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setColor(switchColor);
        canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        float knob = direction == Direction.LEFT ? h / 2 : w - h / 2;
        canvas.drawCircle(knob, h / 2, h / 2 - 4, paint);
        String text = direction == Direction.LEFT ? leftText : rightText;
        if (text != null) {
            paint.setTextSize(h / 3);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, w / 2, h / 2 + h / 9, paint);
        }
    }
}
