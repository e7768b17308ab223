package com.dorvavo.magclonerreader.datamodel.oblenex;

import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;

import java.util.ArrayList;

/**
 * Reply of the points calls: one balance per currency.
 */
public class GetPMPointsData extends BaseJsonResponse {
	public ArrayList<PMPointsData> value;
}
