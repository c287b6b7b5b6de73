/*
 * Linear layout that paints a scrim drawable over the system-window insets at its edges. It keeps
 * the same fields, lifecycle and four-strip drawing as the frame variant. fitSystemWindows stores
 * a copy of the insets, consumes them and schedules a redraw, and draw() paints the strips shifted
 * by the scroll offset. The drawable's callback is set on attach and cleared on detach.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Linear layout variant which can apply a scrim on the insets (i.e. system bar).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    // The scrim that will be drawn on the insets
    private Drawable scrim;
    // The current insets
    private Rect insets;
    // The area needed when the scrim is drawn
    private Rect scrimBounds = new Rect();
    // A reference to the InsetsCallback
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the same styleable as the frame variant; index 0 is the scrim drawable. Drawing stays
     * off until fitSystemWindows runs.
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
     * Example: a 720×1280 view with insets top 48, bottom 96 and left 0 gives a top strip
     * (0,0,720,48) and a bottom strip (0,1184,720,1280). The side strips span only the height
     * between those two.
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
     * The insets are copied, drawing is enabled only if a scrim exists, and returning true
     * consumes the insets.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    /**
     * Attaching the callback lets the scrim invalidate this view; the detach override undoes it so
     * the drawable does not hold a detached view.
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
