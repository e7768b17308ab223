package com.dorvavo.magclonerreader.datamodel.custombuild;

import java.util.ArrayList;

/**
 * One swipe position of a custom issue: its pages, scrolled as scrollType says.
 */
public class CustomScrollPage {
	public int scrollType;
	public ArrayList<CustomPage> customPages = new ArrayList<>();
}
