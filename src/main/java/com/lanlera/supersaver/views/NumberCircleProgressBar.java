/*
 * Restyles RoundProgressBar after the base constructor has run. Both paints get a 6 dp stroke (12
 * px at density 2) and the track gets a darker grey. The added methods read or change progress
 * through the base class's clamped setter.
 */
package com.lanlera.supersaver.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * A circle showing progress out of 100: the ring of RoundProgressBar, drawn wider, with the
 * reached part in a colour the owner sets.
 */
public class NumberCircleProgressBar extends RoundProgressBar {

    public NumberCircleProgressBar(Context context) {
        this(context, null);
    }

    public NumberCircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberCircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both widths must stay equal, because the base onDraw insets the ring by half the track
        // width only.
        float strokeWidth = 6 * getResources().getDisplayMetrics().density;
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.rgb(204, 204, 204));
        progressPaint.setStrokeWidth(strokeWidth);
    }

    public void setReachedBarColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** Adds to the progress, stopping at max. */
    public void incrementProgressBy(int by) {
        setProgress(progress + by);
    }

    /**
     * Progress is clamped to max, so this is true only when progress equals max.
     */
    public boolean isFinished() {
        return progress >= max;
    }
}
