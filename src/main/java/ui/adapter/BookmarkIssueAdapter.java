/*
 * Binds a list of bookmarked issues to list rows, optionally mixing section header rows with
 * ordinary issue cards. Each item reports its own view type, which both picks the row layout and
 * tells the list which recycled rows may be reused for it. A row's child views are looked up once
 * and kept in a holder stored as the view tag. On every bind the holder is refilled with the
 * cover, the issue name and, where the layout has one, the header text.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.oblenex.PMBookmarkIssue;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;

import java.util.ArrayList;

import ui.adapters.ListenerHolder;

public class BookmarkIssueAdapter extends BaseAdapter
{
	private ArrayList<PMBookmarkIssue> issues;
	private ImageLoader imageLoader; 
	
	private LayoutInflater inflater;
	
	/**
	 * When false, every row uses the plain card layout, even for items of view type 0.
	 */
	private boolean isSectioned;
	
	public BookmarkIssueAdapter(Context context, ArrayList<PMBookmarkIssue> issues, boolean isSectioned)
	{
		this.issues = issues;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance(context, 1, false);
		this.isSectioned = isSectioned;
	}

	@Override
	public int getCount() {
		// A null list shows as empty instead of failing.
		return issues == null ? 0 : issues.size();
	}

	@Override
	public Object getItem(int position) {		
		return null;
	}

	@Override
	public long getItemId(int position) {		
		return 0;
	}

	/**
	 * Delegates to the item, so types must be 0 or 1 to fit the count of two below; the list only
	 * recycles a row into a position with the same type.
	 */
	public int getItemViewType(int position)
	{
		return(issues.get(position).getViewType());
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		BookmarkIssueHolder holder;
		
		if(convertView == null)
		{
			holder = new BookmarkIssueHolder();
			
			// View type 0 is a section header
			if(issues.get(position).getViewType() == 0 && isSectioned == true)
				convertView = inflater.inflate(R.layout.pm_bookmark_issue_card_header, parent, false);
			else
				convertView = inflater.inflate(R.layout.pm_bookmark_issue_card, parent, false);			
						
			holder.coverImage = (ImageView) convertView.findViewById(R.id.pmBookmarkIssueImage);
			holder.titleText = (TextView) convertView.findViewById(R.id.pmBookmarkIssueTextTitle);
			// If the inflated layout lacks this view, the lookup gives null and the header text is
			// skipped further down.
			holder.headerText = (TextView) convertView.findViewById(R.id.pmBookmarkIssueHeaderText);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (BookmarkIssueHolder) convertView.getTag();
		}
			
		// The fixed suffix is appended to the issue's base url to form the cover address.
		imageLoader.loadImage(issues.get(position).issueUrl +"low/0000.bin", holder.coverImage, false);
		
		holder.titleText.setText(issues.get(position).issueName);
		
		if(holder.headerText != null)
			holder.headerText.setText(issues.get(position).titleName);
	
		return convertView;
	}
	
	class BookmarkIssueHolder extends ListenerHolder
	{
		ImageView coverImage;
		TextView titleText, headerText;
	}

}
