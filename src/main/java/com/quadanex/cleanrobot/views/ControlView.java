/*
 * Turns touches into joystick directions. On touch down the point is classified by its distance
 * and bearing from the view center, the background image is swapped to match and the listener is
 * told. An AsyncTask then reports the current direction again on the UI thread while the shared
 * pressed flag stays true. Up, cancel, reset and detachment clear pressed, which ends that loop.
 * Center and inner radius are set in onDraw, so classification relies on the view having been
 * drawn.
 */
package com.quadanex.cleanrobot.views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quadanex.cleanrobot.R;

/**
 * 遥控界面的控制器：中心区域，以及前、右、后、左四个方向
 * 按住时每500毫秒重发一次当前方向，抬起手指时发送 -2
 */

public class ControlView extends View {

    private final static String TAG = ControlView.class.getSimpleName();

    // -2: 无方向, -1: 中心区域, 0..3: 前, 右, 后, 左
    private int direction = -2;

    private int centerX, centerY;

    private int innerRadius;

    private float sectorAngle;

    private OnControlClickListener listener;

    private boolean pressed;

    public ControlView(Context context) {
        super(context);
    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        innerRadius = 60;

        sectorAngle = 90f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and up (or cancel, as up) are handled. Moving the finger keeps the direction
        // chosen on down. A listener must be set before the first touch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateDirection(event);
                listener.onDirectionChanged(direction);
                pressed = true;
                // Each down starts a new task, which runs until pressed is cleared.
                new PressPollTask().execute();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                setBackground(getResources().getDrawable(R.drawable.img_remote));
                direction = -2;
                listener.onDirectionChanged(direction);
                invalidate();
                break;
        }

        return true;
    }

    class PressPollTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // pressed is checked only after each sleep, so a lift during the sleep still yields
            // one more report; it reads direction at that moment, already -2 after an up.
            while(pressed) {
                try {
                    Thread.sleep(500l);
                } catch (InterruptedException e) {
                    // An interrupt is only printed and the loop carries on.
                    e.printStackTrace();
                }
                publishProgress();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            reportDirection();
        }

        @Override
        protected void onPostExecute(Void result) {
            onPollFinished();
        }

        protected void onPollFinished() {}

        protected void reportDirection() {
            listener.onDirectionChanged(direction);
        }
    }

    private void updateDirection(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int distance = (int) distanceOf(centerX, centerY, x, y);
        // Within innerRadius counts as the center; beyond half the width (not the height) counts
        // as outside.
        if (distance <= innerRadius) {
            direction = -1;
            setBackground(getResources().getDrawable(R.drawable.img_remote));
        } else if (distance <= getWidth() / 2) {
            // angleOf gives degrees clockwise from screen-up. Adding 45 centers each 90-degree
            // sector on its axis, and adding 360 keeps the sum positive. E.g. 30 becomes 75,
            // sector 0 (forward); 100 becomes 145, sector 1 (right); 320 becomes 5, sector 0.
            int angle = (angleOf(centerX, centerY, x, y) + 360 + 45) % 360;

            direction = (int) (angle / 90f);
            if (direction == 0) {
                setBackground(getResources().getDrawable(R.drawable.img_remote_forward));
            } else if (direction == 1) {
                setBackground(getResources().getDrawable(R.drawable.img_remote_right));
            } else if (direction == 2) {
                setBackground(getResources().getDrawable(R.drawable.img_remote_back));
            } else if (direction == 3) {
                setBackground(getResources().getDrawable(R.drawable.img_remote_left));
            } else {
                setBackground(getResources().getDrawable(R.drawable.img_remote));
            }
        } else {
            direction = -2;
            setBackground(getResources().getDrawable(R.drawable.img_remote));
        }
    }

    /**
     * Returns the bearing of p2 from p1 in whole degrees, clockwise from screen-up: 0 up, 90
     * right, 180 down, 270 left. Equal points match no branch and give 0.
     */
    public static int angleOf(float p1x, float p1y, float p2x, float p2y) {

        float xInitial, yInitial, xFinal, yFinal;
        double angle = 0;

        // Calculate angle between x-axis and reference point

        xInitial = p1x * 2 - p1x;
        yInitial = p1y;

        xFinal = p2x - p1x;
        yFinal = p2y - p1y;

        // angle in degrees
        double m1 = (double) (yInitial - p1y) / xInitial;
        double m2 = (double) yFinal / xFinal;
        // yInitial - p1y is zero, so for nonzero p1x m1 is 0 and delta reduces to atan(|dy / dx|)
        // in degrees, the angle from the horizontal. E.g. dx 10, dy -10 gives delta 45, and the
        // first branch below gives 45.
        double delta = Math.atan(Math.abs(m1 - m2) / (m1 * m2 + 1)) / Math.PI * 180;

        if (p2x > p1x && p2y <= p1y) {
            angle = 90 - delta;
        } else if (p2x > p1x && p2y > p1y) {
            angle = 90 + delta;
        } else if (p2x < p1x && p2y >= p1y) {
            angle = 270 - delta;
        } else if (p2x < p1x && p2y < p1y) {
            angle = 270 + delta;
        } else if (p2x == p1x && p2y < p1y) {
            angle = 0;
        } else if (p2x == p1x && p2y > p1y) {
            angle = 180;
        }

        // Truncated toward zero, e.g. 44.9 becomes 44.
        return (int) angle;

    }

    public static double distanceOf(float p1x, float p1y, float p2x, float p2y) {
        float x, y;
        if (p1x > p2x) {
            x = p1x - p2x;
        } else {
            x = p2x - p1x;
        }
        // Both branches give p2y - p1y; the sign does not matter because the value is squared.
        if (p1y > p2y) {
            y = p2y - p1y;
        } else {
            y = p2y - p1y;
        }

        return Math.sqrt(x * x + y * y);

    }

    public static interface OnControlClickListener {
        void onDirectionChanged(int direction);
    }

    public void setControlViewClickListener(OnControlClickListener listener) {
        this.listener = listener;
    }

    /**
     * Clears pressed, which stops a running poll loop, and sends -2; a listener must be set first.
     */
    public void reset() {
        direction = -2;
        pressed = false;
        setBackground(getResources().getDrawable(R.drawable.img_remote));
        listener.onDirectionChanged(direction);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends any poll loop without notifying the listener.
        direction = -2;
        pressed = false;
        super.onDetachedFromWindow();
    }
}
