package com.dorvavo.magclonerreader.datamodel.oblenex;

/**
 * A bookmarked issue row of the bookmark list. viewType 0 is the first row of a title, 1 a
 * repeat.
 */
public class PMBookmarkIssue {
	public String titleGuid;
	public String titleName;
	public String issueGuid;
	public String issueName;
	public String issueUrl;
	public int viewType;

	public int getViewType() {
		return viewType;
	}
}
