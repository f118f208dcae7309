/*
 * Builds a vertical panel that shows one METAR or TAF report: a title, the raw report text, an
 * optional flight-category label and a two-column table of decoded values. A constructor runs
 * init, which inflates the layout and finds the child views, and the XML constructors then read
 * the title from the android:text attribute. displayMetar and displayTaf set the raw text
 * according to the app settings, then turn report fields into key/value rows through the addRow
 * overloads. The text for those rows comes from describeWind, describeClouds, decodeWeather and
 * decodeFlightCategory, which build it from string resources. Rows are only appended here, never
 * removed, so each display call adds to whatever the table already holds.
 */
package org.syrivan.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.syrivan.AviationTools;
import org.syrivan.aviatool.donate.R;
import org.syrivan.tools.AppSettings;
import org.syrivan.tools.DateFormatter;
import org.syrivan.tools.UnitFormatter;
import org.syrivan.weather.Forecast;
import org.syrivan.weather.Metar;
import org.syrivan.weather.SkyCondition;
import org.syrivan.weather.Taf;
import org.syrivan.weather.WeatherFormatter;
import org.syrivan.weather.WeatherRecord;
import org.syrivan.weather.WindInfo;

/**
 * Extends LinearLayout so it can be placed in XML layouts; the inflated view_weather_table layout
 * becomes its only child.
 */
public class WeatherTableView extends LinearLayout {
	private TextView titleView;
	private TextView rawView;
	private TableLayout table;
	private TextView categoryView;

	/**
	 * Text color a plain TextView gets from the current theme, captured once in init and used by
	 * the two-argument addRow.
	 */
	private int defaultTextColor;
	
