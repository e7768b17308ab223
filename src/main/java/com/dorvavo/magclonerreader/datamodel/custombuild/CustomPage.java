package com.dorvavo.magclonerreader.datamodel.custombuild;

import com.dorvavo.magclonerreader.datamodel.Picker;

import java.util.ArrayList;

/**
 * One page of a custom issue and its hotspots.
 */
public class CustomPage {
	public int page;
	public ArrayList<Picker> picker = new ArrayList<>();

	public CustomPage(int page) {
		this.page = page;
	}
}
