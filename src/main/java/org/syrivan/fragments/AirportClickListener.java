package org.syrivan.fragments;

/**
 * An interface to define an action when a 
 * click event occurs on an Airport entry in the airport list
 */
public interface AirportClickListener {

	/**
	 * Callback when an airport entry is clicked
	 * 
	 * @param holder the airport holder
	 * @return true : action consumed, false : action still unconsumed
	 */
	public boolean onAirportClick(AirportListFragment.AirportAdapter.AirportViewHolder holder);
}
