/*
 * Shows an issue's bookmarks as cards that reuse the home issue card layout. The cover is replaced
 * by the bookmarked page's low-resolution image, fetched from the issue URL. Each row is the
 * inflated card content wrapped in a CardLayout, and a recycled CardLayout is unwrapped to reach
 * its holder. The print, custom and price views are hidden, and the overflow button reports the
 * clicked position to the popup listener.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.utils.DownloadUtils;

import java.util.ArrayList;

import ui.adapters.holders.CardHolder;
import ui.adapters.listeners.PopupMenuListener;
import views.CardLayout;

public class BookmarkPageAdapter extends BaseAdapter {

	public int position;
	/**
	 * This field is static, so every instance shares the loader assigned by the most recently
	 * constructed adapter.
	 */
	public static ImageLoader downloader;
	private Context context;
	
	private static String pageLabel;
	private String pageText;
	private PopupMenuListener popupListener;
	private LayoutInflater inflater;
	private Issue issue;
	private ArrayList<Bookmark> bookmarks;
	
	public BookmarkPageAdapter(Context context, ArrayList<Bookmark> array, Issue issue,
			PopupMenuListener _popupListener) {
		this.bookmarks = array;
		this.issue = issue;
		
		this.context = context;
		inflater = LayoutInflater.from(context);
		downloader = ImageLoader.getInstance(context, 1, false); 

		pageLabel = context.getString(R.string.page);
		
		this.popupListener = _popupListener;
	}


	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CardHolder holder;
		CardLayout card;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.card_issue_home, parent, false);
			holder = new CardHolder(convertView);
			
			// The wrapper needs AbsListView layout params because the list sees the wrapper, not
			// the inflated card, as the row.
			card = new CardLayout(context);
			card.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
			card.addView(convertView);
			
			convertView.setTag(holder);
		} else {
			// A recycled view is the CardLayout returned below. Its first child carries the
			// CardHolder tag.
			card = (CardLayout) convertView;
			convertView = card.getChildAt(0);
			holder = (CardHolder) convertView.getTag();
		}
		

		holder.printButton.setVisibility(View.GONE);
		holder.customButton.setVisibility(View.GONE);
		holder.priceText.setVisibility(View.GONE);


		String coverUrl = issue.Url + "/low/"
				+ DownloadUtils.getPageFileName(bookmarks.get(position).page);

		// Cancelling the recycled row's pending request stops an older page image from landing in
		// this row.
		if(holder.coverRequest != null){
			holder.coverRequest.cancel();
		}
		
		holder.coverRequest = downloader.loadImage(coverUrl, holder.coverImage);

		pageText =  String.valueOf(bookmarks.get(position).page + 1);

		holder.primaryText.setText(pageLabel + " " + pageText);
		
		holder.overflowButton.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// Uses the position from this getView call. A new listener is set on every bind,
				// so a recycled row reports its current position.
				popupListener.onIssueClick(v, position);				
			}
		});

		return card;
	}


}
