package com.mivefen.juliet;

/**
 * Callback reporting that a new date or an existing date index was chosen.
 */
public interface JulietDatesListDelegate {

	public void datesListDidSelectNewDate();
	public void datesListDidSelectDateIndex(int dateIndex);

}
