/*
 * Describes one home-screen row: a content type, the payload that type uses, display flags, a
 * title and subtitle, and a sort position. The payload is an issue list, a magazine list, a single
 * issue or magazine, recommended titles, or a card listener. getViewType collapses the seven
 * content types into three view classes for HomeAdapter. compareTo orders rows by position, and
 * the Parcelable code writes and reads the same fields in the same order.
 */
package pm.adapters;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.datamodel.oblenex.StoreCategory;

import java.util.ArrayList;

import views.cards.RegisterCardView.RegisterListener;

public class HomeViewItem implements Parcelable, Comparable {

    /**
     * Content types, stored in type and switched on by HomeAdapter when binding.
     */
    public static final int TYPE_ISSUES = 0;
    public static final int TYPE_BANNER = 1;
    public static final int TYPE_SINGLE_ISSUE = 2;
    public static final int TYPE_MAGAZINES = 3;
    public static final int TYPE_SINGLE_MAGAZINE = 4;
    public static final int TYPE_CARDS = 5;
    public static final int TYPE_RECOMMENDED = 6;

    /**
     * View classes; HomeAdapter reports these values as view types, so they must stay contiguous
     * from 0.
     */
    public static final int VIEW_TYPE_SHELF = 0;
    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_CARD = 2;

    public ArrayList<Issue> issues;
    public ArrayList<Magazine> magazines;
    public Issue issue;
    public Magazine magazine;
    public boolean showHeader;
    /**
     * Sort key for compareTo, also passed to shelf views when bound.
     */
    public int position;
    public boolean showPrice;
    public boolean showDate;
    public boolean showBadge;
    public StoreCategory category;
    public String title;
    public String subtitle;
    public int type;
    /**
     * Not written to the parcel, so an item rebuilt from a Parcel has it null.
     */
    public RegisterListener registerListener;
    public ArrayList<RecommendedTitle> recommendedTitles;

    @Override
    public int compareTo(Object other) {
        // Throws ClassCastException if other is not a HomeViewItem.
        return comparePosition((HomeViewItem) other);
    }

    public int getViewType() {
        // For example, TYPE_RECOMMENDED (6) maps to VIEW_TYPE_SHELF (0). TYPE_BANNER,
        // TYPE_SINGLE_ISSUE and TYPE_SINGLE_MAGAZINE fall to VIEW_TYPE_ITEM, and so does any
        // unlisted type.
        if (type == TYPE_CARDS) {
            return VIEW_TYPE_CARD;
        } else if (type == TYPE_ISSUES || type == TYPE_MAGAZINES || type == TYPE_RECOMMENDED) {
            return VIEW_TYPE_SHELF;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    public int comparePosition(HomeViewItem another) {
        // Sorts ascending: positions 3 and 5 give -2, so the row at 3 comes first, and equal
        // positions give 0.
        return position - another.position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in HomeViewItem(Parcel) exactly; a Parcel has no
        // field names, so any reordering silently shifts values.
        dest.writeTypedList(issues);
        dest.writeTypedList(magazines);
        dest.writeParcelable(issue, flags);
        dest.writeParcelable(magazine, flags);
        // Booleans go through writeValue as boxed values with a type tag, and the constructor
        // reads them back as Boolean and unboxes them.
        dest.writeValue(this.showHeader);
        dest.writeInt(this.position);
        dest.writeValue(this.showPrice);
        dest.writeValue(this.showDate);
        dest.writeValue(this.showBadge);
        dest.writeParcelable(this.category, flags);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeInt(this.type);
        dest.writeTypedList(recommendedTitles);
    }

    public HomeViewItem() {
    }

    public HomeViewItem(Parcel in) {
        // Each list is created before reading, so a null list written by writeTypedList comes back
        // empty rather than null.
        this.issues = new ArrayList<>();
        in.readTypedList(this.issues, Issue.CREATOR);
        this.magazines = new ArrayList<>();
        in.readTypedList(this.magazines, Magazine.CREATOR);
        this.issue = in.readParcelable(Issue.class.getClassLoader());
        this.magazine = in.readParcelable(Magazine.class.getClassLoader());
        this.showHeader = (Boolean) in.readValue(null);
        this.position = in.readInt();
        this.showPrice = (Boolean) in.readValue(null);
        this.showDate = (Boolean) in.readValue(null);
        this.showBadge = (Boolean) in.readValue(null);
        this.category = in.readParcelable(StoreCategory.class.getClassLoader());
        this.title = in.readString();
        this.subtitle = in.readString();
        this.type = in.readInt();
        this.recommendedTitles = new ArrayList<>();
        in.readTypedList(this.recommendedTitles, RecommendedTitle.CREATOR);
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<HomeViewItem> CREATOR = new Parcelable.Creator<HomeViewItem>() {
        public HomeViewItem createFromParcel(Parcel source) {
            return new HomeViewItem(source);
        }

        public HomeViewItem[] newArray(int size) {
            return new HomeViewItem[size];
        }
    };
}
