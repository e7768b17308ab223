package com.dorvavo.magclonerreader.datamodel;

/**
 * A bookmarked page (zero-based) of an issue.
 */
public class Bookmark {
	public String magGuid;
	public String issueGuid;
	public int page;

	public Bookmark(String magGuid, String issueGuid, int page) {
		this.magGuid = magGuid;
		this.issueGuid = issueGuid;
		this.page = page;
	}
}
