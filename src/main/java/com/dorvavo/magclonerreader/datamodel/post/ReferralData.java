package com.dorvavo.magclonerreader.datamodel.post;

/**
 * Body of SendReferralLink: a title recommended by a user to an e-mail address.
 */
public class ReferralData {
	public String UserGuid;
	public String TitleGuid;
	public String EmailAddress;

	public ReferralData(String userGuid, String titleGuid, String emailAddress) {
		UserGuid = userGuid;
		TitleGuid = titleGuid;
		EmailAddress = emailAddress;
	}
}
