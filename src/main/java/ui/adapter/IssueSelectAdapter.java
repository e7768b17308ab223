/*
 * Fills a list with selectable issue cards showing cover, title name, synopsis, issue name and
 * country flag. Rows are inflated once, their child views cached in a holder kept as the view tag,
 * and refilled for each position. The holder also keeps the running cover request, so a recycled
 * row can drop the load it started for an earlier issue.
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
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;

import java.util.ArrayList;

import pm.util.CountryFlags;
import ui.adapters.ListenerHolder;

public class IssueSelectAdapter extends BaseAdapter
{
	/**
	 * Kept for the flag lookup, which needs a context on every bind.
	 */
	private Context context;
	private ArrayList<Issue> issues;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	
	public IssueSelectAdapter(Context context, ArrayList<Issue> issues)
	{
		this.context = context;
		this.issues = issues;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance(context, 1, false);
	}

	@Override
	public int getCount() {
		// Assumes a non-null list; a null one fails here.
		return issues.size();
	}

	@Override
	public Object getItem(int position) {		
		// getView reads items straight from the list, so binding uses neither this nor getItemId.
		return null;
	}

	@Override
	public long getItemId(int position) {		
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		IssueSelectHolder holder;
		
		if(convertView == null)
		{
			holder = new IssueSelectHolder();
			
			convertView = inflater.inflate(R.layout.pm_register_issue_select_card, parent, false);			
						
			holder.coverImage = (ImageView) convertView.findViewById(R.id.pm_register_issue_select_card_image);
			holder.titleText = (TextView) convertView.findViewById(R.id.pm_register_issue_select_card_titlename);
			holder.synopsisText = (TextView) convertView.findViewById(R.id.pm_register_issue_select_card_titlesynopsis);
			holder.issueNameText = (TextView) convertView.findViewById(R.id.pm_register_issue_select_card_issuename);
			holder.flagImage = (ImageView) convertView.findViewById(R.id.pm_register_issue_select_card_flag);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (IssueSelectHolder) convertView.getTag();
		}
		
		// coverRequest holds the request from this holder's previous bind. Cancelling it stops
		// an old cover from overwriting the new one in a recycled row.
		if(holder.coverRequest != null)
			holder.coverRequest.cancel();
			
		holder.coverRequest = imageLoader.loadImage(issues.get(position).getLowCoverUrl(), holder.coverImage);
		holder.titleText.setText(issues.get(position).TitleName);
		holder.synopsisText.setText(issues.get(position).TitleSynopsis);
		holder.issueNameText.setText(issues.get(position).Name);
		
		// The flag is set from the issue's country code on every bind, so a recycled row does not
		// keep the previous issue's flag.
		CountryFlags.setFlagImage(context, issues.get(position).CountryCode, holder.flagImage);
		
		return convertView;
	}
	
	/**
	 * Extends ListenerHolder, whose coverRequest field the bind step cancels and replaces.
	 */
	private class IssueSelectHolder extends ListenerHolder
	{
		ImageView coverImage, flagImage;
		TextView titleText, synopsisText, issueNameText;
	}

}
