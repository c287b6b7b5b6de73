/*
 * Relative layout that paints a scrim drawable over its system-window insets, with the same fields
 * and logic as the frame and linear variants. fitSystemWindows stores a copy of the insets,
 * consumes them and requests a redraw on the next animation frame. draw() then paints four edge
 * strips offset by the scroll position. The drawable's callback is tied to this view only while it
 * is attached.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout variant which can apply a scrim on the insets (i.e. system bar).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    // The scrim that will be drawn on the insets
    private Drawable scrim;
    // The current insets
    private Rect insets;
    // The area needed when the scrim is drawn
    private Rect scrimBounds = new Rect();
    // A reference to the InsetsCallback
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Uses the frame variant's styleable; index 0 is taken as the scrim. Drawing stays disabled
     * until insets arrive.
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
     * Example: a 1080×1920 view with insets left 0, right 126, top 63 and bottom 0 gives a right
     * strip of (954,63,1080,1920) and a full-width top strip of height 63.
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
     * Copying the insets, enabling drawing only when a scrim is set and returning true to consume
     * the insets.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    /**
     * The callback routes the drawable's redraw requests here; it is removed on detach.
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
