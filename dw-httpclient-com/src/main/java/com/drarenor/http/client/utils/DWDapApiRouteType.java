package com.drarenor.http.client.utils;

/**
 * A collection of known DAP API service route.
 */
public enum DWDapApiRouteType {
	/**
	 * NONE is an empty string, so appending it leaves a path unchanged. The other routes begin and
	 * end with "/".
	 */
	NONE(""),
	STANDARD("/restful/standard/"),
	SERVICE("/restful/service/"),
	;
	private String value;

	DWDapApiRouteType(final String value){
		this.value = value;
	}

	/**
	 * Get the service route type value.
	 * @return	service route type value
	 */
	public String getValue(){
		return this.value;
	}
}
