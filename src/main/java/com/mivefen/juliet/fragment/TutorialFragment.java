/*
 * Declares the tutorial screen contract: a delegate setter plus restart and hide operations for
 * concrete fragments.
 */
package com.mivefen.juliet.fragment;

import android.annotation.SuppressLint;

@SuppressLint("ValidFragment")
public abstract class TutorialFragment extends BaseFragment {
	public static interface TutorialFragmentDelegate {
	}

	public abstract void setDelegate(
			TutorialFragmentDelegate tutorialFragmentDelegate);

	public abstract void tutorialRestart();

	public abstract void tutorialHide();
}
