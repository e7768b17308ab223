package com.dorvavo.magclonerreader.datamodel.oblenex;

import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

import java.util.ArrayList;

/**
 * Reply of getcategoryrecommended: the titles recommended for a category.
 */
public class GetCategoryRecommended extends BaseJsonResponse {
	public Value value;

	public static class Value {
		public ArrayList<Magazine> Recommended;
	}
}
