package com.dorvavo.magclonerreader.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;

import java.util.ArrayList;

/**
 * Subscription state and offers of a title for the user.
 */
public class GetSubscriptions extends BaseJsonResponse {
	public GetSubscriptionsValue value;

	/** The offers, or null without a value. */
	public ArrayList<SubsInfoAppData> getSubsInfoAppData() {
		return value == null ? null : value.ListSubsInfoAppData;
	}

	/**
	 * A title's subscription state; also the element of Magazine.listActiveSubscriptionInfoAppData.
	 * Frequency is issues per year; AndroidAutorenewableExpiryTime is in ms since the epoch.
	 */
	public static class GetSubscriptionsValue implements Parcelable {
		public boolean HasActiveSubscription;
		public int SubsRemaining;
		public int Frequency;
		public Long AndroidAutorenewableExpiryTime;
		public ArrayList<SubsInfoAppData> ListSubsInfoAppData = new ArrayList<>();

		public GetSubscriptionsValue() {
		}

		public boolean hasFreeTrial() {
			for (SubsInfoAppData sub : ListSubsInfoAppData) {
				if (sub.HasFreeTrial) {
					return true;
				}
			}
			return false;
		}

		/** The longest free trial of the offers, in days. */
		public int getMaxFreeTrialLength() {
			int max = 0;
			for (SubsInfoAppData sub : ListSubsInfoAppData) {
				if (sub.HasFreeTrial && sub.TrialLenghtDays > max) {
					max = sub.TrialLenghtDays;
				}
			}
			return max;
		}

		/** Issues published during the longest free trial, at least one. */
		public int getFreeIssueForTrial() {
			return Math.max(1, getMaxFreeTrialLength() * Frequency / 365);
		}

		public String getSubButtonText() {
			return hasFreeTrial() ? "Free Trial" : "Subscribe";
		}

		protected GetSubscriptionsValue(Parcel in) {
			HasActiveSubscription = in.readInt() != 0;
			SubsRemaining = in.readInt();
			Frequency = in.readInt();
			AndroidAutorenewableExpiryTime = (Long) in.readValue(Long.class.getClassLoader());
			ListSubsInfoAppData = in.createTypedArrayList(SubsInfoAppData.CREATOR);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(HasActiveSubscription ? 1 : 0);
			dest.writeInt(SubsRemaining);
			dest.writeInt(Frequency);
			dest.writeValue(AndroidAutorenewableExpiryTime);
			dest.writeTypedList(ListSubsInfoAppData);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<GetSubscriptionsValue> CREATOR = new Parcelable.Creator<GetSubscriptionsValue>() {
			@Override
			public GetSubscriptionsValue createFromParcel(Parcel in) {
				return new GetSubscriptionsValue(in);
			}

			@Override
			public GetSubscriptionsValue[] newArray(int size) {
				return new GetSubscriptionsValue[size];
			}
		};
	}
}
