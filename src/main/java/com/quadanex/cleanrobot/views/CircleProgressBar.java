/*
 * Draws a circular progress ring: a full track circle, then an arc that starts at the top and
 * sweeps clockwise in proportion to progress out of 100. onMeasure derives the center, the arc
 * bounds and a radius inset by half the thumb width. setProgress clamps its input, turns it into a
 * sweep angle and asks for a redraw. Both recompute the thumb position from the current sweep, so
 * progress set before layout is kept.
 */
package com.quadanex.cleanrobot.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quadanex.cleanrobot.R;

public class CircleProgressBar extends View {

    private Drawable thumbDrawable;
    private int thumbHeight = 0;
    private int thumbWidth = 0;

    private int maxProgress = 0;
    private Paint trackPaint = null;
    private Paint progressPaint = null;
    private RectF arcRect = null;

    private int viewHeight = 0;
    private int viewWidth = 0;
    private int diameter = 0;
    private int radius = 0;
    private int centerX = 0;
    private int centerY = 0;
    private float thumbX = 0;
    private float thumbY = 0;

    private float sweepAngle = 0;


    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    private void initViews() {
        arcRect = new RectF();
        thumbDrawable = getResources().getDrawable(R.drawable.circle_seek_bar_thumb);
        thumbWidth = thumbDrawable.getIntrinsicWidth();
        thumbHeight = thumbDrawable.getIntrinsicHeight();
        float trackWidth = getResources().getDimensionPixelOffset(R.dimen.circle_progress_bar_width);
        int trackColor = getResources().getColor(R.color.theme_line);
        int progressColor = getResources().getColor(R.color.theme_color);
        // Fixed scale for setProgress, where it is also the divisor, so it must stay nonzero.
        this.maxProgress = 100;
        progressPaint = new Paint();
        trackPaint = new Paint();
        progressPaint.setColor(progressColor);
        trackPaint.setColor(trackColor);
        progressPaint.setAntiAlias(true);
        trackPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(trackWidth);
        trackPaint.setStrokeWidth(trackWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
        // Uses the smaller side, e.g. a 300 x 200 view gives 200.
        diameter = (viewWidth > viewHeight) ? viewHeight : viewWidth;
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        // Inset so the thumb fits inside the view: with a 20 px thumb, the 200 diameter gives
        // radius 90.
        radius = (diameter / 2) - (thumbWidth / 2);
        int left = centerX - radius;
        int top = centerY - radius;
        int right = centerX + radius;
        int bottom = centerY + radius;

        arcRect.set(left, top, right, bottom);

        setThumbPosition(Math.toRadians(sweepAngle - 90));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, radius, trackPaint);
        // Canvas angles start at 3 o'clock and grow clockwise, so -90 starts the arc at the top;
        // the track is drawn first so the arc paints over it.
        canvas.drawArc(arcRect, -90, sweepAngle, false, progressPaint);
        super.onDraw(canvas);
    }

    private void setThumbPosition(double angle) {
        //caculate the trigonometry coordinate system
        double x = centerX + radius * Math.cos(angle);
        // Screen y grows downward, so a growing angle moves the point clockwise; the thumb's
        // top-left is then offset by half its size.
        double y = centerY + radius * Math.sin(angle);
        thumbX = (float) (x - thumbWidth / 2);
        thumbY = (float) (y - thumbHeight / 2);
    }

    public void setProgress(float progress) {
        if (progress > maxProgress) {
            progress = maxProgress;
        }
        if (progress < 0) {
            progress = 0;
        }
        // E.g. progress 25 gives 90 degrees, a quarter ring; 150 is clamped to 100 and gives 360.
        sweepAngle = 360 * progress / maxProgress;
        setThumbPosition(Math.toRadians(sweepAngle - 90));
        invalidate();
    }
}
