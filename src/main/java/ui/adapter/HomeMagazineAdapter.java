/*
 * Shows magazines as home-screen cards, reusing the shared issue-adapter base for its inflater,
 * image loader, popup menu handling and grayscale paint. Each bind hides the card's buttons and
 * price, swaps in the magazine's cover and name, and wires the overflow button to the row's
 * position. Archived magazines are drawn through a hardware layer with the grayscale paint. That
 * check runs on every bind and resets the layer for rows that are not archived.
 */
package ui.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;

import java.util.ArrayList;

import storage.ArchiveManager;
import ui.adapters.BaseIssueAdapter;
import ui.adapters.listeners.PopupMenuListener;
import ui.adapters.holders.CardHolder;

@SuppressLint("NewApi")
@TargetApi(11)
public class HomeMagazineAdapter extends BaseIssueAdapter
{
    private ArrayList<Magazine> magazines;

    public HomeMagazineAdapter(Context context,
                               ArrayList<Magazine> magazines, PopupMenuListener onPopupMenuCalled) {
        this.magazines = magazines;
        this.context = context;
        popupListener = onPopupMenuCalled;
        inflater = LayoutInflater.from(context);
        downloader = ImageLoader.getInstance(context, 1, false);
        // Must run before any bind, since getView passes grayscalePaint to archived rows.
        initGrayscalePaint();
    }

    @Override
    public int getCount() {
        return magazines.size();
    }

    @Override
    public Object getItem(int position) {
        return magazines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CardHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.card_issue_home, parent, false);
            holder = new CardHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CardHolder) convertView.getTag();
        }

        holder.printButton.setVisibility(View.GONE);
        holder.customButton.setVisibility(View.GONE);
        // A recycled card may still have a cover load pending for its old magazine; cancelling it
        // keeps that image from landing on this row.
        if (holder.coverRequest != null) {
            holder.coverRequest.cancel();
        }
        holder.coverRequest = downloader.loadImage(magazines.get(position).getLowCoverUrl(), holder.coverImage, false);
        holder.primaryText.setText(magazines.get(position).getName());
        holder.priceText.setVisibility(View.GONE);

        bindPopupButton(holder.overflowButton, position);

        // Both branches are needed, since a recycled card that was grayed for an archived magazine
        // would otherwise stay gray.
        if (ArchiveManager.isMagazineArchived(context, magazines.get(position)))
            convertView.setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint);
        else
            convertView.setLayerType(View.LAYER_TYPE_NONE, null);

        return convertView;
    }

}
