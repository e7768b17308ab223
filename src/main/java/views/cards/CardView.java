/*
 * A card view that shows one magazine, issue or recommended title as a cover image, title lines,
 * country flag and price. Each constructor inflates the layout once through initViews, and one of
 * the bind methods then fills it, so a single card can be bound again to new data. Each bind
 * starts a cover load through loadCover, which cancels the card's previous image request so a late
 * response cannot land on reused views. The overflow button's click handler captures the bound
 * object and passes it to popupMenuListener, which is read at click time rather than at bind time.
 */
package views.cards;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.network.image.RequestLoader;
import com.dorvavo.magclonerreader.utils.DownloadUtils;

import pricing.PriceFormatter;

import pm.util.CountryFlags;
import pm.views.PriceBadgeView;

import ui.adapters.listeners.PopupMenuListener;

import views.PinProgressButton;

public class CardView extends FrameLayout {

    public ImageButton overflowButton;
    private ImageView coverView;
    private TextView primaryText;
    private TextView secondaryText;
    private PriceBadgeView badgeView;
    private TextView priceText;
    private ImageView flagView;
    private PinProgressButton printButton, customButton;
    protected PopupMenuListener popupMenuListener;
    private ImageLoader imageLoader;
    private int coverHeight;
    /**
     * Handle of the latest cover load, kept only so that the next loadCover can cancel it.
     */
    private RequestLoader.ImageRequest imageRequest;
    /**
     * Set by bindIssue or setIssue, and read by updatePinButtons to look up download progress.
     */
    private Issue issue;
    private static final int DEFAULT_TIER = 0; //Purchased
    private Magazine magazine;