	public WeatherTableView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Layout-inflation constructor; setAttributes must run after init because setTitle writes into
	 * titleView, which init looks up.
	 */
	public WeatherTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		setAttributes(attrs);
	}
	
	@SuppressLint("NewApi")
	public WeatherTableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		// Same order as the two-argument form: the title can only be set once init has found
		// titleView.
		setAttributes(attrs);
	}
	
	/**
	 * getAttributeResourceValue returns the -1 default when android:text is absent or is a literal
	 * rather than a resource reference; the literal value, possibly null, then becomes the title,
	 * otherwise the referenced string resource is resolved.
	 */
	private void setAttributes(AttributeSet attrs) {
		int titleId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", -1);
		if (titleId == -1) {
            setTitle(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
        } else {
            setTitle(getStringRes(titleId));
        }
	}
	
	protected void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Inflated with no parent and then added, so the layout's root becomes this view's child;
		// the findViewById calls below search that child and would return null if run before
		// addView.
		View view = inflate(context, R.layout.view_weather_table, null);
		addView(view);
		
		// Must be read before any row is added, since the two-argument addRow depends on it.
		defaultTextColor = getDefaultColor();
		
	    titleView = (TextView) findViewById(R.id.metar_title);
	    rawView = (TextView) findViewById(R.id.metar_raw);
		table = (TableLayout) findViewById(R.id.metar_table);
		categoryView = (TextView) findViewById(R.id.metar_category);
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	/**
	 * Resolves through the view's context, so texts follow the resources selected for the current
	 * locale.
	 */
	protected String getStringRes(int id) {
		return getContext().getString(id);
	}

    /**
     * Returns "" for a null condition. SKC, CLR and CAVOK return only their own text. FEW, BKN,
     * SCT and OVC are replaced by resource text, and any other cover code is kept as is. A height
     * part is then appended, plus a suffix for CB or TCU. Example: BKN at 2500 ft with TCU gives
     * the BKN text, clouds_Height filled with the formatted 2500, then the TCU text, joined by
     * spaces.
     */
    public String describeClouds(SkyCondition sky) {
        String skyCover = "";
        if (sky != null) {
            skyCover = sky.getSkyCover();
            UnitFormatter f = new UnitFormatter(getContext());

            // clear sky covers are returned without height or cloud type
            if (skyCover.equals("SKC")) {
                return getStringRes(R.string.clouds_SKC);
            }
            if (skyCover.equals("CLR")) {
                return getStringRes(R.string.clouds_CLR);
            }
            if (skyCover.equals("CAVOK")) {
                return getStringRes(R.string.clouds_CAVOK);
            }
            if (skyCover.equals("FEW")) {
                skyCover = getStringRes(R.string.clouds_FEW);
            } else if (skyCover.equals("BKN")) {
                skyCover = getStringRes(R.string.clouds_BKN);
            } else if (skyCover.equals("SCT")) {
                skyCover = getStringRes(R.string.clouds_SCT);
            } else if (skyCover.equals("OVC")) {
                skyCover = getStringRes(R.string.clouds_OVC);
            }

            int alt = sky.getCloudBaseFeet();
            // A base equal to SkyCondition.missingValue gets the unknown-height text instead of a
            // formatted altitude.
            if (alt != SkyCondition.missingValue) {
                String height = f.formatAltitude(4, alt);
                skyCover += " " + String.format(getStringRes(R.string.clouds_Height), height);
            } else {
                skyCover += " " + getStringRes(R.string.clouds_HeightUnknown);
            }

            String cloudType = sky.getCloudType();
            if (cloudType.equals("CB")) {
                skyCover += " " + getStringRes(R.string.clouds_CB);
            } else if (cloudType.equals("TCU")) {
                skyCover += " " + getStringRes(R.string.clouds_TCU);
            }

        }

        return skyCover;
    }

    /**
     * Returns "" when speed is -9999. A direction above 0 picks the directional formats, with
     * gusts included unless the gust is -9999. A direction of 0 or below with speed above 0 picks
     * the variable formats; otherwise the calm text is used. Example: direction 270, speed 15,
     * gust 25 fills weather_wind_gusts with 270 and the formatted 15 and 25.
     */
    public String describeWind(WindInfo w) {
        String str = "";

        int windDirection = w.getWindDirection();
        int windSpeed = w.getWindSpeed();
        int gusts  = w.getWindGust();

        UnitFormatter f = new UnitFormatter(getContext());

        if (windSpeed != -9999) {
            if (windDirection > 0) {
                if (gusts != -9999) {
                    str = String.format(getStringRes(R.string.weather_wind_gusts), windDirection,
                            f.formatSpeed(22, windSpeed), f.formatSpeed(22, gusts));
                } else {
                    str = String.format(getStringRes(R.string.weather_wind), windDirection, f.formatSpeed(22, windSpeed));
                }
            } else if (windSpeed > 0) {
                if (gusts != -9999) {
                    str = String.format(getStringRes(R.string.weather_wind_variable_gusts), f.formatSpeed(22, windSpeed), f.formatSpeed(22, gusts));
                } else {
                    str = String.format(getStringRes(R.string.weather_wind_variable), f.formatSpeed(22, windSpeed));
                }
            } else {
                str = getStringRes(R.string.weather_wind_calm);
            }
        }

        return str;
    }

    /**
     * Matches the four category codes regardless of case; null, empty or any other code gives "".
     */
    public String decodeFlightCategory(String cat) {
        if ((cat == null) || (cat.length() == 0)) {
            return "";
        }

        if (cat.equalsIgnoreCase("VFR")) {
            return getStringRes(R.string.decode_vfr);
        } else if (cat.equalsIgnoreCase("MVFR")) {
            return getStringRes(R.string.decode_mvfr);
        } else if (cat.equalsIgnoreCase("IFR")) {
            return getStringRes(R.string.decode_ifr);
        } else if (cat.equalsIgnoreCase("LIFR")) {
            return getStringRes(R.string.decode_lifr);
        }

        return "";
    }

    /**
     * Splits on single spaces, decodes each group on its own, then joins the group texts with ",
     * ". A leading - or + is replaced by the light or heavy text before decoding. Example: "-SHRA
     * BR" gives the light text with the SH and RA decodes as the first item, then the BR decode as
     * the second.
     */
    public String decodeWeather(String wxstring) {

        String str;
        String code;
        String wxrep;
        ArrayList<String> wxrecArray = new ArrayList<String>();

        if (WeatherRecord.isBlank(wxstring)) {
            return "";
        }

        String[] wxpartArray = wxstring.split(" ");
        if ((wxpartArray != null) && (wxpartArray.length > 0)) {
            for (String wxpart : wxpartArray) {
                wxrep = "";

                if (wxpart.length() > 0) {
                    int wxchar = wxpart.charAt(0);
                    if (wxchar == '-') {
                        wxrep = getStringRes(R.string.decode_light) + " ";
                        wxpart = wxpart.substring(1);
                    } else if (wxchar == '+') {
                        wxrep = getStringRes(R.string.decode_heavy) + " ";
                        wxpart = wxpart.substring(1);
                    }
                }

                // even-length groups are decoded as a sequence of two-letter codes
                if (wxpart.length() >= 2 && (wxpart.length() % 2) == 0) {
                    do {
                        code = wxpart.substring(0, 2);
                        wxpart = wxpart.substring(2);
                        wxrep += decodeWeatherCode(code) + " ";
                    } while (wxpart.length() >= 2);
                } else {
                    // A group of odd length, such as NSW, is decoded whole; an unrecognized code
                    // comes back with " *" appended.
                    wxrep += decodeWeatherCode(wxpart) + " ";
                }

                // Groups whose text is blank add no item to the list.
                if (!WeatherRecord.isBlank(wxrep)) {
                    wxrecArray.add(wxrep.trim());
                }
            }
        }

        // With no decoded group the result is "", not an empty join.
        if (wxrecArray.size() > 0) {
            str = TextUtils.join(", ", wxrecArray);
        } else {
            str = "";
        }

        return str;
    }

    /**
     * Looks up one code to its string resource regardless of case. Blank input gives "", and a
     * code with no match is returned unchanged with " *" appended, so XX becomes "XX *".
     */
    public String decodeWeatherCode(String wxdesc) {

        if (WeatherRecord.isBlank(wxdesc)) {
            return "";
        }

        if (wxdesc.equalsIgnoreCase("BC")) {
            return String.format("%s", getStringRes(R.string.decode_BC));    // patches
        } else if (wxdesc.equalsIgnoreCase("BL")) {
            return String.format("%s", getStringRes(R.string.decode_BL));    // blowing
        } else if (wxdesc.equalsIgnoreCase("BR")) {
            return String.format("%s", getStringRes(R.string.decode_BR));    // mist
        } else if (wxdesc.equalsIgnoreCase("DR")) {
            return String.format("%s", getStringRes(R.string.decode_DR));    // drifting
        } else if (wxdesc.equalsIgnoreCase("DU")) {
            return String.format("%s", getStringRes(R.string.decode_DU));    // widespread dust
        } else if (wxdesc.equalsIgnoreCase("DZ")) {
            return String.format("%s", getStringRes(R.string.decode_DZ));     // drizzle
        } else if (wxdesc.equalsIgnoreCase("FC")) {
            return String.format("%s", getStringRes(R.string.decode_FC));    // funnel cloud
        } else if (wxdesc.equalsIgnoreCase("FG")) {
            return String.format("%s", getStringRes(R.string.decode_FG));    // fog
        } else if (wxdesc.equalsIgnoreCase("FU")) {
            return String.format("%s", getStringRes(R.string.decode_FU));    // smoke
        } else if (wxdesc.equalsIgnoreCase("FZ")) {
            return String.format("%s", getStringRes(R.string.decode_FZ));    // freezing
        } else if (wxdesc.equalsIgnoreCase("GR")) {
            return String.format("%s", getStringRes(R.string.decode_GR));    // hail
        } else if (wxdesc.equalsIgnoreCase("GS")) {
            return String.format("%s", getStringRes(R.string.decode_GS));    // small hail or snow pellets
        } else if (wxdesc.equalsIgnoreCase("HZ")) {
            return String.format("%s", getStringRes(R.string.decode_HZ));    // haze
        } else if (wxdesc.equalsIgnoreCase("IC")) {
            return String.format("%s", getStringRes(R.string.decode_IC));    // ice crystals
        } else if (wxdesc.equalsIgnoreCase("MI")) {
            return String.format("%s", getStringRes(R.string.decode_MI));    // shallow
        } else if (wxdesc.equalsIgnoreCase("PE")) {
            return String.format("%s", getStringRes(R.string.decode_PE));    // ice pellets (sleet in US)
        } else if (wxdesc.equalsIgnoreCase("PO")) {
            return String.format("%s", getStringRes(R.string.decode_PO));    // dust whirls
        } else if (wxdesc.equalsIgnoreCase("PR")) {
            return String.format("%s", getStringRes(R.string.decode_PR));    // partial
        } else if (wxdesc.equalsIgnoreCase("PY")) {
            return String.format("%s", getStringRes(R.string.decode_PY));    // spray
        } else if (wxdesc.equalsIgnoreCase("RA")) {
            return String.format("%s", getStringRes(R.string.decode_RA));    // rain
        } else if (wxdesc.equalsIgnoreCase("RE")) {
            return String.format("%s", getStringRes(R.string.decode_RE));    // recent
        } else if (wxdesc.equalsIgnoreCase("SA")) {
            return String.format("%s", getStringRes(R.string.decode_SA));    // sand
        } else if (wxdesc.equalsIgnoreCase("SG")) {
            return String.format("%s", getStringRes(R.string.decode_SG));    // snow grains
        } else if (wxdesc.equalsIgnoreCase("SH")) {
            return String.format("%s", getStringRes(R.string.decode_SH));    // shower(s)
        } else if (wxdesc.equalsIgnoreCase("SN")) {
            return String.format("%s", getStringRes(R.string.decode_SN));    // snow
        } else if (wxdesc.equalsIgnoreCase("SQ")) {
            return String.format("%s", getStringRes(R.string.decode_SQ));    // squall
        } else if (wxdesc.equalsIgnoreCase("SS")) {
            return String.format("%s", getStringRes(R.string.decode_SS));    // sand storm
        } else if (wxdesc.equalsIgnoreCase("TS")) {
            return String.format("%s", getStringRes(R.string.decode_TS));    // thunderstorm
        } else if (wxdesc.equalsIgnoreCase("UP")) {
            return String.format("%s", getStringRes(R.string.decode_UP));    // unknown precip.
        } else if (wxdesc.equalsIgnoreCase("VA")) {
            return String.format("%s", getStringRes(R.string.decode_VA));    // volcanic ash
        } else if (wxdesc.equalsIgnoreCase("VC")) {
            return String.format("%s", getStringRes(R.string.decode_VC));    // in the vicinity
        } else if (wxdesc.equalsIgnoreCase("NSW")) {
            return String.format("%s", getStringRes(R.string.decode_NSW));    // no significant weather
        } else if (wxdesc.equalsIgnoreCase("VCSH")) {
            return String.format("%s", getStringRes(R.string.decode_VCSH));
        }

        return wxdesc + " *";
    }


    /**
     * The TextView is created only to read its color and is never added to the layout.
     */
    private int getDefaultColor() {
	    TextView tv = new TextView(getContext());
	    return tv.getCurrentTextColor();
	}

	/**
	 * Plain-text variant, used when colorizing is off; the Spanned variant receives the styled
	 * text built from HTML.
	 */
	public void setRaw(String value) {
		rawView.setText(value);
	}
	
	public void setRaw(Spanned value) {
		rawView.setText(value);
	}
	
	/**
	 * The label keeps this color and text until the next call; nothing here hides it.
	 */
	public void setCategory(String value, int color) {
		categoryView.setTextColor(color);
		categoryView.setText(value);
	}
	
	/**
	 * Builds one table row from a key TextView with 5 px right padding and the given display view,
	 * centered vertically, and appends it after the existing rows. The display view becomes a
	 * child of the row, so it must not already have a parent.
	 */
	public void addRow(String keyText, View display) {
		TableRow row = new TableRow(getContext());
		
		TextView v = new TextView(getContext());
		v.setPadding(0, 0, 5, 0);
		v.setText(keyText);
		row.addView(v);		
		
		row.addView(display);
		row.setGravity(Gravity.CENTER_VERTICAL);
		
		table.addView(row);
	}
	
	/**
	 * Wraps the value text in a new TextView of the given color.
	 */
	public void addRow(String keyText, String valueText, int textColor) {		
		TextView values = new TextView(getContext());
		values.setTextColor(textColor);
		values.setText(valueText);
		
		addRow(keyText, values);
	}
	
	/**
	 * Uses the theme color captured in init.
	 */
	public void addRow(String keyText, String valueText) {
		addRow(keyText, valueText, defaultTextColor);
	}
	
	@SuppressLint("StringFormatMatches")
	public void displayMetar(Metar metar) {
		double tmp_d;
		int tmp_i;
		String tmp_s;

		AppSettings settings = AviationTools.getInstance(getContext()).getAppHelper();
		// With colorizing on, WeatherFormatter builds HTML that Html.fromHtml turns into styled
		// text; otherwise the plain raw text is shown, split into lines by formatLines when
		// formatting is enabled.
		if (settings.isColorize()) {
			setRaw(Html.fromHtml(WeatherFormatter.toColoredHtml(getContext(), metar.getRawText(), settings.isFormatWeather())));
		} else {
			tmp_s = metar.getRawText();
			setRaw(settings.isFormatWeather() ? WeatherFormatter.formatLines(tmp_s) : tmp_s);
		}
		
		try {
			// A null category throws here and is logged, leaving the category label as it was.
			if (metar.getFlightCategory().length() > 0) {
				setCategory(decodeFlightCategory(metar.getFlightCategory()), metar.getFlightCategoryColor(getContext()));
			}
		} catch (Exception e) {
			Log.e("WeatherTableView", "displayMETAR() / category", e);
		}
		
		try {
			tmp_s = getStringRes(R.string.date);
			String expiredTitle = getStringRes(R.string.expired);
			Date date = metar.getObservationTime();
			Calendar now = Calendar.getInstance();
            now.setTimeZone(TimeZone.getTimeZone("UTC"));
			// age of the observation in minutes
			int interval = (int) ((now.getTimeInMillis() - date.getTime()) / 60000L);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTime(date);

			// date_message receives the localized date, the localized time and the age in minutes,
			// in that order.
			addRow(tmp_s, String.format(getStringRes(R.string.date_message), DateFormat.getDateFormat(getContext()).format(calendar.getTime()), DateFormat.getTimeFormat(getContext()).format(calendar.getTime()), interval));

			// Up to 60 minutes adds no row; 61 to 119 adds the expired message in one color; 120
			// or more adds the outdated message in another. Example: an age of 90 gives the
			// expired row, 150 the outdated one.
			if (interval > 60) {
				if (interval < 120) {
					addRow(expiredTitle, getStringRes(R.string.expired_message), 0xFFFF7F27);
				} else {
					addRow(expiredTitle, getStringRes(R.string.outdated_message), 0xFFFF0000);
				}
			}
		} catch (Exception e) {
			Log.e("WeatherTableView", "displayMETAR() / date", e);
		}

		if (!settings.isDecodeWeather()) {
			return;
		}
		
		try {
			// Index 1 is printed as hPa and index 0 as inHg; a value equal to -9999.99 is left
			// out. With both present, pressure unit 1 puts hPa first and any other unit puts inHg
			// first; with one present only that one is shown.
			tmp_d = metar.getAltimeter(1);
			double altimeterInHg = metar.getAltimeter(0);
			tmp_s = getStringRes(R.string.qnh);
			
			if ((tmp_d != -9999.99) && (altimeterInHg != -9999.99)) {
				if (settings.getPressureUnit() == 1) {
					addRow(tmp_s, String.format("%.0f hPa (%.2f inHg)", tmp_d, altimeterInHg));
				} else {
					addRow(tmp_s, String.format("%.2f inHg (%.0f hPa)", altimeterInHg, tmp_d));
				}
			} else if (tmp_d != -9999.99) {
				addRow(tmp_s, String.format("%.0f hPa", tmp_d));
			} else if (altimeterInHg != -9999.99) {
				addRow(tmp_s, String.format("%.2f inHg", altimeterInHg));
			}
		} catch (Exception e) {
			Log.e("WeatherTableView", "displayMETAR() / pressure", e);
		}
		
		try {
			// Index 0 is printed in Celsius and index 1 in Fahrenheit. Temperature unit 0 puts
			// Celsius first and any other unit puts Fahrenheit first; a -9999 on one side leaves
			// only the other. Example: 12 and 54 with unit 0 give 12°C (54°F).
			tmp_i = metar.getTemperature(0);
			int tmp_i2 = metar.getTemperature(1);
			tmp_s = getStringRes(R.string.temperature);
			
			if ((tmp_i != -9999) && (tmp_i2 != -9999)) {
				if (settings.getTemperatureUnit() == 0) {
					addRow(tmp_s, String.format("%d\u00B0C (%d\u00B0F)", tmp_i, tmp_i2));
				} else {
					addRow(tmp_s, String.format("%d\u00B0F (%d\u00B0C)", tmp_i2, tmp_i));
				}
			} else if (tmp_i != -9999) {
				addRow(tmp_s, String.format("%d\u00B0C", tmp_i));
			} else if (tmp_i2 != -9999) {
				addRow(tmp_s, String.format("%d\u00B0F", tmp_i2));
			}
		} catch (Exception e) {
			Log.e("WeatherTableView", "displayMETAR() / temp", e);
		}
		
		try {
			// Same choice of order and fallbacks as the temperature row, applied to the dew point
			// pair.
			tmp_i = metar.getDewpoint(0);
			int tmp_i2 = metar.getDewpoint(1);
			tmp_s = getStringRes(R.string.dewpoint);
			
			if ((tmp_i != -9999) && (tmp_i2 != -9999)) {
				if (settings.getTemperatureUnit() == 0) {
					addRow(tmp_s, String.format("%d\u00B0C (%d\u00B0F)", tmp_i, tmp_i2));
				} else {
					addRow(tmp_s, String.format("%d\u00B0F (%d\u00B0C)", tmp_i2, tmp_i));
				}
			} else if (tmp_i != -9999) {
				addRow(tmp_s, String.format("%d\u00B0C", tmp_i));
			} else if (tmp_i2 != -9999) {
				addRow(tmp_s, String.format("%d\u00B0F", tmp_i2));
			}

		} catch (Exception e) {
			Log.e("WeatherTableView", "displayMETAR() / dewpoint", e);
		}	
		
		try {
			// Index 1 fills the meters string and index 0 the statute-miles string. With both
			// present, visibility unit 1 shows meters first and replaces 9999 m or more with a
			// fixed text; other units show miles first and replace 10 miles or more with a fixed
			// text. Example: 8000 m and 5 miles with unit 1 give the meters text with the miles
			// text in parentheses.
			tmp_d = metar.getVisibility(1);
			double visibilityMiles = metar.getVisibility(0);
			tmp_s = getStringRes(R.string.visibility);
			
			if ((tmp_d != -9999.99) && (visibilityMiles != -9999.99)) {
				if (settings.getVisibilityUnit() == 1) {
					if (tmp_d >= 9999) {
						addRow(tmp_s, getStringRes(R.string.weather_visibility_9999));
					} else {
						String meters = String.format(Locale.US, getStringRes(R.string.visibility_meters), tmp_d);
						String miles = String.format(Locale.US, getStringRes(R.string.visibility_statute_miles), visibilityMiles);
						addRow(tmp_s, String.format(Locale.US, "%s (%s)", meters, miles));
					}
				} else {
					if (visibilityMiles >= 10) {
						addRow(tmp_s, getStringRes(R.string.weather_visibility_10sm));
					} else {
						String miles = String.format(Locale.US, getStringRes(R.string.visibility_statute_miles), visibilityMiles);
						String meters = String.format(Locale.US, getStringRes(R.string.visibility_meters), tmp_d);
						addRow(tmp_s, String.format(Locale.US, "%s (%s)", miles, meters));
					}
				} 
			} else if (tmp_d != -9999.99) {
				addRow(tmp_s, String.format(getStringRes(R.string.visibility_meters), tmp_d));
			} else if (visibilityMiles != -9999.99) {
				addRow(tmp_s, String.format(getStringRes(R.string.visibility_statute_miles), visibilityMiles));
			}
		} catch (Exception e) {
			Log.e("WeatherTableView", "displayMETAR() / visi", e);
		}
		
		try {
			// A row is added only when speed is not -9999. A positive direction gets a WindView
			// that shows the direction beside the describeWind text; otherwise the text alone is
			// shown. The Metar is passed to describeWind as its WindInfo.
			if (metar.getWindSpeed() != -9999) {
				int windIndicator = metar.getWindDirection();
				if (windIndicator > 0) {
					WindView value = new WindView(getContext(), R.layout.view_wind);
					value.setWind(windIndicator, describeWind(metar));
					addRow(getStringRes(R.string.wind), value);
				} else {
					addRow(getStringRes(R.string.wind), describeWind(metar));
				}
			}
		} catch (Exception e) {
			Log.e("WeatherTableView", "displayMETAR() / wind", e);
		}
		
		try {
			// A null weather string throws and is logged; an empty one adds no row.
			if (metar.getWxString().length() > 0) {
				addRow(getStringRes(R.string.weather), decodeWeather(metar.getWxString()));
			}
		} catch (Exception e) {
			Log.e("WeatherTableView", "displayMETAR() / weather", e);
		}
		
		try {
			// One row per sky layer in list order; layers with an empty description are skipped.
			if (metar.skyConditions.size() > 0) {
				SkyCondition sky;
				for (int i = 0; i < metar.skyConditions.size(); i ++) {
					sky = metar.skyConditions.get(i);
					tmp_s = describeClouds(sky);
					if (!TextUtils.isEmpty(tmp_s)) {
						addRow(getStringRes(R.string.clouds), tmp_s);
					}
				}
			}
		} catch (Exception e) {
			Log.e("WeatherTableView", "displayMETAR() / sky", e);
		}
	}
	
	/**
	 * Sets the raw text the same way as displayMetar but adds no category or age row, and adds
	 * nothing more unless decoding is on. The issue, valid-from and valid-to rows share one try
	 * block, so a failure stops that row and the ones after it. Each forecast's from, to, wind,
	 * weather and cloud sections are guarded separately.
	 */
	public void displayTaf(Taf taf) {
	    Forecast rec;
	    String title;
	    Date date;
	    Date timeTo;
	    Date timeFrom;

		// Both formatters follow the device's locale and 12/24-hour setting and are reused for
		// every date row below.
		java.text.DateFormat dateFormatter = DateFormat.getDateFormat(getContext());
		java.text.DateFormat timeFormatter = DateFormat.getTimeFormat(getContext());
		
		AppSettings settings = AviationTools.getInstance(getContext()).getAppHelper();
		if (settings.isColorize()) {
			setRaw(Html.fromHtml(WeatherFormatter.toColoredHtml(getContext(), taf.getRawText(), settings.isFormatWeather())));
		} else {
			title = taf.getRawText();
			setRaw(settings.isFormatWeather() ? WeatherFormatter.formatLines(title) : title);
		}
		
		if (!settings.isDecodeWeather()) {
			return;
		}
		
		try {
			date = taf.getIssueTime(); 
			timeFrom = taf.getValidTimeFrom();
			timeTo = taf.getValidTimeTo();
			
			addRow(getStringRes(R.string.weather_issue), String.format(getStringRes(R.string.weather_date), dateFormatter.format(date), timeFormatter.format(date)));
			addRow(getStringRes(R.string.weather_from), String.format(getStringRes(R.string.weather_date), dateFormatter.format(timeFrom), timeFormatter.format(timeFrom)));
			addRow(getStringRes(R.string.weather_to), String.format(getStringRes(R.string.weather_date), dateFormatter.format(timeTo), timeFormatter.format(timeTo)));
		} catch (Exception e) {
			Log.e("WeatherTableView", "displayMETAR() / issue date", e);
		}
		
		// Each forecast group adds its from and to rows followed by its wind, weather and cloud
		// rows, so the groups appear one after another in list order.
		for (int i = 0; i < taf.forecasts.size(); i++) {
			rec = taf.forecasts.get(i);
			
			try {
				date = rec.getTimeFrom();
				title = getStringRes(R.string.weather_forecast) + " " + getStringRes(R.string.weather_from);
				addRow(title, String.format(getStringRes(R.string.weather_date), dateFormatter.format(date), timeFormatter.format(date)));
			} catch (Exception e) {
				Log.e("WeatherTableView", "displayMETAR() / forecast time from", e);
			}
			
			try {
				date = rec.getTimeTo();
				title = getStringRes(R.string.weather_forecast) + " " + getStringRes(R.string.weather_to);
				addRow(title, String.format(getStringRes(R.string.weather_date), dateFormatter.format(date), timeFormatter.format(date)));
			} catch (Exception e) {
				Log.e("WeatherTableView", "displayMETAR() / forecast time to", e);
			}
			
			try {
				// Same wind row rules as for the METAR, with the forecast passed to describeWind
				// as its WindInfo.
				if (rec.getWindSpeed() != -9999) {
					int windIndicator = rec.getWindDirection();
					if (windIndicator > 0) {
						WindView value = new WindView(getContext(), R.layout.view_wind);
						value.setWind(windIndicator, describeWind(rec));
						addRow(getStringRes(R.string.wind), value);
					} else {
						addRow(getStringRes(R.string.wind), describeWind(rec));
					}
				}
			} catch (Exception e) {
				Log.e("WeatherTableView", "displayMETAR() / wind", e);
			}
			
			try {
				if (rec.getWxString().length() > 0) {
					addRow(getStringRes(R.string.weather), decodeWeather(rec.getWxString()));
				}
			} catch (Exception e) {
				Log.e("WeatherTableView", "displayMETAR() / weather", e);
			}
			
			try {
				if (rec.skyConditions.size() > 0) {
					SkyCondition sky;
					for (int j = 0; j < rec.skyConditions.size(); j ++) {
						sky = rec.skyConditions.get(j);
						title = describeClouds(sky);
						if (!TextUtils.isEmpty(title)) {
							addRow(getStringRes(R.string.clouds), title);
						}
					}
				}
			} catch (Exception e) {
				Log.e("WeatherTableView", "displayMETAR() / sky", e);
			}

		}

	}
	
	/**
	 * Reveals the metar_expired label if the inflated layout has one and fills history_title with
	 * the formatted date; without that view the call does nothing.
	 */
	public void setExpired(Date date) {
		TextView view = (TextView) findViewById(R.id.metar_expired);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
			view.setText(String.format(getStringRes(R.string.history_title), DateFormatter.formatDate(getContext(), date)));
		}
	}
	
}
