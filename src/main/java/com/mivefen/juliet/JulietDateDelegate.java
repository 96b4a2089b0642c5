package com.mivefen.juliet;

/**
 * Callback through which a date picker reports Done or Cancel.
 */
public interface JulietDateDelegate {

	public void dateDidSelectDone();
	public void dateDidSelectCancel();

}
