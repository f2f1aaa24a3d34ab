/*
 * Hosts a center panel and optional left and right side panels that slide over one another, all
 * driven by one offset from -1 to 1: positive uncovers the left panel, negative the right. Touch
 * input and setToPanel set a target offset. onDraw steps the current offset toward that target and
 * requests layout. onLayout then places each child from the offset, and dispatchDraw dims the
 * uncovered side panel and notifies listeners when the offset rests on a whole value. Children
 * must carry this class's LayoutParams, because both layout and measure cast to it.
 */
package com.mellera.z4mobile.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mellera.z4mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class PanelView extends ViewGroup {

	/**
	 * Per-child placement: which side the child belongs to, its width in pixels, and the gap kept
	 * free at the far edge so part of the center panel stays visible.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Marks a size that was never set; like any negative size, it makes layout fall back to
		 * the parent width minus edgePadding.
		 */
		public static final int UNDEFINED_SIZE = -3;

		/**
		 * onTouchEvent also passes this 0 to setToPanel as the centered offset.
		 */
		public static final int CENTER = 0;
		public static final int LEFT = 1;
		public static final int RIGHT = 2;

		public int edgePadding;
		public int position;
		
		public int size = UNDEFINED_SIZE;

		/**
		 * -1 means no density is cached yet; only the XML constructor fills it.
		 */
		private float dpiScale = -1;

		public LayoutParams(int edgePadding, int position, int size) {
			super(0, 0);
			this.edgePadding = edgePadding;
			this.position = position;
			this.size = size;
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			dpiScale(context);
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.PanelView_Layout);
			// A dimension such as 16dp is read as pixels. A plain integer makes
			// getDimensionPixelSize throw, and the raw number is then used as pixels instead.
			try {
				edgePadding = a.getDimensionPixelSize(R.styleable.PanelView_Layout_edgePadding, 0);
			} catch (RuntimeException e) {
				edgePadding = a.getInteger(R.styleable.PanelView_Layout_edgePadding, 0);
			}
			// Defaults to CENTER when the attribute is absent.
			position = a.getInt(R.styleable.PanelView_Layout_position, CENTER);
			try {
				size = a.getDimensionPixelSize(R.styleable.PanelView_Layout_size, UNDEFINED_SIZE);
			} catch (RuntimeException e) {
				size = a.getInteger(R.styleable.PanelView_Layout_size, UNDEFINED_SIZE);
			}
			// Returns the TypedArray to the system, so it must not be read after this.
			a.recycle();
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
		
		/**
		 * A positive size is taken as dp and scaled by the cached density, or by the system's
		 * density for params built in code. For example, 200 at density 2.0 gives 400 px. A zero or
		 * negative value such as MATCH_PARENT is stored unchanged.
		 */
		public void setSize(int size){
			if(size > 0){
				this.size = (int) (size * (dpiScale == -1 ? Resources.getSystem().getDisplayMetrics().density : dpiScale));
			} else {
				this.size = size;
			}
		}
		
		/**
		 * Reads the display density once and keeps it; a null context or an already cached value
		 * leaves the field unchanged.
		 */
		private float dpiScale(Context context){
			if(context != null && dpiScale == -1){
				dpiScale = context.getResources().getDisplayMetrics().density; 
			}
			return dpiScale;
		}
		
		/**
		 * Returns the raw size, which may be negative (MATCH_PARENT or UNDEFINED_SIZE); onMeasure
		 * and onLayout clamp it.
		 */
		public int getWidth(){
			return size;
		}

	}

	public interface OnPanelChangedListener {
		public void onPanelChanged(View view, int state);
	}

	public interface OnPanelChangingListener {
		public void onPanelChanging(View view, int target);
	}

	/**
	 * Current slide position, kept in -1..1 by clipBounds: 0 is centered, 1 fully shows the left
	 * panel, -1 the right.
	 */
	private float xOffset = 0;
	/**
	 * Where the animation in onDraw heads. Scrolling sets it equal to xOffset, so no animation
	 * runs during a drag.
	 */
	private float xTargetOffset = 0;
	/**
	 * Horizontal shift of the center panel computed in onLayout; dispatchDraw reuses it for the
	 * dimming edge. It is negative when the right panel is shown.
	 */
	private int shadowOffset = 0;
	/**
	 * Start time of the current move; onDraw scales its step by the time elapsed since this.
	 */
	private long lastDraw = 0;
	private long lastDown = 0;
	private float initialX = 0;
	Paint fadePaint;

	/**
	 * Children in layout order, rebuilt only when the child count changes.
	 */
	private ArrayList<View> viewTree = new ArrayList<View>();

	private OnPanelChangedListener onPanelChangedListener;
	private OnPanelChangingListener onPanelChangingListener;

	/**
	 * Five-pixel shadow strips drawn at the center panel's edge: index 0 for the left side, 1 for
	 * the right.
	 */
	GradientDrawable[] fadeGrid = {
			new GradientDrawable(
					GradientDrawable.Orientation.LEFT_RIGHT,
					new int[] { Color.TRANSPARENT,
					0x99000000 }),
			new GradientDrawable(
					GradientDrawable.Orientation.RIGHT_LEFT,
					new int[] { Color.TRANSPARENT,
					0x99000000 }) };

	public PanelView(Context context) {
		super(context);
		if (!this.isInEditMode()) {
			this.setWillNotDraw(false);
		}
	}

	public PanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			this.setWillNotDraw(false);
		}
	}

	public PanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!this.isInEditMode()) {
			this.setWillNotDraw(false);
		}
	}

	public boolean isCentered() {
		return xOffset == 0;
	}

	/**
	 * Truncates the target, so a fractional target left by scrolling, such as 0.6, counts as
	 * position 0.
	 */
	public boolean isAt(int position) {
		return position == (int) xTargetOffset;
	}

	/**
	 * Records the start time so onDraw animates from now, then asks for redraw and relayout. The
	 * listener hears the target, not the final state.
	 */
	public void setToPanel(int position) {
		xTargetOffset = position;
		lastDraw = Calendar.getInstance().getTimeInMillis();
		postInvalidate();
		requestLayout();
		if (onPanelChangingListener != null) {
			onPanelChangingListener.onPanelChanging(this, position);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		// The sort runs only when children are added or removed; changing a child's position param
		// alone is not picked up.
		if (viewTree.size() != this.getChildCount()) {
			viewTree.clear();
			for (int i = 0; i < this.getChildCount(); i++) {
				viewTree.add(this.getChildAt(i));
			}
			// Sorts by position descending (RIGHT, then LEFT, then CENTER). Side panels are
			// therefore laid out before the center, so layoutedMenu already holds the shown
			// panel's width when the center is placed.
			Collections.sort(viewTree, new Comparator<View>() {

				@Override
				public int compare(View entry1, View entry2) {
					LayoutParams leftLayout = (LayoutParams) entry1
							.getLayoutParams();
					LayoutParams rightLayout = (LayoutParams) entry2
							.getLayoutParams();

					return (rightLayout.position - leftLayout.position);
				}
			});
			// Raises the center child to the top of the drawing order so it covers the side
			// panels.
			for (View childView : viewTree) {
				if (((LayoutParams) childView.getLayoutParams()).position == LayoutParams.CENTER) {
					childView.bringToFront();
				}
			}
		}

		// Width of the last visible side panel laid out. It stays 0 when neither panel is visible,
		// which leaves the center unshifted.
		int layoutedMenu = 0;

		for (View childView : viewTree) {
			if (childView == null) {
				continue;
			}
			LayoutParams childLayoutParams = (LayoutParams) childView
					.getLayoutParams();

			switch (childLayoutParams.position) {
			case LayoutParams.CENTER:
				// The shift reduces to xOffset times the side panel width. For a 600 px panel,
				// xOffset 0.5 moves the center right by 300 px, and -0.5 moves it left by 300.
				float menuOffset = (float) layoutedMenu / (float) (right - left);
				shadowOffset = (int) ((right - left) * (xOffset * menuOffset));
				childView.layout(shadowOffset, 0, shadowOffset + (right - left), bottom - top);
				break;
			case LayoutParams.LEFT:
				// The sign of xOffset decides which single side panel is visible. The other is
				// made GONE and unclickable so it takes no touches.
				if (xOffset <= 0) {
					childView.setVisibility(View.GONE);
					childView.setClickable(false);
					continue;
				}
				childView.setVisibility(View.VISIBLE);
				childView.setClickable(true);
				// Negative sizes, and widths beyond the parent minus edgePadding, become that
				// bound: a 1080 px parent with 30 px padding gives 1050.
				int width = childLayoutParams.getWidth();
				if (width > (right - left) - childLayoutParams.edgePadding
						|| width < 0) {
					width = (right - left) - childLayoutParams.edgePadding;
				}
				layoutedMenu = width;
				// Moves the panel at 80% of the center's speed for a parallax effect. Its right
				// edge goes from 20% of its width near 0 to its full width at 1; a 600 px panel at
				// 0.5 spans -240 to 360.
				int left_xOffset = (int) ((width) * (xOffset * 0.8f + 0.2f));
				childView.layout(-width + left_xOffset,
						0, left_xOffset, bottom - top);
				break;
			case LayoutParams.RIGHT:
				if (xOffset >= 0) {
					childView.setVisibility(View.GONE);
					childView.setClickable(false);
					continue;
				}
				childView.setVisibility(View.VISIBLE);
				childView.setClickable(true);
				width = childLayoutParams.getWidth();
				if (width > (right - left) - childLayoutParams.edgePadding
						|| width < 0) {
					width = (right - left) - childLayoutParams.edgePadding;
				}
				layoutedMenu = width;
				// Mirrors the left case: at -1 the panel sits flush with the right edge, and near
				// 0 its right edge lies 80% of its width beyond the view's right edge.
				int right_xOffset = width - (int) ((width) * (-xOffset * 0.8f + 0.2f));

				childView.layout(-width + (right - left) + right_xOffset, 0,
						(right - left) + right_xOffset, (bottom - top));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Lets the base class set this view's own size from the specs before the children are
		// measured.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < this.getChildCount(); i++) {
			final View childView = this.getChildAt(i);
			if (childView != null) {

				int childHeightSpec = MeasureSpec
						.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
								MeasureSpec.EXACTLY);
				int childWidthSpec = MeasureSpec.makeMeasureSpec(
						MeasureSpec.getSize(widthMeasureSpec),
						MeasureSpec.EXACTLY);

				LayoutParams childLayoutParams = (LayoutParams) childView
						.getLayoutParams();
				// The center child always fills the whole view. Side panels get the same width
				// clamp as in onLayout, so measure and layout agree.
				if (childLayoutParams.position == LayoutParams.CENTER) {
					childView.measure(childWidthSpec, childHeightSpec);
				} else {
					int width = childLayoutParams.getWidth();
					if (width > MeasureSpec
							.getSize(widthMeasureSpec) - childLayoutParams.edgePadding
							|| width < 0) {
						width = MeasureSpec
								.getSize(widthMeasureSpec) - childLayoutParams.edgePadding;
					}
					childWidthSpec = MeasureSpec.makeMeasureSpec(width,
							MeasureSpec.EXACTLY);
					childView.measure(childWidthSpec, childHeightSpec);

				}
			}
		}
	}

	public void setOnPanelChangedListener(
			OnPanelChangedListener onPanelChangedListener) {
		this.onPanelChangedListener = onPanelChangedListener;
	}

	public void setOnPanelChangingListener(
			OnPanelChangingListener onPanelChangingListener) {
		this.onPanelChangingListener = onPanelChangingListener;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Code-built children default to CENTER and full width, with a 10 dp edge padding
		// converted to pixels.
		return new LayoutParams(
				(int) (10 * metrics.density), 0, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(
				getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p) {
		// Only the base width and height carry over; position and edgePadding keep their default 0
		// and size stays UNDEFINED_SIZE.
		return new LayoutParams(
				p);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (isInEditMode()) {
			return;
		}
		// Each frame's step is the elapsed time since lastDraw times 0.0005. Since lastDraw is not
		// reset here, the step grows with the time since the move began: 0.05 at 100 ms, 0.1 at
		// 200 ms.
		if (xTargetOffset != xOffset) {
			float deltaOffset = ((float) (Calendar.getInstance()
					.getTimeInMillis() - lastDraw) * 0.0005f);
			if (xTargetOffset < xOffset) {
				// When heading for center, a step that would cross zero lands exactly on 0 instead
				// of passing to the other side. For a target of 1 or -1, clipBounds stops the
				// offset at the bound.
				if (willCrossBorders(xOffset, xOffset - deltaOffset)
						&& xTargetOffset == 0) {
					xOffset = 0;
				} else {
					xOffset -= deltaOffset;
				}
				clipBounds();
			} else if (xTargetOffset > xOffset) {
				if (willCrossBorders(xOffset, xOffset + deltaOffset)
						&& xTargetOffset == 0) {
					xOffset = 0;
				} else {
					xOffset += deltaOffset;
				}
				clipBounds();
			} else {
				xTargetOffset = xOffset;
				clipBounds();
				return;
			}

			// Invalidating keeps onDraw running each frame until the offset reaches the target,
			// and requestLayout moves the children to match.
			this.invalidate();
			this.requestLayout();
		}
	}

	/**
	 * Keeps xOffset within -1..1 so the layout and dimming math stay in range.
	 */
	private void clipBounds() {
		if (xOffset > 1) {
			xOffset = 1;
		}
		if (xOffset < -1) {
			xOffset = -1;
		}
	}

	/**
	 * True when the two values lie on opposite sides of zero; 0 itself counts as non-negative.
	 */
	private boolean willCrossBorders(float current, float next) {
		return (current < 0) != (next < 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (isInEditMode()) {
			return;
		}
		
		// Created lazily on first draw; its alpha is replaced on each frame below.
		if (fadePaint == null) {
			fadePaint = new Paint();
			fadePaint.setColor(0x44000000);
		}

		// Fires on every draw while the offset is exactly -1, 0 or 1, so listeners may receive the
		// same state repeatedly.
		if (xOffset == (int) xOffset && onPanelChangedListener != null) {
			onPanelChangedListener.onPanelChanged(this, (int) xOffset);
		}
		super.dispatchDraw(canvas);

		// This draws the fading black rectangle if the panels are not fully
		// switched
		if (xOffset == 0) {
			return;
		}

		int alphaID;
		if (xOffset > 0) {
			// The less the panel is opened, the darker the dimming: xOffset 0.5 gives alpha 127,
			// and 1 gives 0 (no dimming). The clamps hold alpha within 0..255.
			alphaID = (int) ((1 - xOffset) * 255);
			if (alphaID < 0)
				alphaID = 0;
			if (alphaID > 255)
				alphaID = 255;
			fadePaint.setAlpha(alphaID);
			// Covers the uncovered part of the left panel, from x=0 to the center's left edge.
			canvas.drawRect(0, 0, shadowOffset,
					getHeight(), fadePaint);
			fadeGrid[0].setBounds(shadowOffset - 5, 0, shadowOffset,
					getHeight());
			fadeGrid[0].draw(canvas);
		} else if (xOffset < 0) {
			alphaID = (int) ((xOffset + 1) * 255);
			if (alphaID < 0)
				alphaID = 0;
			if (alphaID > 255)
				alphaID = 255;
			fadePaint.setAlpha(alphaID);
			// shadowOffset is negative here, so the rectangle spans from the center's right edge
			// to the view's right edge.
			canvas.drawRect(this.getWidth()+shadowOffset, 0,
					getWidth(), getHeight(), fadePaint);
			fadeGrid[1].setBounds(this.getWidth()+shadowOffset, 0, this.getWidth()
					+ shadowOffset + 5, getHeight());
			fadeGrid[1].draw(canvas);
		}
	}

	private GestureDetector gestureDetector;

	/**
	 * Claims down events so the detector keeps tracking the gesture, and turns horizontal drags
	 * into offset changes.
	 */
	private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distx,
				float disty) {
			// Dragging has no effect while centered, so a scroll can only move a panel that is
			// already partly open.
			if (xOffset == 0) {
				return false;
			}

			// Drags are scaled to view widths: distx 108 on a 1080 px view lowers the offset by
			// 0.1. Setting the target equal to the offset stops onDraw from animating against the
			// finger.
			xOffset -= (distx / (float) getWidth());
			xTargetOffset = xOffset;
			clipBounds();
			lastDraw = Calendar.getInstance().getTimeInMillis();
			requestLayout();
			postInvalidate();

			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Multi-touch events are not handled.
		if (e.getPointerCount() > 1) {
			return false;
		}

		if (e.getActionMasked() == MotionEvent.ACTION_UP) {
			// Any gesture shorter than one second ends by animating back to center; only longer
			// presses snap according to position.
			if (e.getEventTime() - e.getDownTime() < 1000) {
				this.setToPanel(LayoutParams.CENTER);
				return true;
			}
			// Past 75% open, the panel snaps fully open; otherwise it returns to center, and only
			// that case notifies the changing listener here.
			if (xOffset < -0.75) {
				xTargetOffset = -1;
			} else if (xOffset > 0.75) {
				xTargetOffset = 1;
			} else {
				xTargetOffset = 0;
				if (onPanelChangingListener != null) {
					onPanelChangingListener.onPanelChanging(this,
							(int) xTargetOffset);
				}
			}
			lastDraw = Calendar.getInstance().getTimeInMillis();
			this.requestLayout();
			this.postInvalidate();
			return true;
		}
		// Created on first touch. Every event other than up goes through it, so onScroll sees the
		// drag.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(this.getContext(),
					new GestureListener());
		}

		gestureDetector.onTouchEvent(e);

		return true;
	}

}
