package com.amazon.inapp.purchasing;

/**
 * Stand-in for GetUserIdResponse of Amazon's In-App Purchasing API v1: the id of the Amazon user
 * signed in on the device.
 */
public class GetUserIdResponse {

	private final String userId;

	GetUserIdResponse(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
