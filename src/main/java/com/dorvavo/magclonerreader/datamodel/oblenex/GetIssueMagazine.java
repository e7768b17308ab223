package com.dorvavo.magclonerreader.datamodel.oblenex;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

import java.util.ArrayList;

/**
 * A reply carrying a list of issues with their title data.
 */
public class GetIssueMagazine extends BaseJsonResponse {
	public ArrayList<Issue> value;
}
