package com.dorvavo.magclonerreader.datamodel;

import com.dorvavo.magclonerreader.datamodel.v5.IssueGalleryImage;

import java.util.ArrayList;

/**
 * A hotspot or link on a page. LinkTypeId: 2 go to page (Name is the page, e.g. "12b"), 4/16
 * video, 8/512 gallery, 256 audio, 2048 show overlay, 16384 zipped HTML, 32768 toggle overlays,
 * 65536 close overlay. Hyperlink is the media URL.
 */
public class Picker {
	public int Id;
	public int PickerElementId;
	public int OverlayParentId;
	public int LinkTypeId;
	public String Name;
	public String Hyperlink;
	public int PageNumber;
	public boolean IsFullScreenHotSpot;
	public ArrayList<Integer> ListOverlayItems;
	public ArrayList<IssueGalleryImage> ListIssueGalleryImageAppData;
	/** The hotspot's area on its page, as fractions of the page's width and height. */
	public float X, Y, Width, Height;

	// Set by the reader.
	public boolean isHotSpotVisible;

	public boolean IsFullScreenHotSpot() {
		return IsFullScreenHotSpot;
	}
}
