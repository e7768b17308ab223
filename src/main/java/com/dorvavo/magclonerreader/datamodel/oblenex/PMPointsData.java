package com.dorvavo.magclonerreader.datamodel.oblenex;

/**
 * A points balance in one currency.
 */
public class PMPointsData {
	public int Amount;
	public String CurrencyCode;
}
