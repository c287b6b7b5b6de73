/*
 * Reserves space for and draws a theme divider between items of a linear RecyclerView, plus extra
 * spacing at the list's ends. getItemOffsets and onDraw both ask shouldDrawDivider for each child,
 * so the space reserved and the divider drawn agree. The divider drawable and the spacing are read
 * once in the constructor.
 */
package com.cylerio.radio.habibullahapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the theme's list divider only above items that ask for it,
 * and adds spacing around the first and last items.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable divider;
	private int orientation;
	/**
	 * Fallback for view holders that don't implement DividerAware; nothing in this class sets it,
	 * so such holders get no divider.
	 */
	private boolean defaultDividerVisible;
	/**
	 * When true, the leading spacing goes on position 1 rather than position 0.
	 */
	private boolean skipFirstItem;
	private int spacing;
	private int padding;


	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, final int orientation) {
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider });
		divider = a.getDrawable(0);
		a.recycle();
		// getItemOffsets and onDraw treat any value other than VERTICAL as horizontal, so only the
		// two LinearLayoutManager constants are accepted.
		if(orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		skipFirstItem = true;

		padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);

		spacing = padding;
	}

	private boolean shouldDrawDivider(View child, RecyclerView parent) {
		final RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
		if(vh instanceof DividerAware) {
			return ((DividerAware)vh).isDividerEnabled();
		}
		else {
			return defaultDividerVisible;
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		final int pos = parent.getChildLayoutPosition(view);
		int top = 0;
		int bottom = 0;
		int count = parent.getAdapter().getItemCount();

		// With skipFirstItem true and 5 items, position 1 gets top = spacing and position 4 gets
		// bottom = spacing; because of the else, a 2-item list gives position 1 only the leading
		// spacing.
		if (pos == ((skipFirstItem) ? 1 : 0)) {
			top = spacing;
		}
		else if (pos == parent.getAdapter().getItemCount() - 1) {
			bottom = spacing;
		}

		// Position 0 never reserves divider space. Example, vertical with padding 16, spacing 16
		// and a 1px divider: position 1 first gets top = 16, then 16 + 16 = 32, so its top offset
		// is 1 + 32 = 33.
		if(pos > 0 && shouldDrawDivider(view, parent)) {
			if(orientation == LinearLayoutManager.VERTICAL) {
				top += padding;
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, divider.getIntrinsicHeight() + top, 0, bottom);
			}
			else {
				final int left = divider.getIntrinsicWidth() + top + padding;
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(left, 0, bottom, 0);
			}
		}
		else {
			if(orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, top, 0, bottom);
			}
			else {
				outRect.set(top, 0, bottom, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if(orientation == LinearLayoutManager.VERTICAL) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();
			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();
			// Starts at child index 1, so the first attached child never has a divider drawn above
			// it, even when the list is scrolled past position 0.
			for(int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if(shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
					// Adding 0.5 before the int cast rounds a positive translation to the nearest
					// pixel, so the divider follows items while they animate.
					final int translationY = (int)(child.getTranslationY() + 0.5f);
					// The divider sits right against the child's top margin, so the padding and
					// spacing reserved in getItemOffsets show as a gap above the line.
					final int top = child.getTop() - params.topMargin - dividerHeight + translationY;
					divider.setBounds(left, top, right, top + dividerHeight);
					divider.draw(c);
				}
			}
		}
		else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();
			final int dividerWidth = divider.getIntrinsicWidth();
			for(int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if(shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
					final int translationX = (int)(child.getTranslationX() + 0.5f);
					final int left = child.getLeft() - params.leftMargin + translationX;
					divider.setBounds(left, top, left + dividerWidth, bottom);
					divider.draw(c);
				}
			}
		}
	}

	/**
	 * View holders implement this to turn the divider above their own item on or off.
	 */
	public interface DividerAware {

		public boolean isDividerEnabled();
	}
}
