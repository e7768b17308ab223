/*
 * Lists magazine subscriptions, capped at a given number of rows, each showing cover, magazine
 * name and a status line. The status comes from the first entry of the magazine's active
 * subscription info. An active subscription shows either a generic active label or, when an expiry
 * time is known, a localized renewal date; an inactive one shows the remaining count or an expired
 * label. Localized strings and the date format are read once in the constructor and reused on
 * every bind.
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
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import ui.adapters.ListenerHolder;

public class SubscriptionAdapter extends BaseAdapter
{
	private ArrayList<Magazine> magazines;
	/**
	 * Upper bound on rows shown, whatever the list size.
	 */
	private int maxItems;	
	
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	
	private String noSubsText, renewalDateText;
	private DateFormat dateFormat;

	public SubscriptionAdapter(Context context, ArrayList<Magazine> magazines, int maxItems)
	{
		this.magazines = magazines;
		this.maxItems = maxItems;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance(context, 1, false);
		
		noSubsText = context.getString(R.string.store_no_subs);
		renewalDateText = context.getString(R.string.pm_sub_renewal_date);
		
		// Android's helper gives the device locale's date format, so the renewal date follows user
		// settings.
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
	}

	@Override
	public int getCount() {
		// Example: maxItems 3 with five magazines gives 3 rows, with two magazines gives 2, and a
		// null list gives 0.
		if(magazines != null)
			return Math.min(maxItems, magazines.size());
		
		return 0;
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
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		SubscriptionHolder holder;
		
		if(convertView == null)
		{
			holder = new SubscriptionHolder();
			
			convertView = inflater.inflate(R.layout.pm_my_subs_card, parent, false);			
						
			holder.coverImage = (ImageView) convertView.findViewById(R.id.pmMySubsImage);
			holder.titleText = (TextView) convertView.findViewById(R.id.pmMySubsTitle);
			holder.subTitleText = (TextView) convertView.findViewById(R.id.pmMySubsSubTitle);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (SubscriptionHolder) convertView.getTag();
		}
			
		// Cancels this row's earlier cover load, so it cannot land on the new magazine.
		if(holder.coverRequest != null)
			holder.coverRequest.cancel();
		holder.coverRequest = imageLoader.loadImage(magazines.get(position).getLowCoverUrl(), holder.coverImage, false);
		
		holder.titleText.setText(magazines.get(position).getName());
		
		// Every magazine shown needs a non-empty subscription info list; get(0) throws on an empty
		// one.
		if(magazines.get(position).listActiveSubscriptionInfoAppData.get(0).HasActiveSubscription == true)
		{
			// Default line for an active subscription, replaced below when an expiry time exists.
			holder.subTitleText.setText(R.string.home_subscription_active);
			
			if(magazines.get(position).listActiveSubscriptionInfoAppData.get(0).AndroidAutorenewableExpiryTime != null)
			{		
				// Date reads the expiry value as milliseconds since the epoch.
				Date date = new Date(magazines.get(position).listActiveSubscriptionInfoAppData.get(0).AndroidAutorenewableExpiryTime);
				String renewalDate = dateFormat.format(date);
				
				holder.subTitleText.setText(renewalDateText +" "+renewalDate);
			}
		}
		else
		{
			// Example: SubsRemaining 2 gives the no-subs text, a space, then "2"; zero or less
			// falls through to the expired label.
			if(magazines.get(position).listActiveSubscriptionInfoAppData.get(0).SubsRemaining > 0)
				holder.subTitleText.setText(noSubsText +" "+ magazines.get(position).listActiveSubscriptionInfoAppData.get(0).SubsRemaining);
			else
				holder.subTitleText.setText(R.string.pm_subscription_expired);
		}
			
		return convertView;
	}
	
	class SubscriptionHolder extends ListenerHolder
	{
		ImageView coverImage;
		TextView titleText, subTitleText;
	}

}