    public CardView(Context context) {
        super(context);
        initViews(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * The layout is attached to this view, so every findViewById below resolves against the card
     * itself. Every constructor runs this, so all the view fields are non-null once the card
     * exists.
     */
    private void initViews(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.card_pm_issuemagazine, this, true);

        coverView = (ImageView) findViewById(R.id.card_imageview_cover);
        primaryText = (TextView) findViewById(R.id.card_textview_primary);
        secondaryText = (TextView) findViewById(R.id.card_textview_secondary);
        overflowButton = (ImageButton) findViewById(R.id.card_imagebutton_overflow);
        overflowButton.setVisibility(GONE);

        priceText = (TextView) findViewById(R.id.card_textview_price);

        flagView = (ImageView) findViewById(R.id.card_imageview_flag);
        flagView.setVisibility(VISIBLE);

        printButton = (PinProgressButton) findViewById(R.id.card_pinprogressbtn_print);
        customButton = (PinProgressButton) findViewById(R.id.card_pinprogressbtn_custom);
        printButton.setVisibility(GONE);
        customButton.setVisibility(GONE);

        imageLoader = ImageLoader.getInstance(context, 1, false);
        // The cover height is read from resources once and handed to every image request, so
        // covers are fetched at the card's pixel height.
        coverHeight = getResources().getDimensionPixelSize(R.dimen.card_issue_height);
    }


    /**
     * The overflow handlers look this field up when they are clicked, so setting it before or
     * after a bind works the same way.
     */
    public void setPopupMenuListener(PopupMenuListener onPopupMenuCalled) {
        popupMenuListener = onPopupMenuCalled;
    }

    /**
     * The secondary line is hidden here, so primaryText reserves two lines for the name instead.
     */
    public void bindMagazine(final Magazine magazine, boolean rank, int index) {
        this.magazine = magazine;
        printButton.setVisibility(GONE);
        customButton.setVisibility(GONE);
        secondaryText.setVisibility(GONE);
        primaryText.setMinLines(2);

        loadCover(magazine.getLowCoverUrl());
        String rankingNumber = "";
        // With rank true and index 0 the title reads "1. " plus the magazine name, so the index is
        // zero-based.
        if (rank) {
            rankingNumber = (index + 1) + ". ";
        }
        primaryText.setText(rankingNumber + magazine.getName());
        CountryFlags.setFlagImage(getContext(), magazine.CountryCode, flagView);
        // Clearing first means the previous binding's price does not stay visible while an
        // asynchronous price load is pending.
        priceText.setText("");
        if (magazine.BasicSubInAppString != null && !magazine.BasicSubInAppString.equals("")) {
            String price = PriceFormatter.getHumanPrice(getContext(), magazine.BasicSubInAppString);
            if (price != null) {
                price = getContext().getString(R.string.pm_from) + " " + price;
                priceText.setText(price);
            } else {
                try {
                    Activity activity = (Activity) getContext();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                PriceFormatter priceFormatter = PriceFormatter.getInstance(getContext());
                                priceFormatter.loadPrice(magazine.BasicSubInAppString, priceText, getContext().getString(R.string.pm_from) + " ");
                            }
                        });
                    }
                } catch (Exception ex) {
                }
            }
        } else {
            priceText.setText("");
        }

        overflowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupMenuListener != null) {
                    popupMenuListener.onMagazineClick(v, magazine);
                }
            }
        });



    }

    /**
     * The card shows tier 0 as purchased and -1 as free, and any other tier gets the formatted
     * in-app price. With a null issue only the price is cleared, and the cover and texts from the
     * previous binding stay as they were.
     */
    public void bindIssue(final Issue issue, boolean rank, int index) {
        this.issue = issue;
        secondaryText.setVisibility(VISIBLE);
        primaryText.setMinLines(1);

        if (issue != null) {
            loadCover(issue.getLowCoverUrl());

            String rankingNumber = "";
            if (rank) {
                rankingNumber = (index + 1) + ". ";
            }
            primaryText.setText(rankingNumber + issue.TitleName);
            secondaryText.setText(issue.Name);
            CountryFlags.setFlagImage(getContext(), issue.CountryCode, flagView);

            if (issue.PricingTier == 0) {
                priceText.setText(R.string.pm_card_purchased);
            } else {
                if (issue.PricingTier == -1) {
                    priceText.setText(R.string.pm_card_free);
                } else {
                    // The formatted price is also stored on the issue, so other code holding the
                    // same Issue can reuse it without formatting it again.
                    issue.humanPrice = PriceFormatter.getHumanPrice(getContext(), issue.AndroidInAppPurchaseString);
                    priceText.setText(issue.humanPrice);
                }
            }

            overflowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupMenuListener != null) {
                        popupMenuListener.onIssueInfoClick(v, issue);
                    }
                }
            });

        } else {
            priceText.setText("");
        }
    }

    /**
     * Binds data from a RecommendedTitle object.
     */
    public void bindRecommendedTitle(final RecommendedTitle title) {
        // Only primaryText's minimum line count is reset by the other bind methods, so the size
        // and line limits set below stay in effect if this card is rebound later.
        printButton.setVisibility(GONE);
        customButton.setVisibility(GONE);
        secondaryText.setVisibility(VISIBLE);
        primaryText.setMinLines(1);

        if (title != null) {
            loadCover(title.getLowCoverUrl());
            primaryText.setText(title.getName());
            // A referrer name gives the "popular with" line, and without one the card falls back
            // to the top-selling text.
            if (title.ReferredName != null) {
                String popularWith = getContext().getString(R.string.pm_card_popular_with);
                secondaryText.setText(popularWith +" "+ title.ReferredName);
            } else {
                secondaryText.setText(R.string.pm_card_top_selling_magazine);

            }
            // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being
            // scaled a second time.
            secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_micro));
            secondaryText.setSingleLine(false);
            secondaryText.setMinLines(2);
            secondaryText.setMaxLines(2);

            primaryText.setMaxLines(1);
            primaryText.setSingleLine(true);
            priceText.setText("");
            CountryFlags.setFlagImage(getContext(), title.CountryCode, flagView);
            overflowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupMenuListener != null) {
                        popupMenuListener.onMagazineClick(v, title);
                    }
                }
            });
        }
    }

    /**
     * Only the name and cover are set here. Text visibility, the price and the flag keep whatever
     * an earlier bind left in them.
     */
    public void bindMagazineSummary(Magazine magazine) {

        this.magazine = magazine;
        printButton.setVisibility(GONE);
        customButton.setVisibility(GONE);
        primaryText.setText(magazine.getName());

        loadCover(magazine.getLowCoverUrl());
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    /**
     * Cancelling before the new request means that, when a recycled card is rebound quickly, only
     * the most recent URL can fill coverView.
     */
    private void loadCover(String url) {
        // Cancel any old image request
        if (imageRequest != null) {
            imageRequest.cancel();
        }

        // Request this cover
        imageRequest = imageLoader.loadImage(url, coverView, false, 0, coverHeight);
    }

    /**
     * Progress comes from DownloadUtils for the stored issue. The button shows as checked once
     * progress is above zero, and any exception leaves it unchanged.
     */
    private void updatePinButtons(PinProgressButton pinBtn, PinProgressButton pinBtnCustom) {
        try {
            pinBtn.setProgress(DownloadUtils.getDownloadProgress(getContext(), issue));
            pinBtn.setChecked(pinBtn.getProgress() > 0);
        } catch (Exception ex) {
        }
    }
}
