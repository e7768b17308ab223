/*
 * A Parcelable store category. Its parcel holds Id, Name, then the subcategory list, and the
 * Parcel constructor reads them back in that same order.
 */
package com.dorvavo.magclonerreader.datamodel.oblenex;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A store category with its subcategories.
 */
public class StoreCategory implements Parcelable {
	public int Id;
	public String Name;
	public ArrayList<StoreSubCategory> SubCategories;

	public StoreCategory() {
	}

	protected StoreCategory(Parcel in) {
		Id = in.readInt();
		Name = in.readString();
		// Each subcategory is rebuilt through StoreSubCategory.CREATOR, so that class's layout
		// nests inside this one.
		SubCategories = in.createTypedArrayList(StoreSubCategory.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(Name);
		dest.writeTypedList(SubCategories);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<StoreCategory> CREATOR = new Parcelable.Creator<StoreCategory>() {
		@Override
		public StoreCategory createFromParcel(Parcel in) {
			return new StoreCategory(in);
		}

		@Override
		public StoreCategory[] newArray(int size) {
			return new StoreCategory[size];
		}
	};
}
