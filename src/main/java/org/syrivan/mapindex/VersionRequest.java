/*
 * Fetches the server's database version number. The answer is accepted only when its type is
 * "dbver", and the number is read from a "version" value. It stays -1 if that value is missing or
 * unreadable.
 */
package org.syrivan.mapindex;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VersionRequest extends ServerXmlParser {
	
	private int version = -1;
	
	public VersionRequest fetch() {
		parseUrl(new ServerUrl().getUrl(ServerUrl.UrlType.VERSION));
		return this;
	}
    
    @Override
	public String toString() {
		// A version of 42 prints as "ServerVersion [Version=42]".
		return "ServerVersion [Version=" + version + "]";
	}

	@Override
	public void handle(Node node, String name, String value) {
		super.handle(node, name, value);
		if ("version".equalsIgnoreCase(name)) {
			setVersion(parseInt(value, -1));
		}
	}

	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}

	
	@Override
	protected boolean isValidType(String type) {
		return "dbver".equalsIgnoreCase(type);
	}
	
	@Override
	protected void handleChildren(NodeList listChild) {
		
	}

}
