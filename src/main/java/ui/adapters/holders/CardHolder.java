/*
 * Caches the child views of one inflated card so adapters look them up once and reuse them when
 * the card is recycled. It also carries the card's current cover request, which binding code
 * cancels before starting a new load. Any view id missing from a given layout leaves its field
 * null.
 */
package ui.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.network.image.RequestLoader;

import views.PinProgressButton;

/**
 * Holder for the views of a card
 */
public class CardHolder {
    public ImageView coverImage, flagImage;
    public ImageButton overflowButton;
    public TextView primaryText, secondaryText, priceText;
    /**
     * Set and cancelled by adapters; null until the first cover load starts, or after one fails to
     * start.
     */
    public RequestLoader.ImageRequest coverRequest;
    public PinProgressButton printButton, customButton;


    public CardHolder(View view) {
        coverImage = (ImageView) view.findViewById(R.id.card_imageview_cover);
        primaryText = (TextView) view.findViewById(R.id.card_textview_primary);
        secondaryText = (TextView) view.findViewById(R.id.card_textview_secondary);
        priceText = (TextView) view.findViewById(R.id.card_textview_price);
        printButton = (PinProgressButton) view.findViewById(R.id.card_pinprogressbtn_print);
        customButton = (PinProgressButton) view.findViewById(R.id.card_pinprogressbtn_custom);
        overflowButton = (ImageButton) view.findViewById(R.id.card_imagebutton_overflow);
        flagImage = (ImageView) view.findViewById(R.id.card_imageview_flag);
    }
}
