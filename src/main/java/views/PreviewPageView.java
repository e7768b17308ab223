/*
 * Upsell page that inflates its layout once in the constructor and is filled by bind, which loads
 * a page image, sets the offer text and wires the buy and subscribe buttons to a PageListener. The
 * view only reports the choice; the listener decides what buying or subscribing does.
 */
package views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.utils.DownloadUtils;

/**
 * Last page of a preview: the next page of the issue behind an offer to buy the issue or, when
 * asked for, to subscribe.
 */
public class PreviewPageView extends FrameLayout {

    public PreviewPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.preview_upsell_page, this, true);
    }

    public void bind(Issue issue, Magazine magazine, Activity activity, int page,
                     final PageListener listener, boolean showSubscriptions) {
        // The image URL is the issue's base Url plus "mid/" plus the page file name from
        // DownloadUtils, so Url is expected to end with a slash.
        ImageLoader.getInstance(activity, 1, true).loadImage(
                issue.Url + "mid/" + DownloadUtils.getPageFileName(page),
                (ImageView) findViewById(R.id.preview_upsell_image));
        ((TextView) findViewById(R.id.preview_upsell_text)).setText(
                getContext().getString(R.string.preview_upsell_text, issue.TitleName));

        Button buy = (Button) findViewById(R.id.preview_upsell_buy);
        // Without a price, the buy button keeps its layout text.
        if (issue.humanPrice != null) {
            buy.setText(getContext().getString(R.string.dialog_buy_issue) + " " + issue.humanPrice);
        }
        buy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIssueSelected();
            }
        });

        Button subscribe = (Button) findViewById(R.id.preview_upsell_subscribe);
        subscribe.setVisibility(showSubscriptions ? VISIBLE : GONE);
        // The listener is attached even when the button is hidden; showSubscriptions controls only
        // its visibility.
        subscribe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSubscribeSelected();
            }
        });
    }

    public interface PageListener {
        void onIssueSelected();

        void onSubscribeSelected();
    }
}
