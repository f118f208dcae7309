/*
 * A Location with the provider name "powerlocation" whose toString shows latitude and longitude to
 * two decimals.
 */
package org.syrivan.tools;

import android.location.Location;

/**
 * A subclass of android Location
 *
 */
public class PowerLocation extends Location {
	
	public PowerLocation()
	{
		super("powerlocation");
	}
	
	@Override
	public String toString()
	{
		return String.format("Lat. %.2f Lng. %.2f", getLatitude(), getLongitude());
	}
}
