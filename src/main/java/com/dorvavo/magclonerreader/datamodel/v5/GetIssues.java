package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

/**
 * The issues of one title.
 */
public class GetIssues extends BaseJsonResponse {
	public ArrayList<Issue> value;

	/** The issues (or null), each given the data of its title. */
	public ArrayList<Issue> getIssuesArray(Magazine magazine) {
		if (value != null) {
			for (Issue issue : value) {
				issue.TitleGuid = magazine.Guid;
				issue.TitleId = magazine.TitleId;
				issue.TitleName = magazine.Name;
				issue.TitleSynopsis = magazine.TitleSynopsis;
				issue.CountryCode = magazine.CountryCode;
			}
		}
		return value;
	}
}
