/*
 * Holds one issue and passes it between components as a Parcel. The Parcel constructor reads every
 * field in exactly the order writeToParcel writes it, so a new field must go in at the same place
 * on both sides. The five flags travel packed in one boolean array. The price fields set by the
 * client travel with the rest.
 */
package com.dorvavo.magclonerreader.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One issue as the service sends it, with its title's data. PricingTier 0 means owned, -1 free,
 * above 0 a paid tier. Url is the issue's content folder and ends with "/".
 */
public class Issue implements Parcelable {
	public int Id;
	public String Guid;
	public String Name;
	public int TitleId;
	public String TitleGuid;
	public String TitleName;
	public String TitleSynopsis;
	public String IssueSynopsis;
	public String CountryCode;
	public String ContentSubCategoryName;
	public String Url;
	public String AndroidInAppPurchaseString;
	public String AmazonSku;
	public int PricingTier;
	/** The number of pages, as the service sends it. */
	public int NumberOfPages;
	public boolean Free;
	public boolean IsSpecial;
	public boolean Custom;
	public boolean CustomOnly;
	public boolean CustomRetina;
	public ArrayList<Integer> PreviewPages;

	// Set by the client from the store's price list.
	public String humanPrice;
	public long priceMicros;
	public String currencyLocale;

	public Issue() {
	}

	/**
	 * Only tier 0 counts; a free issue (tier -1) is not owned by this test.
	 */
	public boolean isOwned() {
		return PricingTier == 0;
	}

	/**
	 * This relies on Url ending with "/": "issues/12/" gives "issues/12/low/0000.bin".
	 */
	public String getLowCoverUrl() {
		return Url + "low/0000.bin";
	}

	public String getMidCoverUrl() {
		return Url + "mid/0000.bin";
	}

	protected Issue(Parcel in) {
		Id = in.readInt();
		Guid = in.readString();
		Name = in.readString();
		TitleId = in.readInt();
		TitleGuid = in.readString();
		TitleName = in.readString();
		TitleSynopsis = in.readString();
		IssueSynopsis = in.readString();
		CountryCode = in.readString();
		ContentSubCategoryName = in.readString();
		Url = in.readString();
		AndroidInAppPurchaseString = in.readString();
		AmazonSku = in.readString();
		PricingTier = in.readInt();
		NumberOfPages = in.readInt();
		// The length must match the five flags that writeToParcel writes, because Parcel rejects
		// an array of another length.
		boolean[] flags = new boolean[5];
		in.readBooleanArray(flags);
		Free = flags[0];
		IsSpecial = flags[1];
		Custom = flags[2];
		CustomOnly = flags[3];
		CustomRetina = flags[4];
		// A null list is written as null and reads back as null.
		PreviewPages = in.readArrayList(Integer.class.getClassLoader());
		humanPrice = in.readString();
		priceMicros = in.readLong();
		currencyLocale = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(Id);
		dest.writeString(Guid);
		dest.writeString(Name);
		dest.writeInt(TitleId);
		dest.writeString(TitleGuid);
		dest.writeString(TitleName);
		dest.writeString(TitleSynopsis);
		dest.writeString(IssueSynopsis);
		dest.writeString(CountryCode);
		dest.writeString(ContentSubCategoryName);
		dest.writeString(Url);
		dest.writeString(AndroidInAppPurchaseString);
		dest.writeString(AmazonSku);
		dest.writeInt(PricingTier);
		dest.writeInt(NumberOfPages);
		// The array's order fixes the indexes read back: Free 0, IsSpecial 1, Custom 2, CustomOnly
		// 3, CustomRetina 4.
		dest.writeBooleanArray(new boolean[]{Free, IsSpecial, Custom, CustomOnly, CustomRetina});
		dest.writeList(PreviewPages);
		dest.writeString(humanPrice);
		dest.writeLong(priceMicros);
		dest.writeString(currencyLocale);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android needs this static CREATOR field to rebuild an Issue from a Parcel.
	 */
	public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
		@Override
		public Issue createFromParcel(Parcel in) {
			return new Issue(in);
		}

		@Override
		public Issue[] newArray(int size) {
			return new Issue[size];
		}
	};
}
