/*
 * Fetches the list of charts for one airport and keeps the AIRAC value that came with them. Each
 * "map" child element becomes a MapInfo. Its fields are filled from the element's attributes in an
 * inner handler, and the object is then appended to maps. isValid allows a list to be shown from
 * user maps alone when the server request did not succeed.
 */
package org.syrivan.mapindex;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapsRequest extends ServerXmlParser implements  Serializable {

	private String airac;
	/**
	 * Filled in response order; it is never cleared here, so parsing a second response on the same
	 * object adds to the same list.
	 */
	private MapList maps = new MapList();
	/**
	 * Set by the caller when locally added maps exist, so that isValid can pass without a server
	 * success.
	 */
	private boolean userMaps = false;

	public MapsRequest requestMaps(String icao) {
		parseUrl(new ServerUrl().getUrlWithParam(ServerUrl.UrlType.MAPS, new QueryParam("icao", icao)));
		return this;
	}
	
	@Override
	protected void handleChildren(NodeList listChild) {
		// Child elements whose name is not "map" are skipped.
		forEachChild(listChild, new ElementHandler() {
			@Override
			public void handle(Node node, String name, String value) {
				if ("map".equalsIgnoreCase(name)) {
					final MapInfo map = new MapInfo();
					// Attribute names are matched without regard to case, and unknown attributes
					// are ignored. A map with no usable id gets the fallback -1 from parseInt.
					forEachAttribute(node, new ElementHandler() {						
						@Override
						public void handle(Node node, String name, String value) {
							if ("id".equalsIgnoreCase(name)) {
								map.setId(parseInt(value, -1));
							} else if ("code".equalsIgnoreCase(name)) {
								map.setCode(value);			
							} else if ("file".equalsIgnoreCase(name)) {
								map.setFile(value);
							} else if ("name".equalsIgnoreCase(name)) {
								map.setName(value);
							} else if ("type".equalsIgnoreCase(name)) {
								map.setType(value);
							} else if ("url".equalsIgnoreCase(name)) {
								map.setUrl(value);
							} else if ("referer".equalsIgnoreCase(name)) {
								map.setReferer(value);
							}
						}
					});
					maps.add(map);
				}
			}
		});
	}

	@Override
	public void handle(Node node, String name, String value) {
		super.handle(node, name, value);
		// The AIRAC cycle identifies which chart edition the listed maps belong to.
		if ("airac".equalsIgnoreCase(name)) {
			setAirac(value);
		}
	}
	
	public void setAirac(String airac) {
		this.airac = airac;
	}
	
	public MapList getMaps() {
		return maps;
	}
	
	public boolean hasMaps() {
		return maps.size() > 0;
	}
	
	public void setUserMaps(boolean userMaps) {
		this.userMaps = userMaps;
	}
	
	/**
	 * A list with user maps is shown even when the server request failed.
	 */
	public boolean isValid() {
		return isSuccess() || userMaps;
	}
	
	@Override
	protected boolean isValidType(String type) {
		return ("maps".equalsIgnoreCase(type));
	}
	
	/**
	 * A named subclass gives the list a concrete Serializable type to store or pass around.
	 */
	public static class MapList extends ArrayList<MapInfo> implements Serializable {
	}
	
	/**
	 * One chart entry: its server id, code, display name, file, type, and the download URL and
	 * referer header.
	 */
	public static class MapInfo implements Serializable {
	    private int id;
	    private String code;
	    private String name;
	    private String file;
	    private String type;
	    private String url;
	    private String referer;
	    /**
	     * Starts false for every parsed map; callers set it afterwards.
	     */
	    private boolean active;
	    
	    public MapInfo() {
	    	this.active = false;
	    }
	    
	    public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getFile() {
			return file;
		}

		public void setFile(String file) {
			this.file = file;
		}

		public void setType(String type) {
			this.type = type;
		}
		
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
		
		public void setActive(boolean b) {
			this.active = b;
		}
		
		public boolean isActive() {
			return this.active;
		}
		
		public void setReferer(String referer) {
			this.referer = referer;		
		}
		
		public String getReferer() {
			return this.referer;
		}
		
	}

}
