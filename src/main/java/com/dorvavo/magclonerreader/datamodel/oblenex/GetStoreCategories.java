/*
 * Wraps the category list one level deep as value.Categories, so the JSON value is an object, not
 * an array.
 */
package com.dorvavo.magclonerreader.datamodel.oblenex;

import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

import java.util.ArrayList;

/**
 * Reply of getcategories: the store's categories.
 */
public class GetStoreCategories extends BaseJsonResponse {
	public Value value;

	public static class Value {
		public ArrayList<StoreCategory> Categories;
	}
}
