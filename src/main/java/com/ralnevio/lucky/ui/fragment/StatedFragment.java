package com.ralnevio.lucky.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment whose subclasses keep their state through onSaveState and get it back in
 * onRestoreState once the view exists again: after the view was torn down, or after the activity
 * was recreated. A first launch gets no onRestoreState call.
 */
public class StatedFragment extends Fragment {
	private static final String KEY_STATE = "stated_fragment_state";

	private Bundle mSavedState;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A bundle kept by onDestroyView, when only the view was torn down, wins over the saved
		// instance state.
		if (mSavedState == null && savedInstanceState != null) {
			mSavedState = savedInstanceState.getBundle(KEY_STATE);
		}
		if (mSavedState != null) {
			Bundle state = mSavedState;
			// The bundle is cleared before the callback, so each saved state is restored only
			// once.
			mSavedState = null;
			onRestoreState(state);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without a view, mSavedState already holds what onDestroyView saved; saving again would
		// call onSaveState with no views.
		if (getView() != null) {
			saveState();
		}
		// This may store null when nothing was ever saved.
		outState.putBundle(KEY_STATE, mSavedState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		saveState();
	}

	/**
	 * Each save starts from a new, empty bundle.
	 */
	private void saveState() {
		mSavedState = new Bundle();
		onSaveState(mSavedState);
	}

	protected void onSaveState(Bundle outState) {
	}

	protected void onRestoreState(Bundle savedInstanceState) {
	}
}
