package com.dorvavo.magclonerreader.datamodel.custombuild;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;

/**
 * The page layout of a custom-built issue, read from its magazine.bin.
 */
public class CustomIssue {
	public Issue issue;
	public boolean isLandscape;
	public ArrayList<CustomScrollPage> scrollPages;

	public CustomIssue(Issue issue) {
		this.issue = issue;
	}
}
