/*
 * Turns degree-minute-second coordinates found in plain text into HTML links that open a map at
 * the decoded position. The constructor does all the work at once: it splits the text into lines,
 * runs the whole-seconds pass and then the decimal-seconds pass on each line, and keeps the
 * rewritten lines for toString to join again. Both passes convert the matched fields to signed
 * decimal degrees and hand them to buildLink.
 */
package org.syrivan.notam;

import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

///////////////////////////////////////////////////////////////////////
// Coordinate linking...
///////////////////////////////////////////////////////////////////////

public class CoordinateLinker {
	private static final String TAG = "CoordinateLinker";

	private String text;
	private String[] lines;
	
	public CoordinateLinker(String text)
	{
		this.text = text;
		// String.split drops trailing empty strings, so blank lines at the end of the text are
		// lost.
		lines = this.text.split("\n");
		for (int i = 0; i < lines.length; i++)
		{
			lines[i] = linkDmsCoords(lines[i]);
			// The decimal pass sees the output of the first pass; its pattern needs six digits and
			// then a dot, so text already wrapped by the first pass is not matched again.
			lines[i] = linkDmsDecimalCoords(lines[i]);
		}
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (String l: lines)
			sb.append(l + "\n");
		return sb.toString();
	}

	public boolean isSouthOrWest(String cardinal)
	{
		String str = cardinal.toUpperCase(Locale.US);
		// Case is ignored, and "-" counts as negative as well as the letters.
		return (str.equals("W") || str.equals("O") || str.equals("S") || str.equals("-"));
	}

	public String buildLink(String text, String lat, String longt)
	{
		String coord = lat + "," + longt;
		// "%40" is the percent-encoded "@", so q reads NOTAM@lat,lon once decoded, while ll
		// centers the map on the same pair at zoom 14.
		String tag = "NOTAM%40" + coord;
		return "<a href=\"http://maps.google.com/maps?z=14&ll=" + coord + "&q=" + tag + "\">" + text + "</a>";
	}

	public String linkDmsCoords(String s)
	{
		String result = s;
		// Six latitude digits (degrees, minutes, seconds) and N or S, a space or slash, then seven
		// longitude digits (three of degrees) and E, W or O.
		final Pattern p = Pattern.compile("([0-9]{2})([0-9]{2})([0-9]{2})([N|S])[ |/]([0-9]{3})([0-9]{2})([0-9]{2})([E|W|O])");
		Matcher m = p.matcher(s);
		// Only the first match on a line is linked.
		if (m.find())
		{
			try
			{
				// Minutes are scaled by 1/60 and seconds by 1/3600: "484512N 0023015E" gives 48 +
				// 45/60 + 12/3600 = 48.7533… and 2 + 30/60 + 15/3600 = 2.5042….
				Double latitude = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) * 0.016666666666666666 + Integer.parseInt(m.group(3)) * 0.0002777777777777778;
				Double longitude = Integer.parseInt(m.group(5)) + Integer.parseInt(m.group(6)) * 0.016666666666666666 + Integer.parseInt(m.group(7)) * 0.0002777777777777778;
				if (isSouthOrWest(m.group(4)))
					latitude = -latitude;
				if (isSouthOrWest(m.group(8)))
					longitude = -longitude;						
				String matchText = m.group(0);
				String link = buildLink(m.group(0), latitude.toString(), longitude.toString());
				int idx = m.start(0);
				int len = matchText.length();
				// The match is cut out by its start and length and the anchor is spliced into its
				// place.
				result = s.substring(0, idx) + link + s.substring(idx + len);
				System.out.println("linkDmsCoords() =>  Found : " + matchText + " = " + latitude + ", " + longitude + " (" + link + ")");
			}
			catch (Exception e)
			{
				// On failure result still holds s, so the line comes back unchanged.
				Log.e(TAG, "linkDmsCoords()", e);
			}
		}
		return result;
	}
	
	public String linkDmsDecimalCoords(String s)
	{
		String result = s;
		// Same layout as the whole-seconds pattern, but the seconds carry exactly two decimals and
		// only a space may separate latitude from longitude.
		final Pattern p = Pattern.compile("([0-9]{2})([0-9]{2})([0-9]{2}\\.[0-9]{2})([N|S]) ([0-9]{3})([0-9]{2})([0-9]{2}\\.[0-9]{2})([E|W|O])");
		Matcher m = p.matcher(s);
		if (m.find())
		{
	    	Locale currentLocale = Locale.getDefault();
		    // The default locale is switched to US for the parsing; both the switch and the
		    // restore happen only when a match was found.
		    Locale.setDefault(Locale.US);
			try
			{
				Double latitude = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) * 0.016666666666666666 + Double.parseDouble(m.group(3)) * 0.0002777777777777778;
				Double longitude = Integer.parseInt(m.group(5)) + Integer.parseInt(m.group(6)) * 0.016666666666666666 + Double.parseDouble(m.group(7)) * 0.0002777777777777778;
				if (isSouthOrWest(m.group(4)))
					latitude = -latitude;
				if (isSouthOrWest(m.group(8)))
					longitude = -longitude;						
				String matchText = m.group(0);
				String link = buildLink(m.group(0), latitude.toString(), longitude.toString());
				int idx = m.start(0);
				int len = matchText.length();
				result = s.substring(0, idx) + link + s.substring(idx + len);
				System.out.println("linkDmsDecimalCoords() =>  Found : " + matchText + " = " + latitude + ", " + longitude + " (" + link + ")");
			}
			catch (Exception e)
			{
				Log.e(TAG, "linkDmsDecimalCoords()", e);
			}
		    // This restore also runs after the catch, because the catch does not rethrow.
		    Locale.setDefault(currentLocale);
		}
		return result;
	}

}
