package org.syrivan.mapindex;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.syrivan.database.Airport;

public abstract class SyncRequest extends ServerXmlParser {
	
	private int airportCount = 0;
	private int version = -1;
	private int total = -1;

	public SyncRequest sync() {
		parseUrl(new ServerUrl().getUrl(ServerUrl.UrlType.SYNC));
		return this;
	}
	
	@Override
	protected void handleChildren(NodeList listChild) {
		airportCount = 0;
		forEachChild(listChild, new ElementHandler() {
			@Override
			public void handle(Node node, String uriType, String uriValue) {
				if ("airport".equalsIgnoreCase(uriType)) {
					final Airport airport = new Airport();
					airportCount++;

					forEachChild(node.getChildNodes(), new ElementHandler() {					
						@Override
						public void handle(Node node, String uriType, String uriValue) {
							String content = node.getTextContent();
							if ("icao".equalsIgnoreCase(uriType)) {
								airport.setIcao(content);
							} else if ("iata".equalsIgnoreCase(uriType)) {
								airport.setIata(content);
							} else if ("name".equalsIgnoreCase(uriType)) {
								airport.setName(content);
							} else if ("latitude".equalsIgnoreCase(uriType)) {
								airport.setLatitude(parseDouble(content, -1));
							} else if ("longitude".equalsIgnoreCase(uriType)) {
								airport.setLongitude(parseDouble(content, -1));
							} else if ("country".equalsIgnoreCase(uriType)) {
								airport.setCountry(content);						
							} else if ("region".equalsIgnoreCase(uriType)) {
								airport.setRegion(content);
							} else if ("locality".equalsIgnoreCase(uriType)) {
								airport.setLocality(content);
							} else if ("altitude".equalsIgnoreCase(uriType)) {
								airport.setAltitude(parseInt(content, -1));
							} else if ("atis_phone".equalsIgnoreCase(uriType)) {
								airport.setAtisPhone(content);
							} else if ("atis_freq".equalsIgnoreCase(uriType)) {
								airport.setAtisFreq(content);
							} else if ("ground_phone".equalsIgnoreCase(uriType)) {
								airport.setGroundPhone(content);
							} else if ("ground_freq".equalsIgnoreCase(uriType)) {
								airport.setGroundFreq(content);
							} else if ("tower_phone".equalsIgnoreCase(uriType)) {
								airport.setTowerPhone(content);
							} else if ("tower_freq".equalsIgnoreCase(uriType)) {
								airport.setTowerFreq(content);
							} else if ("approach_phone".equalsIgnoreCase(uriType)) {
								airport.setApproachPhone(content);
							} else if ("approach_freq".equalsIgnoreCase(uriType)) {
								airport.setApproachFreq(content);
							} else if ("runway1".equalsIgnoreCase(uriType)) {
								airport.setRunway1(content);
							} else if ("runway2".equalsIgnoreCase(uriType)) {
								airport.setRunway2(content);
							} else if ("runway3".equalsIgnoreCase(uriType)) {
								airport.setRunway3(content);
							} else if ("runway4".equalsIgnoreCase(uriType)) {
								airport.setRunway4(content);
							} else if ("weather".equalsIgnoreCase(uriType)) {
								airport.setWeather(parseBoolean(content, true));
							} else if ("comments".equalsIgnoreCase(uriType)) {
								airport.setComments(content);
							}
							
						}
					});
					onAirport(airport);						
					onSyncProgress(airportCount, getTotal());
				}
			}
		});
	}	
		
	@Override
	public void handle(Node node, String uriType, String uriValue) {
		super.handle(node, uriType, uriValue);
		if ("total".equalsIgnoreCase(uriType)) {
			setTotal(parseInt(uriValue, -1));
		} else if ("version".equalsIgnoreCase(uriType)) {
			setVersion(parseInt(uriValue, -1));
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
	protected boolean isValidType(String uriType) {
		return ("sync".equalsIgnoreCase(uriType));
	}
	
	public abstract void onSyncProgress(int progress, int total);

	public abstract void onAirport(Airport airport);
}
