/*
 * Draws a round clock face showing hourValue and minuteValue as pie wedges and hands on a 60-step
 * dial. onDraw lets both hands spin once around the dial for 1300 ms after animStart, redrawing
 * every 30 ms, and then shows them at rest. A touch starts the spin again, and it repeats for as
 * long as the finger stays down.
 */
package com.si.pillbox.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.si.pillbox.R;

public class ClockView extends View {

    private Paint paint;
    private RectF bounds;
    /**
     * Hours and minutes to show; the hour is scaled by 5 so both fit the 60-step dial.
     */
    private int hourValue, minuteValue;
    /**
     * Hand positions in dial steps from 0 to 59, not degrees; during the spin the minute position
     * can go below zero.
     */
    private int hourAngle, minuteAngle;
    private long animStart;
    private int centerX, centerY;
    /**
     * Set on touch down and cleared on up or cancel; while it is set, each finished spin starts
     * another.
     */
    private boolean touching = false;

    public ClockView(Context context) {
        super(context);
        initDefaults();
    }
    
    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    public ClockView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initDefaults();
    }

    private int resolveColor(int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    private void initDefaults() {
        paint = new Paint();
        paint.setAntiAlias(true);
        hourValue = 3;
        minuteValue = 50;
        bounds = new RectF();
        bounds.top = 0;
        bounds.left = 0;
        // Placing the start 1300 ms in the past makes the first draw show the hands at rest, at
        // the default 3:50.
        animStart = System.currentTimeMillis() - 1300;
    }

    private void drawHand(int hand, int steps, int size, Canvas canvas, float shift) {
        //the angle in rads (2pi = 360deg), starting from 12 o'clock
        float angle = (float)(hand * 2 * Math.PI / steps - Math.PI / 2);

        float sin = (float)Math.sin(angle);
        float cos = (float)Math.cos(angle);

        //the hand starts slightly behind the center
        float shiftX = -size * cos * shift;
        float shiftY = -size * sin * shift;

        float x2 = size * cos;
        float y2 = size * sin;
        canvas.drawLine(centerX + shiftX, centerY + shiftY, centerX + x2, centerY + y2, paint);
    }

    /**
     * Converts the angle to degrees and draws a pie wedge seg degrees wide, centred on the hand.
     * Example: step 0 with seg 10 starts at -95 degrees and spans 10.
     */
    private void drawSector(int hand, int steps, Canvas canvas, int seg) {
        float angle = (float)(hand * 2 * Math.PI / steps - Math.PI / 2);
        canvas.drawArc(bounds, angle / (float)Math.PI * 180.f - seg / 2, seg, true, paint);
    }


    /**
     * postInvalidate also works off the UI thread; the new values do not restart the spin.
     */
    public void setValues(int hourValue, int minuteValue) {
        this.hourValue = hourValue;
        this.minuteValue = minuteValue;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int dialSteps = 60;

        int elapsed = (int)(System.currentTimeMillis() - animStart);
        int time = 1300;

        if (elapsed < time) {
            // Progress runs from 0 to 59 across the 1300 ms. At 650 ms it is 650 * 60 / 1300 = 30,
            // so an hour value of 3 gives 15 + 30 = 45 and a minute value of 50 gives 20. Each
            // hand turns once, hour forward and minute backward, and ends where it began.
            int progress = elapsed * dialSteps / time;
            hourAngle = hourValue * 5 + progress;
            minuteAngle = minuteValue - progress;
            postInvalidateDelayed(30);
        } else {
            hourAngle = hourValue * 5;
            minuteAngle = minuteValue;
            if (touching) {
                animStart = System.currentTimeMillis();
                postInvalidate();
            }
        }

        int width = getWidth();
        int height = getHeight();
        centerX = width / 2; centerY = height / 2;
        // Uses the shorter half side so the circle fits inside the view.
        int radius = width > height ? centerY : centerX;
        // 13% of the radius; it sets both the width of the ring that shows the wedges and the
        // hands' stroke width.
        float hole = radius * 0.13f;
        int sector = 10;

        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setColor(resolveColor(R.color.clock_def_color));
        canvas.drawCircle(width / 2, height / 2, radius, paint);
        bounds.top = centerY - radius;
        bounds.left = centerX - radius;
        bounds.bottom = centerY + radius;
        bounds.right = centerX + radius;
        

        paint.setColor(resolveColor(R.color.clock_arrow_color));
        drawSector(hourAngle, dialSteps, canvas, sector);
        drawSector(minuteAngle, dialSteps, canvas, sector * 3);
        
        // Painting this disc after the wedges leaves only a ring 13% of the radius wide showing
        // them, so the drawing order matters.
        paint.setColor(Color.WHITE);
        canvas.drawCircle(width / 2, height / 2, radius - hole, paint);

        paint.setColor(resolveColor(R.color.clock_arrow_color));
        // The hour hand is 1.3 times as thick as the minute hand, 70% of the radius long, and
        // starts 15% of its length behind the centre. The minute hand reaches 2 px past the inner
        // disc's edge.
        paint.setStrokeWidth(hole * 1.3f);
        drawHand(hourAngle, 60, (int)(radius * 0.7), canvas, 0.15f);

        paint.setStrokeWidth(hole);
        drawHand(minuteAngle, 60, (int)(radius - hole + 2), canvas, 0.f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean res = true;

        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Touches during a running spin are ignored. Returning true for down keeps the up and
            // cancel events of the same gesture coming to this view.
            if (System.currentTimeMillis() - animStart > 1300) {
                animStart = System.currentTimeMillis();
                touching = true;
                postInvalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            touching = false;
            break;
        default:
            res = super.onTouchEvent(ev);
            break;
        }

        return res;
    }
}
