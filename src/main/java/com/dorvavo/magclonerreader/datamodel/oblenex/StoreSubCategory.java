/*
 * A Parcelable pair of id and name, written and read as an int and then a string; both sides must
 * keep that order.
 */
package com.dorvavo.magclonerreader.datamodel.oblenex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subcategory of a store category.
 */
public class StoreSubCategory implements Parcelable {
	public int Id;
	public String Name;

	public StoreSubCategory() {
	}

	protected StoreSubCategory(Parcel in) {
		Id = in.readInt();
		Name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(Name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * StoreCategory uses this to rebuild its subcategory list from a Parcel.
	 */
	public static final Parcelable.Creator<StoreSubCategory> CREATOR = new Parcelable.Creator<StoreSubCategory>() {
		@Override
		public StoreSubCategory createFromParcel(Parcel in) {
			return new StoreSubCategory(in);
		}

		@Override
		public StoreSubCategory[] newArray(int size) {
			return new StoreSubCategory[size];
		}
	};
}
