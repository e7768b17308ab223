/*
 * Renders a list of mixed data objects as uniform cards by first mapping each item into a small
 * CardData record, then binding that record to a shared CardHolder. The adapter's CardType is
 * fixed at construction. It drives both the one-time text layout tweaks made when a card is
 * inflated and which pricing branch runs on each bind. Covers load through the image loader after
 * the recycled card's previous request is cancelled. Prices come either from a stored value or
 * from an asynchronous lookup that writes into the price view later.
 */
package ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.network.image.RequestLoader;

import java.util.ArrayList;

import pm.util.CountryFlags;
import pm.views.PriceBadgeView;
import pricing.PriceFormatter;
import ui.adapters.holders.CardHolder;

/**
 * General purpose adapter for rendering titles and issues as cards.
 */
public class TitleCardAdapter<T> extends BaseAdapter
{
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private Context context;

    /**
     * Localized strings are read once; fromPrefix already ends with a space, so a price can follow
     * directly.
     */
    private String fromPrefix, popularPrefix, topSellingText;

    protected ArrayList<T> items;
    private CardType itemType;
    /**
     * When true, titles are prefixed with their one-based position.
     */
    private boolean showRanking;

    /**
     * Pixel height of an issue card, passed to the image loader with each cover request.
     */
    private int cardHeight;
    private PriceFormatter priceHelper;

    /**
     * Rank value sent with every cover request.
     */
    private static final int DEFAULT_RANK = 0;

    public TitleCardAdapter(Context context, ArrayList<T> items, CardType itemType, boolean showRanking) {
        this.showRanking = showRanking;
        this.itemType = itemType;

        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance(context, 1, false);
        cardHeight = context.getResources().getDimensionPixelSize(R.dimen.card_issue_height);
        priceHelper = PriceFormatter.getInstance(context);

        fromPrefix = context.getString(R.string.pm_from) + " ";
        popularPrefix = context.getString(R.string.pm_card_popular_with);
        topSellingText = context.getString(R.string.pm_card_top_selling_magazine);
    }

    /**
     * Replaces the whole list and asks the list view to rebind all rows; a null list shows as
     * empty.
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        CardHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_pm_issuemagazine, parent, false);
            holder = new CardHolder(convertView);

            // These tweaks happen only at inflation, and they stay valid for recycled cards
            // because every card in one adapter shares the same itemType.
            if (itemType == CardType.TITLE) {
                holder.secondaryText.setVisibility(View.GONE);
                holder.primaryText.setMinLines(2);
                holder.primaryText.setMaxLines(2);
            } else if (itemType == CardType.RECOMMENDED_TITLE) {
                holder.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_micro));
                holder.secondaryText.setSingleLine(false);
                holder.secondaryText.setMaxLines(2);
                holder.secondaryText.setMinLines(2);
                holder.primaryText.setMaxLines(1);
                holder.primaryText.setSingleLine(true);
            }
            convertView.setTag(holder);
        } else {
            holder = (CardHolder) convertView.getTag();
        }

        // Items that are neither Issue nor Magazine map to a record with null fields and zero
        // numbers.
        CardData cardData = toCardData(items.get(position));

        loadFlag(cardData.countryCode, holder.flagImage);
        // The returned request is stored back on the holder so the next bind of this card can
        // cancel it.
        holder.coverRequest = loadCover(cardData.url, holder.coverRequest, holder.coverImage);
        setTitle(cardData.title, position, holder.primaryText);
        setSubtitle(cardData.name, holder.secondaryText);
        setPrice(cardData.sku, cardData.pricingTier, cardData.humanPrice, holder);

        return convertView;
    }

    /**
     * Holds data needed to render a card
     */
    class CardData {
        /**
         * name is only set for issues and recommended titles; plain magazines leave it null.
         */
        String title, name, countryCode, url, sku, humanPrice;
        int pricingTier, id;
    }

