/*
 * A LinearLayout panel that reads its animation duration from layout attributes, loads a fade
 * animation for hiding, and sets itself to GONE when an animation reporting to its listener ends.
 * Its saved state carries a visibility value through a Parcel.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /** Duration of the panel animation */
    private int animationDuration = 300;

    /** Whether the panel is being animated */
    private boolean animating = false;

    private Animation hideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // Default style attribute and resource are both 0, so the duration comes only from the
        // attributes given in the layout.
        TypedArray styledAttrs = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);

        // first attribute of the SlidingPanel styleable: the animation duration
        animationDuration = styledAttrs.getInt(0, 300);

        // The TypedArray must be recycled only after every value has been read from it.
        styledAttrs.recycle();

        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /** Boilerplate code required to support parcelable interface for the view. */
    static class SavedState extends BaseSavedState {
        int visibility;

        /** Creates the saved state. */
        private SavedState(Parcel inState) {
            super(inState);
            // Fields are read in the same order writeToParcel writes them: the superclass state
            // first, then visibility.
            visibility = inState.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /** Parcelable interface requires this field. */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        // GONE, unlike INVISIBLE, also removes the panel from layout once the animation finishes.
        public final void onAnimationEnd(Animation animation) {
            // Hide the panel
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }
    };
}
