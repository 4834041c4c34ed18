/*
 * Custom view that paints a tick from two rounded bars on a canvas rotated 45 degrees about the
 * view's centre. Sizes are dp values converted through dp, which reads the screen density on first
 * use and caches it. draw positions a flat short bar and an upright long bar from the view's width
 * and height so that they overlap at the corner. flipped chooses whether the short bar starts at
 * the left edge instead.
 */
package com.lanlera.supersaver.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.lanlera.supersaver.R;

/**
 * Draws a success tick mark.
 */
public class SuccessTickView extends View {
    /**
     * -1 marks density as not yet read. The field initializers below call dp, so this field must
     * stay declared first; otherwise density would still be 0 when they run.
     */
    private float density = -1;

    private final float cornerRadius = dp(1.2f);
    private final float strokeWidth = dp(3f);
    private final float shortLengthDp = dp(15);
    private final float longLengthDp = dp(25);
    private float shortLength;
    private float longLength;

    private final float gap = dp(3.3f);
    private float tickX;
    private boolean flipped;


    private Paint paint;

    private final float maxLength = longLengthDp + dp(6.7f);

    public SuccessTickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SuccessTickView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.success_stroke_color));

        shortLength = shortLengthDp;
        longLength = longLengthDp;
        flipped = false;
    }

    public float dp(float dp) {
        if(density == -1) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            density = metrics.density;
        }
        // Returns density times dp plus 0.5 without truncating; for example, 3 dp at density 2.0
        // gives 6.5.
        return (density* dp + 0.5f);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int w = getWidth();
        final int h = getHeight();

        //Calculate point
        canvas.rotate(45, w/2, h/2);
        // After the canvas is rotated, the reference point sits at w/1.2 and h/1.4 in the rotated
        // coordinates; for example, a 120×140 view gives cx 100 and cy 100.
        int cx = (int) (w / 1.2);
        int cy = (int) (h / 1.4);

        // Left part
        tickX = (cx + shortLengthDp) / 2 + strokeWidth - 1;
        RectF shortRectF = new RectF();
        if(flipped) {
            shortRectF.left = 0;
            shortRectF.right = shortRectF.left + shortLength;
            shortRectF.top = (cy + longLengthDp) / 2;
            shortRectF.bottom = shortRectF.top + strokeWidth;
        } else {
            // The short bar's right edge extends strokeWidth − 1 past the long bar's left edge,
            // which is (cx + shortLengthDp) / 2, so the two bars overlap at the corner.
            shortRectF.right = (cx + shortLengthDp) / 2 + strokeWidth - 1;
            shortRectF.left = shortRectF.right - shortLength;
            shortRectF.top = (cy + longLengthDp) / 2;
            shortRectF.bottom = shortRectF.top + strokeWidth;
        }
        canvas.drawRoundRect(shortRectF, cornerRadius, cornerRadius, paint);

        // Right part
        RectF longRectF = new RectF();
        // The long bar's bottom sits strokeWidth − 1 below the short bar's top, so it reaches down
        // past the short bar and closes the corner.
        longRectF.bottom = (cy + longLengthDp) / 2 + strokeWidth - 1;
        longRectF.left = (cx + shortLengthDp) / 2;
        longRectF.right = longRectF.left + strokeWidth;
        longRectF.top = longRectF.bottom - longLength;
        canvas.drawRoundRect(longRectF, cornerRadius, cornerRadius, paint);
    }


}