    /**
     * Maps a datamodel POJO to CardData
     */
    private CardData toCardData(Object object) {
        CardData data = new CardData();

        if (object instanceof Issue) {
            Issue issue = (Issue) object;

            data.title = issue.TitleName;
            data.name = issue.Name;
            data.url = issue.Url;
            data.countryCode = issue.CountryCode;
            data.pricingTier = issue.PricingTier;
            data.humanPrice = issue.humanPrice;
            data.sku = issue.AndroidInAppPurchaseString;
            data.id = issue.Id;
        } else if (object instanceof Magazine) {
            Magazine magazine = (Magazine) object;

            data.title = magazine.getName();
            // The trailing slash is added because loadCover appends its suffix directly; issue
            // urls are used as given.
            data.url = magazine.ThumbnailUrl + "/";
            data.countryCode = magazine.CountryCode;
            data.sku = magazine.BasicSubInAppString;
            data.id = magazine.TitleId;

            // Check for title subclasses
            if (object instanceof RecommendedTitle) {
                RecommendedTitle title = (RecommendedTitle) object;

                // Example: ReferredName "X" gives the popular prefix, a space, then "X"; with no
                // referred name the top-selling text is used.
                if (title.ReferredName != null)
                    data.name = popularPrefix + " " + title.ReferredName;
                else
                    data.name = topSellingText;
            }
        }
        return data;
    }

    /**
     * Loads a flag image
     * @param code  Country code
     * @param flag  Flag ImageView
     */
    private void loadFlag(String code, ImageView flag) {
        CountryFlags.setFlagImage(context, code, flag);
    }

    /**
     * Cancels the previous cover request and loads a cover image
     */
    private RequestLoader.ImageRequest loadCover(String url,
                                               RequestLoader.ImageRequest coverRequest, ImageView coverImage) {
        // Cancelling first stops a slow load for the card's earlier item from replacing this
        // cover.
        if (coverRequest != null) {
            coverRequest.cancel();
        }

        try {
            coverRequest = imageLoader.loadImage(url + "low/0000.bin", coverImage, false, DEFAULT_RANK, cardHeight);
        } catch (Exception ex) {
            ex.printStackTrace();
            coverRequest = null;
        }
        return coverRequest;
    }

    /**
     * Binds title to view, prefixed with the ranking if enabled
     */
    private void setTitle(String title, int position, TextView titleText) {
        // Example: position 0 with ranking on shows "1. " before the title; with ranking off the
        // title is unchanged.
        String rank = "";
        if (showRanking)
            rank = ((position + 1) + ". ");

        titleText.setText(rank + title);
    }

    private void setSubtitle(String subTitle, TextView subTitleText) {
        subTitleText.setText(subTitle);
    }

    /**
     * Binds price
     */
    private void setPrice(String sku, int pricingTier, String humanPrice, CardHolder holder) {
        // Every view the card may show is reset first, since a recycled card may still hold
        // another item's price or visibility.
        holder.priceText.setText("");
        holder.printButton.setVisibility(View.GONE);
        holder.customButton.setVisibility(View.GONE);
        holder.overflowButton.setVisibility(View.GONE);
        holder.priceText.setVisibility(View.VISIBLE);
        holder.flagImage.setVisibility(View.VISIBLE);

        String price;

        switch (itemType) {
            case TITLE:
            case RECOMMENDED_TITLE:
                // Without a store sku a title shows no price, and the text cleared above stays
                // empty.
                if (sku == null || sku.equals("")) {
                    return;
                }

                // A saved price is used directly; if it returns null, priceHelper
                // fills priceText with the same prefix.
                price = PriceFormatter.getHumanPrice(context, sku);

                if (price != null) {
                    price = fromPrefix + price;
                    holder.priceText.setText(price);
                } else {
                    priceHelper.loadPrice(sku, holder.priceText, fromPrefix);
                }
                break;
            case ISSUES:
                // Tier 0 shows the purchased label and -1 the free label; any other tier shows the
                // issue's formatted price, but only when it has an sku.
                if (pricingTier == 0) {
                    holder.priceText.setText(R.string.pm_card_purchased);
                } else if (pricingTier == -1) {
                    holder.priceText.setText(R.string.pm_card_free);
                } else {
                    if (sku == null || sku.equals("")) {
                        return;
                    }
                    holder.priceText.setText(humanPrice);
                }
                break;
        }
    }

    private void bindNewFlag(int pricingTier, int id, PriceBadgeView flag) {
        CountryFlags.hideFlag(itemType == CardType.ISSUES, context, id, pricingTier, flag);
    }

    /**
     * Picks the card's text layout and pricing rules: TITLE hides the subtitle, RECOMMENDED_TITLE
     * gives it smaller two-line text, and ISSUES keeps the layout as inflated and prices by tier.
     */
    public enum CardType {
        TITLE,
        ISSUES,
        RECOMMENDED_TITLE
    }

}
