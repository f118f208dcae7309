/*
 * Downloads the full airport list and streams each airport to a subclass. handleChildren turns
 * every "airport" child element into an Airport by reading the text of its sub-elements. It then
 * calls onAirport, followed by onSyncProgress with the running count and the announced total. The
 * total and database version come through handle from the "total" and "version" values. Subclasses
 * supply both callbacks, and they run during parsing, one airport at a time.
 */
package org.syrivan.mapindex;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.syrivan.database.Airport;

public abstract class SyncRequest extends ServerXmlParser {
	
	/**
	 * Reset at the start of each parse, so a second call on the same object counts from 1 again.
	 */
	private int airportCount = 0;
	private int version = -1;
	/**
	 * -1 until a "total" value is handled. Progress calls report whatever value is stored at that
	 * moment.
	 */
	private int total = -1;

	public SyncRequest sync() {
		parseUrl(new ServerUrl().getUrl(ServerUrl.UrlType.SYNC));
		return this;
	}
	
	@Override
	protected void handleChildren(NodeList listChild) {
		// Reset before the loop so the count shown in progress starts from the first airport of
		// this response.
		airportCount = 0;
		forEachChild(listChild, new ElementHandler() {
			@Override
			public void handle(Node node, String name, String value) {
				if ("airport".equalsIgnoreCase(name)) {
					final Airport airport = new Airport();
					airportCount++;

					// Each sub-element of an airport element fills one field. Unknown element
					// names are ignored.
					forEachChild(node.getChildNodes(), new ElementHandler() {					
						@Override
						public void handle(Node node, String name, String value) {
							// Uses the element's full text content instead of the value argument.
							String content = node.getTextContent();
							if ("icao".equalsIgnoreCase(name)) {
								airport.setIcao(content);
							} else if ("iata".equalsIgnoreCase(name)) {
								airport.setIata(content);
							} else if ("name".equalsIgnoreCase(name)) {
								airport.setName(content);
							} else if ("latitude".equalsIgnoreCase(name)) {
								// A missing or malformed coordinate or altitude is stored as -1
								// instead of failing the whole sync.
								airport.setLatitude(parseDouble(content, -1));
							} else if ("longitude".equalsIgnoreCase(name)) {
								airport.setLongitude(parseDouble(content, -1));
							} else if ("country".equalsIgnoreCase(name)) {
								airport.setCountry(content);						
							} else if ("region".equalsIgnoreCase(name)) {
								airport.setRegion(content);
							} else if ("locality".equalsIgnoreCase(name)) {
								airport.setLocality(content);
							} else if ("altitude".equalsIgnoreCase(name)) {
								airport.setAltitude(parseInt(content, -1));
							} else if ("atis_phone".equalsIgnoreCase(name)) {
								airport.setAtisPhone(content);
							} else if ("atis_freq".equalsIgnoreCase(name)) {
								airport.setAtisFreq(content);
							} else if ("ground_phone".equalsIgnoreCase(name)) {
								airport.setGroundPhone(content);
							} else if ("ground_freq".equalsIgnoreCase(name)) {
								airport.setGroundFreq(content);
							} else if ("tower_phone".equalsIgnoreCase(name)) {
								airport.setTowerPhone(content);
							} else if ("tower_freq".equalsIgnoreCase(name)) {
								airport.setTowerFreq(content);
							} else if ("approach_phone".equalsIgnoreCase(name)) {
								airport.setApproachPhone(content);
							} else if ("approach_freq".equalsIgnoreCase(name)) {
								airport.setApproachFreq(content);
							} else if ("runway1".equalsIgnoreCase(name)) {
								airport.setRunway1(content);
							} else if ("runway2".equalsIgnoreCase(name)) {
								airport.setRunway2(content);
							} else if ("runway3".equalsIgnoreCase(name)) {
								airport.setRunway3(content);
							} else if ("runway4".equalsIgnoreCase(name)) {
								airport.setRunway4(content);
							} else if ("weather".equalsIgnoreCase(name)) {
								// Defaults to true when the text cannot be read as a boolean.
								airport.setWeather(parseBoolean(content, true));
							} else if ("comments".equalsIgnoreCase(name)) {
								airport.setComments(content);
							}
							
						}
					});
					// The airport is passed on before the progress report, so the count includes
					// it. With total 250, the third airport gives onSyncProgress(3, 250).
					onAirport(airport);						
					onSyncProgress(airportCount, getTotal());
				}
			}
		});
	}	
		
	@Override
	public void handle(Node node, String name, String value) {
		super.handle(node, name, value);
		if ("total".equalsIgnoreCase(name)) {
			setTotal(parseInt(value, -1));
		} else if ("version".equalsIgnoreCase(name)) {
			setVersion(parseInt(value, -1));
		}
	}	

	private void setTotal(int i) {
		total = i;
	}

	private void setVersion(int i) {
		version = i;
	}

	public int getTotal() {
		return total;
	}
	
	public int getVersion() {
		return version;
	}

	@Override
	protected boolean isValidType(String type) {
		return ("sync".equalsIgnoreCase(type));
	}
	
	public abstract void onSyncProgress(int progress, int total);

	public abstract void onAirport(Airport airport);
}
