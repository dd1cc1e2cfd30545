package jp.telbevo.reader.viewer.config.parts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of step marks with one current step (the font size steps of the settings screens). A move
 * is reported to the OnMovedListener after the call that made it has returned (posted to the
 * view's queue), so a caller can arm its listener right after moving.
 */
public class Indicator extends View {

    public interface OnMovedListener {
        void onMoved(int position);
    }

    /** One step per font size after FontSize.NONE. */
    private int count = 16;
    private int position = 0;
    private OnMovedListener listener = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Indicator(Context context) {
        super(context);
    }

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Indicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMovedListener(OnMovedListener listener) {
        this.listener = listener;
    }

    public int getCount() {
        return count;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = Math.max(0, Math.min(count - 1, position));
        invalidate();
        notifyMoved();
    }

    public void setIndex(int index) {
        setPosition(index);
    }

    /** @return the new position, or -1 when already at the last step */
    public int moveForward() {
        if (position >= count - 1) {
            return -1;
        }
        position++;
        invalidate();
        notifyMoved();
        return position;
    }

    /** @return the new position, or -1 when already at the first step */
    public int moveBackward() {
        if (position <= 0) {
            return -1;
        }
        position--;
        invalidate();
        notifyMoved();
        return position;
    }

    /** @return the position after one step forward (unchanged at the last step) */
    public int increment() {
        moveForward();
        return position;
    }

    /** @return the position after one step back (unchanged at the first step) */
    public int decrement() {
        moveBackward();
        return position;
    }

    private void notifyMoved() {
        final int moved = position;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onMoved(moved);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0 || count <= 0) {
            return;
        }
        float step = (float) width / count;
        float radius = Math.min(step, height) / 4f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == position ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(step * i + step / 2f, height / 2f, i == position ? radius * 1.5f : radius, paint);
        }
    }
}
