/*
 * Base fragment with a menu-active flag that starts true, and empty title, subtitle and keyboard
 * open and close hooks that subclasses may override.
 */
package com.mivefen.juliet.fragment;

import org.holoeverywhere.app.Fragment;

public abstract class JulietFragment extends Fragment {

	protected boolean menuActive = true;

	public void setMenuActive(boolean active) {
		this.menuActive = active;
	}

	public boolean isMenuActive() {
		return menuActive;
	}

	public String getTitle() {
		return null;
	}

	public String getSubtitle() {
		return null;
	}

	public void onKeyboardOpen() {

	}

	public void onKeyboardClose() {

	}
}
