package com.dorvavo.magclonerreader.datamodel;

/**
 * An issue that has bookmarks.
 */
public class BookmarkIssueCategory {
	public Issue issue;

	public BookmarkIssueCategory(Issue issue) {
		this.issue = issue;
	}
}
