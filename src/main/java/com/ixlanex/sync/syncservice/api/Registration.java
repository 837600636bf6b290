/*
 * Holds the subscriber id and the sync service's id and URI, read once from a parsed registration
 * response and exposed through getters.
 */
package com.ixlanex.sync.syncservice.api;

import java.util.HashMap;
import java.util.Map;

public class Registration {

	private String subScriberId;
	private String syncServiceId;
	private String syncServiceUri;
	
	
	/**
	 * Expects {"entry":{"id":...,"syncService":{"id":...,"uri":...}}}; any missing key throws
	 * NullPointerException, and each value is stored through toString, so non-string values keep
	 * their printed form.
	 */
	@SuppressWarnings("unchecked")
	public Registration(final HashMap<String, HashMap<String, Object>> json) {
		Map<String, Object> entry = json.get("entry");
		subScriberId = entry.get("id").toString();
		
		Map<String, Object> syncService = (Map<String, Object>) entry.get("syncService");
		syncServiceId = syncService.get("id").toString();
		syncServiceUri = syncService.get("uri").toString();
	}


	/**
	 * @return the subScriberId
	 */
	public String getSubScriberId() {
		return subScriberId;
	}


	/**
	 * @return the syncServiceId
	 */
	public String getSyncServiceId() {
		return syncServiceId;
	}


	/**
	 * @return the syncServiceUri
	 */
	public String getSyncServiceUri() {
		return syncServiceUri;
	}


	@Override
	public String toString() {
		return "Registration [subScriberId=" + subScriberId + ", syncServiceId=" + syncServiceId + ", syncServiceUri="
				+ syncServiceUri + "]";
	}
	
	
}
