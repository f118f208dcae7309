/*
 * A compound form view for entering one runway, paired with RunwayValue, a plain value that the
 * form reads into and fills from, and that also round-trips through a semicolon-separated string.
 * setValue resets the form, then copies in a valid value. getValue builds a fresh RunwayValue from
 * the field getters, which return -2 for an empty field and -1 for unparsable or out-of-range
 * text. Key events in the QFU field and type-spinner selections call updateDisplay, which derives
 * the opposite heading, both end designators and the title.
 */
package org.syrivan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.syrivan.aviatool.donate.R;
import org.syrivan.tools.UnitFormatter;

public class Runway extends LinearLayout implements
		View.OnKeyListener, AdapterView.OnItemSelectedListener {

	/**
	 * Numeric fields start at -1, meaning unset, so a freshly built value fails isValid until
	 * length, width and QFU are set.
	 */
	public static class RunwayValue {
		private int length = -1;
		private int width = -1;
		private int unit = 0;
		private int qfu = -1;
		private int preferred = -1;
		private int type = 0;
		private boolean unpaved = false;
	
		/**
		 * Length must also exceed width, so length 1200, width 30, QFU 90 passes, while a square
		 * 30 by 30 strip fails.
		 */
		public boolean isValid() {
			return
				length > 0 && 
				width > 0 && 
				qfu >= 0 &&
				qfu <= 360 &&
				length > width;
		}
		public int getLength() {
			return length;
		}
		/**
		 * The -1 and -2 codes from the form getters leave the field as it is, and any other
		 * non-positive value forces it back to -1.
		 */
		protected void setLength(int value) {
			if (value > 0)
				length = value;
			else if (value == -1 || value == -2)
				; // Nothing
			else
				length = -1;
		}
		public int getWidth() {
			return width;
		}
		protected void setWidth(int value) {
			if (value > 0)
				width = value;
			else if (value == -1 || value == -2)
				; // Nothing
			else
				width = -1;		
		}
		public int getUnit() {
			return unit;
		}
		protected void setUnit(int value) {
			unit = value;
		}
		
		
		public int getQfu() {
			return qfu;
		}
		/**
		 * Gives the reciprocal heading, for example 270 to 90, 90 to 270 and 0 to 180. A negative
		 * QFU is passed through unchanged.
		 */
		public int getOppositeQfu() {
			if (qfu >= 0) {
				if (qfu > 180)
					return qfu - 180;
				else
					return qfu + 180;
			}
			return qfu;
		}
		public int getType() {
			return type;
		}
		public int getTypeCode() {
			return mapType(type);
		}
		/**
		 * Any value other than 1 or 2 is stored as 0.
		 */
		public void setType(int value) {
			switch (value) {
			case 1:
				type = 1;
				break;
			case 2:
				type = 2;
				break;
			default:
				type = 0;
			};
		}
		// Runway number (1..36), -1 when the QFU is out of range
		public static int toRunwayNumber(int qfu) {
			if (qfu < 0 || qfu > 360)
				return -1;
			// Rounds to the nearest ten, so 94 gives 9 and 95 gives 10. Headings 0 to 4 round to
			// 0, which is reported as 36, as is 355 to 360.
			int ret = Math.round((float) qfu / 10.0f);
			return (ret == 0) ? 36 : ret;
		}
		// Format runway name like 09L
		public static String formatDesignator(int qfu, int identity) {
			// For example QFU 87 with identity 1 gives "09L", and identity 0 gives "09" with no
			// suffix.
			int runwayNum = toRunwayNumber(qfu);
			if (runwayNum != -1) {
				String idStr = "";
				if (identity == 1)
					idStr = "L";
				else if (identity == 2)
					idStr = "R";
				return String.format(Locale.US, "%02d%s", runwayNum, idStr);
			} else {
				return "";
			}
		}
		public String formatLength(Context context) {
			if (length > 0) {
				String unitName;
				// Unit 0 picks abbreviation index 4, and any other unit picks index 0. formatWidth
				// repeats this choice.
				if (unit == 0) {
					unitName = UnitFormatter.abbreviationFor(context, 4);
				} else {
					unitName = UnitFormatter.abbreviationFor(context, 0);
				}
				return String.format(Locale.US, "%d %s", length, unitName);
			} 
			return "";
		}
		public String formatWidth(Context context) {
			if (width > 0) {
				String unitName;
				if (unit == 0) {
					unitName = UnitFormatter.abbreviationFor(context, 4);
				} else {
					unitName = UnitFormatter.abbreviationFor(context, 0);
				}
				return String.format(Locale.US, "%d %s", width, unitName);
			} 
			return "";
		}
		/**
		 * Accepts 0 to 360 inclusive and treats -1 and -2 the same way as setLength does.
		 */
		protected void setQfu(int value) {
			if (value >= 0 && value <= 360)
				qfu = value;
			else if (value == -1 || value == -2)
				; // Nothing
			else 
				qfu = -1;
		}

		public int getPreferred() {
			return preferred;
		}
		protected void setPreferred(int value) {
			preferred = value;
		}

		public boolean isUnpaved() {
			return unpaved;
		}
		protected void setUnpaved(boolean value) {
			unpaved = value;
		}
		
		@Override
		public String toString() {
			// The field order here, with type before preferred, must match the indices read in
			// parse. Split drops the trailing empty string, so seven parts come back.
			return Integer.toString(length) + ";" + 
					Integer.toString(width) + ";" +
					Integer.toString(unit) + ";" +
					Integer.toString(qfu) + ";" +
					Integer.toString(type) + ";" +
					Integer.toString(preferred) + ";" +
					Boolean.toString(unpaved) + ";";
		}
		public static RunwayValue parse(String s) {
			try {
				RunwayValue ret = new RunwayValue();
				// Fewer than seven parts returns a default instance. A parse failure, or a null
				// string throwing at split, is caught and returns null.
				String[] parts = s.split(";");
				if (parts != null && parts.length >= 7) {
					ret.length = Integer.parseInt(parts[0]);
					ret.width = Integer.parseInt(parts[1]);
					ret.unit = Integer.parseInt(parts[2]);
					ret.qfu = Integer.parseInt(parts[3]);
					ret.type = Integer.parseInt(parts[4]);
					ret.preferred = Integer.parseInt(parts[5]);
					ret.unpaved = Boolean.parseBoolean(parts[6]);
				}
				return ret;
			} catch(Exception e){}
			return null;
		}
		/**
		 * Swaps 1 and 2 and keeps 0, so an L end becomes R on the reciprocal end and the reverse.
		 */
		public static int mapType(int type) {
			if (type == 0)
				return 0;
			else if (type == 1)
				return 2;
			else 
				return 1;
		}
	}
	
	private TextView titleView;
	private EditText widthEdit;
	private Spinner unitSpinner;
	private EditText lengthEdit;
	private Spinner typeSpinner;
	private EditText qfuEdit;
	private EditText oppositeQfuEdit;
	private RadioButton prefFirst;
	private RadioButton prefSecond;
	private RadioButton prefNone;
	private CheckBox unpavedCheck;
	private String title = "Runway";
	
	public Runway(Context context) {
		super(context);
		initViews(context);
	}

	public Runway(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public void initViews(Context context) {
		// The layout is inflated without a parent and then added with full width and wrapped
		// height, so the findViewById calls below search this view's new children.
		View root = inflate(context, R.layout.view_runway, null);
		addView(root, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		titleView = (TextView) findViewById(R.id.runway_title);
		unitSpinner = (Spinner) findViewById(R.id.runway_unit);
		lengthEdit = (EditText) findViewById(R.id.runway_length);
		widthEdit = (EditText) findViewById(R.id.runway_width);
		qfuEdit = (EditText) findViewById(R.id.runway_qfu_edit);
		typeSpinner = (Spinner) findViewById(R.id.runway_type);
		oppositeQfuEdit = (EditText) findViewById(R.id.runway_qfu_opposite);
		prefFirst = (RadioButton) findViewById(R.id.runway_pref_1);
		prefSecond = (RadioButton) findViewById(R.id.runway_pref_2);
		prefNone = (RadioButton) findViewById(R.id.runway_pref_none);
		unpavedCheck = (CheckBox) findViewById(R.id.runway_unpaved);
		// Only QFU key events and type changes refresh the derived labels. Edits to length, width
		// or unit do not.
		qfuEdit.setOnKeyListener(this);
		typeSpinner.setOnItemSelectedListener(this);
		// The title is loaded before reset so that reset shows the localized text.
		title = context.getString(R.string.runway);
		reset();
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
		this.title = title;
	}
	
	public void reset() {
		titleView.setText(title);
		unitSpinner.setSelection(0);
		lengthEdit.setText("");
		widthEdit.setText("");
		qfuEdit.setText("");
		typeSpinner.setSelection(0);
		oppositeQfuEdit.setText("");
		prefFirst.setChecked(false);
		prefSecond.setChecked(false);
		prefNone.setChecked(true);
		unpavedCheck.setChecked(false);
	}
	
	public void setValue(RunwayValue value) {
		// Resetting first means a null or invalid value leaves a blank form instead of leftover
		// data.
		reset();
		if (value != null && value.isValid()) {
			unitSpinner.setSelection(value.getUnit());
			lengthEdit.setText(Integer.toString(value.getLength()));
			widthEdit.setText(Integer.toString(value.getWidth()));
			qfuEdit.setText(Integer.toString(value.getQfu()));
			typeSpinner.setSelection(value.getType());
			// Preference 0 checks the first button, 1 the second and -1 none. Any other number
			// leaves all three unchecked.
			prefFirst.setChecked(value.getPreferred() == 0);
			prefSecond.setChecked(value.getPreferred() == 1);
			prefNone.setChecked(value.getPreferred() == -1);
			unpavedCheck.setChecked(value.isUnpaved());
			updateDisplay();
		}
	}
	
	public RunwayValue getValue() {
		// The setters ignore the -1 and -2 codes, so empty or bad fields keep the fresh instance's
		// default of -1.
		RunwayValue ret = new RunwayValue();
		ret.setQfu(getQFU());
		ret.setType(getType());
		ret.setLength(getLength());
		ret.setWidth(getRunwayWidth());
		ret.setUnit(getUnit());
		ret.setPreferred(getPreferred());
		ret.setUnpaved(getUnpaved());
		return ret;
	}
	
	/**
	 * For example "" gives -2, "30" gives 30, and "0", "-5" or "abc" fall through to -1.
	 */
	private int getRunwayWidth() {
		try {
			String s = widthEdit.getText().toString();
			if (s.length() > 0) {
				int ret = Integer.parseInt(s);
				if (ret > 0) return ret;
			} else {
				return -2;
			}
		} catch(Exception e){}
		return -1;
	}
	
	private void updateDisplay() {
		try {
			int qfu = getQFU();
			if (qfu >= 0) {
				int type = getType();
				int opposite;
				if (qfu > 180)
					opposite = qfu - 180;
				else
					opposite = qfu + 180;
				// The second end uses the mapped type so its side letter flips. With QFU 270 and
				// type 1, pref1 is "27L", the opposite is 90 and pref2 is "09R".
				String pref1 = RunwayValue.formatDesignator(qfu, getType());
				String pref2 = RunwayValue.formatDesignator(opposite, RunwayValue.mapType(type));
				oppositeQfuEdit.setText(Integer.toString(opposite) + "°");
				prefFirst.setText(pref1);
				prefSecond.setText(pref2);
				// The lower runway number comes first, so the example above shows "09R/27L" after
				// the runway label.
				if (RunwayValue.toRunwayNumber(qfu) <= RunwayValue.toRunwayNumber(opposite)) {
					titleView.setText(
							getContext().getString(R.string.runway)+
							" " +pref1+"/"+pref2);
				} else {
					titleView.setText(
							getContext().getString(R.string.runway)+
							" " +pref2+"/"+pref1);
				}
			} else {
				// An empty QFU (-2) just clears the opposite field, while an invalid one (-1)
				// shows an error marker. The title and labels fall back to generic text.
				if (qfu == -2)
					oppositeQfuEdit.setText("");
				else
					oppositeQfuEdit.setText("#Err");
				titleView.setText(title);
				prefFirst.setText(getContext().getString(R.string.qfu) + " 1");
				prefSecond.setText(getContext().getString(R.string.qfu) + " 2");
			}
		} catch (Exception e) {
			
		}
	}
	
	public boolean getUnpaved() {
		return unpavedCheck.isChecked();
	}
	
	/**
	 * Returns 0, 1 or -1, the same codes setValue uses to check the buttons.
	 */
	public int getPreferred() {
		if (prefFirst.isChecked()) return 0;
		if (prefSecond.isChecked()) return 1;
		return -1;
	}
	
	/**
	 * -1 is returned only if reading the spinner throws.
	 */
	public int getUnit() {
		try {
			return unitSpinner.getSelectedItemPosition();
		} catch (Exception e) {
			return -1;
		}
	}
	
	public int getType() {
		try {
			return typeSpinner.getSelectedItemPosition();
		} catch (Exception e) {
			return 0;
		}
	}
	
	public int getLength() {
		try {
			String s = lengthEdit.getText().toString();
			if (s.length() > 0) {
				int ret = Integer.parseInt(s);
				if (ret > 0) return ret;
			} else {
				return -2;
			}
		} catch(Exception e){}
		return -1;
	}
	
	/**
	 * For example "400" and "abc" give -1, "" gives -2, and 0 to 360 pass through.
	 */
	public int getQFU() {
		try {
			String s = qfuEdit.getText().toString();
			if (s.length() > 0) {
				int ret = Integer.parseInt(s);
				if (ret >= 0 && ret <= 360) return ret;
			} else {
				return -2;
			}
		} catch(Exception ignore){}
		return -1;
	}

	/**
	 * The listener runs for both key-down and key-up. Returning false lets the EditText still
	 * handle the key, so the up event sees the edited text.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		updateDisplay();
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		updateDisplay();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		updateDisplay();
	}
}
