package com.mellera.z4mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import java.util.ArrayList;

/**
 * ImageButton whose checked state changes on touch down and is shown through image drawable
 * states.
 */
public class ImageToggleButton extends ImageButton {
	private boolean isChecked = false;
	private boolean isPressed = false;

	public onClickListener clickHandler;

	public ImageToggleButton(Context context) {
		super(context);
		init();
	}

	public ImageToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * This overloads View.setOnClickListener rather than overriding it, because the parameter type
	 * differs. View's own click listener is untouched.
	 */
	public void setOnClickListener(onClickListener listener) {
		clickHandler = listener;
	}

	/**
	 * Resource 0 clears the background so only the image is drawn.
	 */
	public void init() {
		// Remove the default button background
		setBackgroundResource(0);
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageButton#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		// Every branch passes the event to super, so ImageButton's own press and click handling
		// still runs.
		switch ( event.getActionMasked() ) {
			case MotionEvent.ACTION_DOWN:
				// The toggle happens on press, not release. onToggle receives isChecked before any
				// change, and a true return turns that state over once. A false return leaves the
				// state and skips the pressed look.
				boolean toggle = true;
				boolean wasChecked = isChecked;

				if ( clickHandler != null ) {
					if ( !clickHandler.onToggle(isChecked) )
						toggle = false;
				}

				if ( toggle ) {
					isChecked = !wasChecked;

					if ( isChecked )
						unsetAllSiblings(this);

					isPressed = true;
					updateState();

					result = super.onTouchEvent(event);
				} else
					result = super.onTouchEvent(event);

				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Cancel clears the pressed look the same way release does.
				isPressed = false;
				updateState();

				result =  super.onTouchEvent(event);
				break;

			default:
				result = super.onTouchEvent(event);
				break;
		}

		return result;
	}

	private void unsetAllSiblings(ImageToggleButton button) {
	}

	/**
	 * Update the ImageButton's state, to conform to it's "checked", "pressed"
	 * and "enabled" properties.
	 */
	private void updateState() {
		ArrayList<Integer> States = new ArrayList<Integer>();
		if ( isEnabled() )
			States.add(android.R.attr.state_enabled);
		if ( isChecked )
			States.add(android.R.attr.state_checked);
		if ( isPressed )
			States.add(android.R.attr.state_pressed);

		int[] stateArray = new int[ States.size() ];
		for ( int i = 0; i < States.size(); i++ )
			stateArray[i] = States.get(i);

		// With merge false the image shows exactly these states rather than the View's own
		// drawable state.
		setImageState(stateArray, false);
	}

	/**
	 * Return whether the button is toggled on or off.
	 * @return true if toggled on, otherwise false
	 */
	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * Set the button checked state.
	 * @param checked_state
	 */
	public void setChecked(boolean checked_state) {
		// This changes the state without calling onToggle.
		isChecked = checked_state;

		if ( isChecked )
			unsetAllSiblings(this);

		updateState();
	}

	public interface onClickListener {
		/**
		 * Fired when the button is pressed.
		 * @param isToggledOn - the current checked state
		 * @return false to leave the checked state unchanged
		 */
		public boolean onToggle(boolean isToggledOn);
	}
}
