package views;

import android.content.Context;
import android.widget.FrameLayout;

import com.axelspringer.lossimsrevista.R;

/**
 * Frame that draws a card background around the one view it wraps.
 */
public class CardLayout extends FrameLayout {

    public CardLayout(Context context) {
        super(context);
        setBackgroundResource(R.drawable.card_background);
    }
}
