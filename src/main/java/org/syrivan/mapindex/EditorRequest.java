/*
 * Sends an airport's data to the editor endpoint as a URL-encoded POST form, then reads the
 * server's XML reply through the inherited parse. Every entry in the airport's value set becomes
 * one form field. Replies are accepted only when their type is "editor".
 */
package org.syrivan.mapindex;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.syrivan.database.Airport;

public class EditorRequest extends ServerXmlParser implements Serializable {	

	public EditorRequest submit(Airport airport) throws IOException, ParserConfigurationException, SAXException {
		List<QueryParam> formParam = new ArrayList<QueryParam>();
		for (Map.Entry<String, Object> data : airport.values.valueSet()) {
			String value = "";
			// A null value is sent as an empty field, because QueryParam cannot encode null.
			if (data.getValue()!=null)
				value = data.getValue().toString();
			formParam.add(new QueryParam(data.getKey(), value));
		}
		postForm(new ServerUrl().getUrl(ServerUrl.UrlType.EDITOR), formParam);
		return this;
	}
	
	/**
	 * The URL already carries the common query parameters from ServerUrl, and the airport fields
	 * travel in the request body. The body must be written before getInputStream, which completes
	 * the request and returns the reply for parsing.
	 */
	private void postForm(URL url, List<QueryParam> formParam) throws IOException, ParserConfigurationException, SAXException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Values are percent-encoded, for example a space becomes "+", so the byte count below
		// matches the bytes written.
		String urlParameters = QueryParam.join(formParam);	
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
		wr.writeBytes(urlParameters);
		wr.flush();
		wr.close();
		conn.connect();
		InputStream is = conn.getInputStream();
		parse(is);
	}

	@Override
	protected void handleChildren(NodeList listChild) {
		
	}
	
	@Override
	protected boolean isValidType(String type) {
		return ("editor".equalsIgnoreCase(type));
	}

}
