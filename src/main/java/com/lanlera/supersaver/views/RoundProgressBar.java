/*
 * Draws a ring centred in the view's padded area. setMax and setProgress clamp their inputs and
 * request a redraw. onDraw fits a square into the content area, draws the full track circle, then
 * draws the progress arc, which sweeps progress/max of 360 degrees.
 */
package com.lanlera.supersaver.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing progress out of max: a grey track with the progress arc drawn over it from the
 * top clockwise.
 */
public class RoundProgressBar extends View {

    /**
     * Kept at 1 or more by setMax, so the sweep in onDraw never divides by zero.
     */
    protected int max = 100;
    protected int progress = 0;
    protected Paint trackPaint;
    protected Paint progressPaint;
    /**
     * Reused by every onDraw to avoid allocating during drawing.
     */
    private final RectF oval = new RectF();

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.rgb(221, 221, 221));
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(66, 145, 241));
    }

    /** Values below 1 become 1; the progress is clamped to the new max. */
    public void setMax(int max) {
        // Example: with progress 80, setMax(50) sets max to 50 and progress to 50; setMax(0) sets
        // max to 1.
        this.max = Math.max(1, max);
        if (progress > this.max) {
            progress = this.max;
        }
        invalidate();
    }

    /** Clamped to 0..max. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval, so insetting by half its width keeps it inside the
        // square. Example: a 200 by 100 px view, no padding, 8 px stroke gives size 100, left 50,
        // top 0 and oval 54,4,146,96.
        float half = trackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        if (progress > 0) {
            // Starts at -90 degrees, the top, and sweeps clockwise. The float 360f keeps
            // fractions, so progress 1 of 3 sweeps 120 degrees; at 0 no arc is drawn.
            canvas.drawArc(oval, -90, 360f * progress / max, false, progressPaint);
        }
    }
}
