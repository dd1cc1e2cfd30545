/*
 * A SeekBar that paints a short centered line beneath its normal drawing and can be put into a
 * temporary touch-blocking state. onDraw draws the line first and then the standard bar. setStop
 * raises a flag that onTouchEvent consults before passing events on to SeekBar.
 */
package jp.telbevo.reader.nightmode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import jp.telbevo.reader.R;

public class CustomSeekBar extends SeekBar {

    /**
     * Alpha values on the 0 to 255 scale, applied to the same grey for enabled and disabled
     * states; static, so shared by every instance.
     */
    private static int enabledAlpha         = 200;
    private static int disabledAlpha        = 10;
    private static int[] overlayRgb         = { 0x55, 0x55, 0x55 };
    private int lineLength = 0;
    /**
     * Milliseconds, as passed to postDelayed.
     */
    private static int stopDelay = 500;
    private boolean isStop = false;
    private Handler stopHandler;

    public CustomSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        lineLength = context.getResources().getDimensionPixelSize(R.dimen.nightmode_virtical_scale_length);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        if (isEnabled()) {
            paint.setColor(Color.argb(enabledAlpha, overlayRgb[0], overlayRgb[1], overlayRgb[2]));
        } else {
            paint.setColor(Color.argb(disabledAlpha, overlayRgb[0], overlayRgb[1], overlayRgb[2]));
        }

        // Integer center; with height 100 and lineLength 40 the line runs from y 30 to 70.
        int x = this.getWidth() / 2;
        int y = this.getHeight() / 2;

        canvas.drawLine( x, y - lineLength / 2,
                        x, y + lineLength / 2,
                        paint);

        // Called last so the track and thumb are painted over the line.
        super.onDraw(canvas);
    }


    @Override public boolean onTouchEvent(MotionEvent event) {
        if(isStop) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                isStop = false;
                // Clears any pressed look so the blocked gesture leaves no highlight.
                setPressed(false);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    // Swallows touches until the next ACTION_UP or until the delay has passed.
    public void setStop(boolean stop) {
        isStop = stop;
        if (stopHandler != null) {
            // Dropping the pending reset means only the latest call's timer clears the flag.
            stopHandler.removeCallbacksAndMessages(null);
        }
        // The no-argument Handler binds to the calling thread's Looper, so setStop must run on a
        // thread that has one, normally the UI thread.
        stopHandler = new Handler();
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isStop = false;
            }
        }, stopDelay);
    }

}
