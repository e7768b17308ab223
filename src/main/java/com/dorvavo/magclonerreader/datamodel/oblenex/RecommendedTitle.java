package com.dorvavo.magclonerreader.datamodel.oblenex;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.Magazine;

/**
 * A title recommended to the user. ReferredName names a title the user owns that it is popular
 * with, or is null.
 */
public class RecommendedTitle extends Magazine {
	public String ReferredName;

	public RecommendedTitle() {
	}

	protected RecommendedTitle(Parcel in) {
		super(in);
		ReferredName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(ReferredName);
	}

	public static final Parcelable.Creator<RecommendedTitle> CREATOR = new Parcelable.Creator<RecommendedTitle>() {
		@Override
		public RecommendedTitle createFromParcel(Parcel in) {
			return new RecommendedTitle(in);
		}

		@Override
		public RecommendedTitle[] newArray(int size) {
			return new RecommendedTitle[size];
		}
	};
}
