package com.mellera.z4mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that draws a round clear button in its right padding while focused, or always with
 * setAlwaysShow(), and clears the text when that strip is touched.
 */
public class ClearableEditText extends EditText {
	/**
	 * Callback for clear button interface.
	 */
	public interface OnClearedCallback {
		public void onClearClicked();
	}

	private Paint deletePaint;
	private Paint xPaint;
	private int sphereOffset = 0;
	private float density = 1f;
	private OnClearedCallback clearedCallback = null;
	private boolean alwaysShow = false;

	public ClearableEditText(Context context) {
		super(context);
		init(context);
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setAlwaysShow(boolean value) {
		alwaysShow = value;
	}

	private void init(Context context) {
		density = context.getResources().getDisplayMetrics().density;

		// Setup the offset for displaying the deletion sphere, scaled by screen density
		sphereOffset = (int)(20f * density);
		// Example: density 2 gives sphereOffset 40 px and 48 px of extra right padding. This keeps
		// text out from under the button and matches the touch strip in onTouchEvent.
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + (int)(sphereOffset * 1.2f), getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		// Only ACTION_DOWN inside the right strip clears the text, and only while the button shows
		// there (focused, or always shown). That event is consumed and not passed to the EditText.
		if ( ( isFocused() || alwaysShow ) && event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > getWidth() - (int)(sphereOffset * 1.2f) ) {
			setText("");

			if ( clearedCallback != null )
				clearedCallback.onClearClicked();

			result = true;
		} else
			result = super.onTouchEvent(event);

		return result;
	}

	/**
	 * Add a callback to handle clear event clicks for this EditText.
	 * @param callback
	 */
	public void setOnClearedCallback(OnClearedCallback callback) {
		clearedCallback = callback;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if ( isFocused() || alwaysShow ) {
			canvas.save();
			
			// The paints are created on the first draw and reused after that.
			if ( deletePaint == null) {
				deletePaint = new Paint();
	    		deletePaint.setColor(0x88000000);
	    		deletePaint.setStyle(Paint.Style.FILL);
	    		deletePaint.setAntiAlias(true);
			}
			
			if ( xPaint == null ) {
	    		xPaint = new Paint();
				xPaint.setColor(0xFFFFFFFF);
				xPaint.setStyle(Paint.Style.STROKE);
				xPaint.setStrokeCap(Paint.Cap.SQUARE);
				xPaint.setStrokeWidth(3f * density);
			}
			
			canvas.restore();

			// The button is drawn only when there is text to clear.
			if ( length() > 0 ) {
				// Draw a delete sphere here
				int sphereX = getWidth() - sphereOffset + getScrollX();
				int sphereY = getHeight() / 2;
				// The arms of the X reach 20% of sphereOffset from the centre, for example 8 px
				// when sphereOffset is 40.
				int sphereSz = (int)(sphereOffset * 0.2f);
				canvas.drawCircle(sphereX, sphereY, sphereOffset / 2, deletePaint);

				canvas.drawLine(sphereX - sphereSz, sphereY - sphereSz, sphereX + sphereSz, sphereY + sphereSz, xPaint);
				canvas.drawLine(sphereX - sphereSz, sphereY + sphereSz, sphereX + sphereSz, sphereY - sphereSz, xPaint);
			}
		}
	}
}
