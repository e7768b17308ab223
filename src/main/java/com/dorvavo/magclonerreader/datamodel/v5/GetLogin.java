/*
 * A sign-in reply. AccountUtils.storeLogin copies its value fields one by one into the stored
 * account preferences.
 */
package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * Reply of a sign-in: the user's account.
 */
public class GetLogin extends BaseJsonResponse {
	public LoginValue value;

	public static class LoginValue {
		public String UserGuid;
		public String UserId;
		public String Email;
		public String AuthToken;
		public String AccountName;
		public String AmazonId;
		public boolean IsGuest;
	}
}
