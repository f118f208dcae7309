/*
 * Collects name/value pairs in insertion order and renders them as a query string. For example,
 * add("icao","LFPG") and then add("q","a b") give "icao=LFPG&q=a+b". With no pairs it gives an
 * empty string.
 */
package org.syrivan.mapindex;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder {

	private List<QueryParam> params = new ArrayList<QueryParam>();

	public void add(String name, String value) {
		addParam(new QueryParam(name, value));	
	}

	private void addParam(QueryParam param) {
		params.add(param);		
	}
	
	@Override
	public String toString() {
		if ((params != null) && (params.size() > 0)) {
			List<String> paramsStr = new ArrayList<String>();
			for (QueryParam param : params) {
				paramsStr.add(param.toString());
			}
			return TextUtils.join("&", paramsStr);
		} else
			return "";
	}
	
}
