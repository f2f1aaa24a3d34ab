package com.mellera.z4mobile.activity.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Base of MainActivity's fragments. A fragment goes on the back stack under its tag, which is also
 * the name of its back stack entry: MainActivity finds the fragment by that name when the stack
 * shrinks and calls its onFragmentResume.
 */
public abstract class BaseFragment extends Fragment {

	/** The fragment shows again: its view was made, or it is back on top of the stack. */
	public abstract void onFragmentResume();

	/** The fragment's view goes away. */
	public abstract void onFragmentPause();

	/** The fragment was attached to its activity. */
	public abstract void onFragmentAttached();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		onFragmentAttached();
	}

	@Override
	public void onDestroyView() {
		onFragmentPause();
		super.onDestroyView();
	}

	/**
	 * Shows this fragment in containerId in place of what it shows, on the back stack under tag.
	 */
	public void loadNew(FragmentManager fm, int containerId, String tag) {
		fm.beginTransaction().replace(containerId, this, tag).addToBackStack(tag).commit();
	}

	/**
	 * Shows f in place of this fragment, on the back stack under tag.
	 */
	public void advanceToFragment(BaseFragment f, String tag) {
		getFragmentManager().beginTransaction().replace(getId(), f, tag).addToBackStack(tag).commit();
	}

	/**
	 * A click of a view whose android:onClick in this fragment's layout is "onClick"; CoreActivity
	 * passes it on.
	 */
	public void onClick(View v) {
	}
}
