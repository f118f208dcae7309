/*
 * Asks the server to delete one airport by ICAO code and keeps the integer result. The server
 * answer is accepted only when its type is "delete". The result comes from a "delete" value and
 * stays -1 when that value is missing or unreadable.
 */
package org.syrivan.mapindex;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeleteRequest extends ServerXmlParser {
	
	private int status = -1;

	public DeleteRequest deleteAirport(String icao) {
		// The icao parameter goes after the common query parameters that ServerUrl adds to every
		// request.
		parseUrl(new ServerUrl().getUrlWithParam(ServerUrl.UrlType.DELETE, new QueryParam("icao", icao)));
		return this;
	}
	
	@Override
	public void handle(Node node, String name, String value) {
		super.handle(node, name, value);
		if ("delete".equalsIgnoreCase(name)) {
			setStatus(parseInt(value, -1));
		}
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getResponse() {
		return status;
	}
	
	
	/**
	 * This response has no child content to read.
	 */
	@Override
	protected void handleChildren(NodeList listChild) {
		
	}
	
	@Override
	protected boolean isValidType(String type) {
		return ("delete".equalsIgnoreCase(type));
	}
	
}
