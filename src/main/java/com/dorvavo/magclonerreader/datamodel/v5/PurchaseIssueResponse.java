package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Issue;

/**
 * Reply of an issue purchase: the issue, now owned.
 */
public class PurchaseIssueResponse extends BaseJsonResponse {
	public Issue value;

	public Issue getIssue() {
		return value;
	}
}
