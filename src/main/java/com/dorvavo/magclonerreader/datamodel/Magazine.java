/*
 * Holds one title, filled from JSON, from explicit values, or from the title data an Issue
 * carries, and passed between components as a Parcel. The Parcel constructor and writeToParcel
 * keep one field order. RecommendedTitle parcels as this whole layout followed by its own field,
 * so both sides here must stay in step for it too.
 */
package com.dorvavo.magclonerreader.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A title. ThumbnailUrl is its cover folder (no trailing "/"). listActiveSubscriptionInfoAppData
 * is null unless the user has or had a subscription to it.
 */
public class Magazine implements Parcelable {
	public String Guid;
	public int TitleId;
	public String Name;
	public String TitleSynopsis;
	public String CountryCode;
	public String LanguageCode;
	public String ThumbnailUrl;
	public String BasicSubInAppString;
	public String AndroidLink;
	public String AmazonLink;
	public ArrayList<GetSubscriptions.GetSubscriptionsValue> listActiveSubscriptionInfoAppData;

	public Magazine() {
	}

	/**
	 * The parameter order differs from the field order: titleId comes after countryCode.
	 */
	public Magazine(String guid, String name, String titleSynopsis, String countryCode, int titleId,
			String languageCode, String thumbnailUrl, String basicSubInAppString, String androidLink,
			String amazonLink) {
		Guid = guid;
		Name = name;
		TitleSynopsis = titleSynopsis;
		CountryCode = countryCode;
		TitleId = titleId;
		LanguageCode = languageCode;
		ThumbnailUrl = thumbnailUrl;
		BasicSubInAppString = basicSubInAppString;
		AndroidLink = androidLink;
		AmazonLink = amazonLink;
	}

	/** The title of an issue, from the title data the issue carries. */
	public Magazine(Issue issue) {
		Guid = issue.TitleGuid;
		TitleId = issue.TitleId;
		Name = issue.TitleName;
		TitleSynopsis = issue.TitleSynopsis;
		CountryCode = issue.CountryCode;
		ThumbnailUrl = issue.Url;
	}

	public String getName() {
		return Name;
	}

	public String getLowCoverUrl() {
		// The method adds the slash itself: "titles/7" gives "titles/7/low/0000.bin".
		return ThumbnailUrl + "/low/0000.bin";
	}

	protected Magazine(Parcel in) {
		Guid = in.readString();
		TitleId = in.readInt();
		Name = in.readString();
		TitleSynopsis = in.readString();
		CountryCode = in.readString();
		LanguageCode = in.readString();
		ThumbnailUrl = in.readString();
		BasicSubInAppString = in.readString();
		AndroidLink = in.readString();
		AmazonLink = in.readString();
		// A null list written by writeToParcel reads back as null, so a title with no subscription
		// stays null.
		listActiveSubscriptionInfoAppData = in.createTypedArrayList(GetSubscriptions.GetSubscriptionsValue.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Guid);
		dest.writeInt(TitleId);
		dest.writeString(Name);
		dest.writeString(TitleSynopsis);
		dest.writeString(CountryCode);
		dest.writeString(LanguageCode);
		dest.writeString(ThumbnailUrl);
		dest.writeString(BasicSubInAppString);
		dest.writeString(AndroidLink);
		dest.writeString(AmazonLink);
		dest.writeTypedList(listActiveSubscriptionInfoAppData);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This builds plain Magazine objects. RecommendedTitle has its own CREATOR, so it is not cut
	 * down to this type.
	 */
	public static final Parcelable.Creator<Magazine> CREATOR = new Parcelable.Creator<Magazine>() {
		@Override
		public Magazine createFromParcel(Parcel in) {
			return new Magazine(in);
		}

		@Override
		public Magazine[] newArray(int size) {
			return new Magazine[size];
		}
	};
}
