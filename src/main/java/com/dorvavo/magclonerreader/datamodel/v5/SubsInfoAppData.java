/*
 * One subscription offer as the service sends it, plus price fields filled in by the client,
 * passed between components as a Parcel. Booleans travel as ints, 1 or 0, and are read back as
 * nonzero. Read and write must keep the same field order.
 */
package com.dorvavo.magclonerreader.datamodel.v5;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One subscription offer of a title.
 */
public class SubsInfoAppData implements Parcelable {
	public int SubscriptionId;
	public String InAppPurchaseString;
	public boolean IsAutorenewable;
	public int NumberOfIssues;
	public int NumberOfMonths;
	public boolean HasFreeTrial;
	/**
	 * This only counts when HasFreeTrial is set. GetSubscriptionsValue takes the longest one: with
	 * 30 days and Frequency 12, 30*12/365 = 0 in integer division, so getFreeIssueForTrial raises
	 * it to 1.
	 */
	public int TrialLenghtDays;

	// Set by the client.
	public String name;
	public String humanPrice;
	public long priceMicros;
	public String currencyLocale;

	public SubsInfoAppData() {
	}

	protected SubsInfoAppData(Parcel in) {
		SubscriptionId = in.readInt();
		InAppPurchaseString = in.readString();
		IsAutorenewable = in.readInt() != 0;
		NumberOfIssues = in.readInt();
		NumberOfMonths = in.readInt();
		HasFreeTrial = in.readInt() != 0;
		TrialLenghtDays = in.readInt();
		name = in.readString();
		humanPrice = in.readString();
		priceMicros = in.readLong();
		currencyLocale = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(SubscriptionId);
		dest.writeString(InAppPurchaseString);
		dest.writeInt(IsAutorenewable ? 1 : 0);
		dest.writeInt(NumberOfIssues);
		dest.writeInt(NumberOfMonths);
		dest.writeInt(HasFreeTrial ? 1 : 0);
		dest.writeInt(TrialLenghtDays);
		dest.writeString(name);
		dest.writeString(humanPrice);
		dest.writeLong(priceMicros);
		dest.writeString(currencyLocale);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SubsInfoAppData> CREATOR = new Parcelable.Creator<SubsInfoAppData>() {
		@Override
		public SubsInfoAppData createFromParcel(Parcel in) {
			return new SubsInfoAppData(in);
		}

		@Override
		public SubsInfoAppData[] newArray(int size) {
			return new SubsInfoAppData[size];
		}
	};
}
