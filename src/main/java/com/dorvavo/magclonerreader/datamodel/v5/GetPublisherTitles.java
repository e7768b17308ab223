package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;

/**
 * Reply of GetPublisherTitlesInfo: all titles of a title's publisher.
 */
public class GetPublisherTitles extends BaseJsonResponse {
	public Value value;

	public static class Value {
		public ArrayList<Magazine> PublisherTitlesInfo;
	}
}
