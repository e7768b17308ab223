/*
 * Holds the recommended titles as RecommendedTitle objects, each a Magazine plus ReferredName.
 */
package com.dorvavo.magclonerreader.datamodel.oblenex;

import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

import java.util.ArrayList;

/**
 * Reply of GetRecommendedUserTitles.
 */
public class GetRecommendedTitles extends BaseJsonResponse {
	public ArrayList<RecommendedTitle> value;
}
