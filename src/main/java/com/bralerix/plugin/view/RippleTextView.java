package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can draw a press ripple: a circle that grows from a point while it fades, drawn
 * under the text.
 */
public class RippleTextView extends TextView {
    private static final int RIPPLE_DURATION = 600;
    private static final int RIPPLE_ALPHA = 0x80;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    private float rippleX;
    private float rippleY;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(Color.WHITE);
    }

    /**
     * Starts a ripple at (x, y) in this view's coordinates, replacing any running one.
     */
    public void showRipple(int x, int y) {
        clearRipple();
        rippleX = x;
        rippleY = y;
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(RIPPLE_DURATION);
        rippleAnimator.addUpdateListener(a -> invalidate());
        rippleAnimator.start();
    }

    public void clearRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rippleAnimator != null) {
            float fraction = rippleAnimator.getAnimatedFraction();
            ripplePaint.setAlpha((int) (RIPPLE_ALPHA * (1 - fraction)));
            canvas.drawCircle(rippleX, rippleY, fraction * Math.max(getWidth(), getHeight()),
                    ripplePaint);
        }
        super.onDraw(canvas);
    }
}
