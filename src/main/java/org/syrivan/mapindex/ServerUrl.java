/*
 * Builds the request URL for each kind of server call. Each URL is a fixed base address chosen by
 * UrlType plus a query string. The query string always starts with five common parameters:
 * database version, app version name and code, package name and license. The caller's own
 * parameters follow them. All app details are read from the AviationTools singleton.
 */
package org.syrivan.mapindex;

import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.syrivan.AviationTools;

public class ServerUrl {

	public enum UrlType {
		SYNC, WINDS, MAPS, EDITOR, VERSION, DELETE
	}
	
	public URL getUrl(UrlType urlType) {
		return buildUrl(urlType, null);
	}

	public URL getUrlWithParam(UrlType urlType, QueryParam param) {
		return buildUrl(urlType, new QueryParam[]{param});
	}
	
	/**
	 * SneakyThrows lets MalformedURLException from the default case or the URL constructor escape
	 * without a throws clause.
	 */
	@SneakyThrows
	public URL buildUrl(UrlType urlType, QueryParam[] parameters) {
		String baseUri;
		String packageName = getPackageName();
		// If the version lookup fails, the defaults "Empty" and 0 are sent, and the URL is still
		// built.
		PackageInfo pi = getPackageInfo(packageName);
		int databaseVersion = getDatabaseVersion();
		
		List<QueryParam> params = new ArrayList<QueryParam>();
		params.add(new QueryParam("databaseVersion", databaseVersion));
		params.add(new QueryParam("versionName", pi.getVersionName()));
		params.add(new QueryParam("versionCode", pi.getVersionCode()));
		params.add(new QueryParam("packageName", packageName));
		
		String license = AviationTools.getInstance().getVersion();
		params.add(new QueryParam("license", license));
		
		switch (urlType) {
		case SYNC:
			baseUri = "https://www.airfield-data.example/xml/sync.php";
			break;
		case WINDS:
			baseUri = "https://www.wind-service.example/app/v2.0/winds.php";
			break;
		case MAPS:
			baseUri = "https://www.airfield-data.example/xml/maps.php";
			break;
		case EDITOR:
			baseUri = "https://www.airfield-data.example/xml/editor.php";
			break;
		case VERSION:
			baseUri = "https://www.airfield-data.example/xml/dbver.php";
			break;
		case DELETE:
			baseUri = "https://www.airfield-data.example/xml/delete.php";
			break;
		// Reached only if a UrlType constant has no case above.
		default:
			throw new MalformedURLException("Invalid URL type for server URLs");
		}
		// Caller parameters come after the five common ones. A MAPS call with icao=LFPG therefore
		// ends in "...&license=...&icao=LFPG".
		if (parameters != null) {
			for (QueryParam parameter : parameters) {
				params.add(parameter);
			}
		}
		List<String> strings = new ArrayList<String>();
		for (QueryParam queryParam : params) {
			strings.add(queryParam.toString());
		}
		String url = baseUri;
		// The list always holds at least the five common parameters, so a "?" query is always
		// added.
		if (strings.size() > 0){
			url += "?" + TextUtils.join("&", strings.toArray());
		}

		return new URL(url);
	}
	
	public PackageInfo getPackageInfo(String packageName) {
		PackageInfo packageInfo = new PackageInfo();
		try {
			AviationTools atools = AviationTools.getInstance();
			packageInfo.setVersionCode(atools.getVersionCode());
			packageInfo.setVersionName(atools.getVersionName());
		} catch (Exception e) {
			Crashlytics.logException(e);
			Log.e("ServerURL", "getPackageVersion()", e);
		}
		return packageInfo;
	}

	public int getDatabaseVersion() {
		return AviationTools.getInstance().getDatabaseVersion();
	}
	
	public String getPackageName() {
		return AviationTools.getInstance().getPackageName();
	}
	
	/**
	 * Holds the version name and code to send. The defaults stay in place when AviationTools
	 * cannot supply them.
	 */
	public class PackageInfo {
		
		
		public PackageInfo() {
			this.versionName = "Empty";
			this.versionCode = 0;
		}
		
		private String versionName;		
		private int versionCode;
		
		public String getVersionName() {
			return versionName;
		}
		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}
		public int getVersionCode() {
			return versionCode;
		}
		public void setVersionCode(int versionCode) {
			this.versionCode = versionCode;
		}
	}

}
