package com.dorvavo.magclonerreader.datamodel.v5;

/**
 * Reply of getprintsubscriptioninfo: whether the title has a print subscription.
 */
public class GetPrintSubs extends BaseJsonResponse {
	public Value value;

	public static class Value {
		public boolean HasPrintSubscription;
	}
}
