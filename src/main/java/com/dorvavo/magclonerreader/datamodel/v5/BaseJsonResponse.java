package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * Every reply of the service: {"success": ..., "value": ...}. The replies that carry a value
 * extend this class.
 */
public class BaseJsonResponse {
	public boolean success;
}
