/*
 * Frame layout that paints a scrim drawable, taken from its styled attributes, over the
 * system-window insets around its content. fitSystemWindows stores a copy of the insets, consumes
 * them and schedules a redraw. draw() then paints the scrim into four strips: top, bottom, left
 * and right. The drawable's callback is attached only while the view is in a window.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout variant which can apply a scrim on the insets (i.e. system bar).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    // The scrim that will be drawn on the insets
    private Drawable scrim;
    // The current insets
    private Rect insets;
    // The area needed when the scrim is drawn
    private Rect scrimBounds = new Rect();
    // A reference to the InsetsCallback
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Index 0 of the styleable is the scrim drawable. Drawing stays off until insets arrive and
     * fitSystemWindows decides.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(0);
        a.recycle();
        setWillNotDraw(true);
    }

    /**
     * Example: a 1080×1920 view with insets top 63, bottom 126 and left/right 0 gives a top strip
     * (0,0,1080,63), a bottom strip (0,1794,1080,1920), and zero-width side strips. Translating by
     * the scroll offset keeps the strips on the visible edges while content scrolls.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Draw top scrim
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Draw bottom scrim
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Draw left scrim
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Draw the right scrim
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    /**
     * Keeps its own copy of the insets and turns drawing on only when a scrim exists. Returning
     * true consumes the insets.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    /**
     * The callback lets the drawable's invalidation requests reach this view; onDetachedFromWindow
     * clears it so the drawable keeps no reference to a detached view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {
    }
}
