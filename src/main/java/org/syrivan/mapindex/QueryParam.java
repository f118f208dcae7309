/*
 * A single query or form parameter whose value is stored as text. toString percent-encodes the
 * value in UTF-8 and leaves the name as it is. join strings several parameters together with "&".
 */
package org.syrivan.mapindex;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class QueryParam {
	
	private String name;
	private String value;
	
	public QueryParam(String name, String value) {
		setName(name);
		setValue(value);
	}
	
	/**
	 * Stores the int as its decimal text, so 42 becomes "42".
	 */
	public QueryParam(String name, int value) {
		setName(name);
		setValue(value);
	}
	
	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public void setValue(int value) {
		this.value = Integer.toString(value);
	}	

	/**
	 * The value must not be null, because URLEncoder.encode throws on null. Given name "code" and
	 * value "a&b", the result is "code=a%26b".
	 */
	@Override
	public String toString() {
		try {
			return getName() + "=" + URLEncoder.encode(getValue(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Crashlytics.logException(e);
			// Falls back to the unencoded value if the UTF-8 charset is not available.
			return getName() + "=" + getValue();
		}
	}
	
	public static String join(List<QueryParam> postParams) {
		List<String> params = new ArrayList<String>();
		for (QueryParam postParam : postParams) {
			params.add(postParam.toString());
		}
		// An empty list gives "", not a lone separator.
		if (params.size() > 0)
			return TextUtils.join("&", params.toArray());
		else
			return "";
	}
		
}
