/*
 * Turns a list of HomeViewItem rows into views for an Android list widget, building one of three
 * view classes per row and rebinding recycled ones. getItemViewType and getViewTypeCount tell the
 * list which recycled view fits each row. getView creates or reuses that view, keeps a ViewHolder
 * in its tag, then fills it according to the row's content type. setItems swaps the list without
 * calling notifyDataSetChanged.
 */
package pm.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dorvavo.magclonerreader.utils.Logger;

import java.util.ArrayList;

import pm.callbacks.HomeCallback;
import pm.views.HorizontalMagazineList;
import pm.views.IssueView;
import views.cards.RegisterCardView;

public class HomeAdapter extends BaseAdapter {

    private static final String TAG = "HomeAdapter";
    /**
     * Holds the caller's list reference as given; null is allowed and counts as zero rows.
     */
    private ArrayList<HomeViewItem> items;
    private Context context;
    private HomeCallback callback;

    public HomeAdapter(Context c, ArrayList<HomeViewItem> items, HomeCallback callback) {
        this.context = c;
        this.items = items;
        this.callback = callback;
    }

    public void setItems(ArrayList<HomeViewItem> homeData) {
        items = homeData;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to 0 (VIEW_TYPE_SHELF) when the list is null or the position is out of range,
        // because any exception from the lookup is swallowed.
        int type = 0;
        try {
            type = items.get(position).getViewType();
        } catch (Exception e) {
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of VIEW_TYPE_* values, 0 through 2, because the list uses each
        // getItemViewType result as an index into its recycle pools.
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HomeViewItem item = items.get(position);

        ViewHolder holder;
        // The list only hands back a recycled view of the type getItemViewType returned for this
        // row, so only the new-view branch needs to switch on the view type.
        if (convertView == null) {
            // Exactly one holder field is set, matching the view class built; the other two stay
            // null.
            holder = new ViewHolder();
            switch (item.getViewType()) {
                case HomeViewItem.VIEW_TYPE_SHELF:
                    convertView = new HorizontalMagazineList(context, callback);
                    holder.shelf = (HorizontalMagazineList) convertView;
                    break;
                case HomeViewItem.VIEW_TYPE_ITEM:
                    convertView = new IssueView(context);
                    holder.bannerView = (IssueView) convertView;
                    break;
                case HomeViewItem.VIEW_TYPE_CARD:
                    convertView = new RegisterCardView(context);
                    holder.card = (RegisterCardView) convertView;
                    break;
            }

            // The holder travels in the tag, so later binds of this recycled view reuse the typed
            // references without casting again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Binding switches on the content type, not the view type: TYPE_ISSUES, TYPE_MAGAZINES and
        // TYPE_RECOMMENDED use the shelf, TYPE_CARDS uses the card, and the rest use the
        // IssueView.
        try {
            switch (item.type) {
                case HomeViewItem.TYPE_ISSUES:
                    Logger.log(TAG, "GetView Issues");
                    // Shelves are sized to the parent's current width on every bind.
                    holder.shelf.setWidth(parent.getWidth());
                    // The category goes through only when present, which selects the overload that
                    // takes it.
                    if (item.category != null) {
                        holder.shelf.setIssues(item.issues,
                                item.showHeader, item.position,
                                item.showPrice, item.showDate,
                                item.showBadge, item.category);
                    } else {
                        holder.shelf.setIssues(item.issues, item.showHeader,
                                item.position, item.showPrice,
                                item.showDate, item.showBadge);
                    }
                    holder.shelf.setTitle(item.title, item.subtitle);
                    break;

                case HomeViewItem.TYPE_BANNER:
                    Logger.log(TAG, "GetView Banner");
                    // Only the first issue of the row's list becomes the banner; an empty list
                    // throws here and is caught below.
                    holder.bannerView.setBanner(item.issues.get(0), callback, item.category);
                    holder.bannerView.setTitle(item.title);
                    break;

                case HomeViewItem.TYPE_SINGLE_ISSUE:
                    Logger.log(TAG, "GetView Single Issue");
                    holder.bannerView.setIssue(item.issue, callback);
                    holder.bannerView.setTitle(item.title);
                    break;

                case HomeViewItem.TYPE_MAGAZINES:
                    Logger.log(TAG, "GetView Magazines");
                    holder.shelf.setWidth(parent.getWidth());
                    holder.shelf.setMagazines(item.magazines,
                            item.showHeader, item.position);
                    holder.shelf.setTitle(item.title, item.subtitle);
                    break;

                case HomeViewItem.TYPE_SINGLE_MAGAZINE:
                    Logger.log(TAG, "GetView Single Issue");
                    holder.bannerView.setMagazine(item.magazine, callback);
                    holder.bannerView.setTitle(item.title, item.subtitle);
                    break;

                case HomeViewItem.TYPE_CARDS:
                    // Set on every bind, so a recycled card view reports to its current row.
                    holder.card.setListener(item.registerListener);
                    holder.card.loadFreeIssues(context, parent.getWidth());
                    break;

                case HomeViewItem.TYPE_RECOMMENDED:
                    Logger.log(TAG, "GetView Recommended");
                    holder.shelf.setWidth(parent.getWidth());
                    holder.shelf.setRecommendedTitles(item.recommendedTitles, item.position);
                    holder.shelf.setTitle(item.title, item.subtitle);
                    break;
            }
        } catch (Exception e) {
            // Any exception while binding is logged with the row number, and the view is still
            // returned in whatever state the failed bind left it.
            Logger.e(TAG, "Row " + position + " not bound: " + e);
        }

        return convertView;
    }

    /**
     * The row view is itself the convertView, so each field holds that same object cast to its
     * class.
     */
    public class ViewHolder {
        public HorizontalMagazineList shelf;
        public IssueView bannerView;
        public views.cards.RegisterCardView card;
    }
}
