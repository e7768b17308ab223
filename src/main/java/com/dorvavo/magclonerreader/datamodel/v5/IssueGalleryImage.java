package com.dorvavo.magclonerreader.datamodel.v5;

import com.dorvavo.magclonerreader.datamodel.Picker;

import java.util.ArrayList;

/**
 * One image of a gallery hotspot, with the hotspots on it (or null).
 */
public class IssueGalleryImage {
	public String OriginalPath;
	public ArrayList<Picker> ListGalleryPickerItems;
}
