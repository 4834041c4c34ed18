package com.lanlera.supersaver.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle showing progress out of 100: the whole ring in light grey, and the reached part, from
 * the top clockwise, in the reached colour.
 */
public class NumberCircleProgressBar extends View {

    private static final int MAX = 100;

    private int progress = 0;
    private Paint reachedPaint;
    private Paint unreachedPaint;
    private final RectF oval = new RectF();

    public NumberCircleProgressBar(Context context) {
        this(context, null);
    }

    public NumberCircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberCircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float strokeWidth = 6 * getResources().getDisplayMetrics().density;
        reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        reachedPaint.setStyle(Paint.Style.STROKE);
        reachedPaint.setStrokeWidth(strokeWidth);
        reachedPaint.setStrokeCap(Paint.Cap.ROUND);
        reachedPaint.setColor(Color.rgb(66, 145, 241));
        unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unreachedPaint.setStyle(Paint.Style.STROKE);
        unreachedPaint.setStrokeWidth(strokeWidth);
        unreachedPaint.setColor(Color.rgb(204, 204, 204));
    }

    public void setReachedBarColor(int color) {
        reachedPaint.setColor(color);
        invalidate();
    }

    public int getMax() {
        return MAX;
    }

    public int getProgress() {
        return progress;
    }

    /** Clamped to 0..max. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, MAX));
        invalidate();
    }

    /** Adds to the progress, stopping at max. */
    public void incrementProgressBy(int by) {
        setProgress(progress + by);
    }

    public boolean isFinished() {
        return progress >= MAX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = reachedPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, unreachedPaint);
        if (progress > 0) {
            canvas.drawArc(oval, -90, 360f * progress / MAX, false, reachedPaint);
        }
    }
}
