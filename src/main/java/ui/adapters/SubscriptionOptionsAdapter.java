/*
 * Shows subscription options as rows, each with a name, a price and a footer chosen by
 * subscription type. Every getView call inflates a fresh row. When the server sent no price and
 * this is a PM build, the price is looked up locally through PriceFormatter.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.v5.SubsInfoAppData;
import com.dorvavo.magclonerreader.utils.AppUtils;

import java.util.ArrayList;

import pricing.PriceFormatter;

public class SubscriptionOptionsAdapter extends BaseAdapter{

	private ArrayList<SubsInfoAppData> subscriptions;
	private LayoutInflater inflater;
	private PriceFormatter priceFormatter;
	/**
	 * Set from isPmBuild, not from screen size. It controls both the local price lookup and the
	 * footer choice.
	 */
	private boolean isTablet;
	
	public SubscriptionOptionsAdapter(ArrayList<SubsInfoAppData> subsInfoAppDataArray, Context c){
		this.subscriptions = subsInfoAppDataArray;
		inflater = LayoutInflater.from(c);
		priceFormatter = PriceFormatter.getInstance(c);
		isTablet = AppUtils.isPmBuild(c);
	}
	
	@Override
	public int getCount() {
		return subscriptions != null?  subscriptions.size() : 0;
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
		
		// Every call inflates a new row, and convertView is never reused.
		View row = inflater.inflate(R.layout.subscription_options_item, parent, false);
		
		TextView title = (TextView) row.findViewById(R.id.textViewSubscriptionOptionsTitle);
		TextView footer = (TextView) row.findViewById(R.id.textViewSubscriptionOptionsFooter);
		TextView price = (TextView) row.findViewById(R.id.textViewSubscriptionOptionsPrice);
		
		
		title.setText(subscriptions.get(position).name);
		price.setText(subscriptions.get(position).humanPrice);
		

		try{
			// The price is first set to humanPrice, which may be null. The local lookup fills it
			// in only on PM builds.
			if(subscriptions.get(position).humanPrice == null && isTablet){
				// No price from the server, so try and find it locally
				priceFormatter.loadPrice(subscriptions.get(position).InAppPurchaseString,
						price, "");
			}
		} catch(Exception e){
			e.printStackTrace();
		}

		// Choose the footer text by subscription type
		if(!subscriptions.get(position).IsAutorenewable){
			footer.setText(R.string.pm_credit_subscription_footer);
		} else if(isTablet || !subscriptions.get(position).HasFreeTrial){    						
			footer.setText(R.string.pm_subscription_options_item_footer);
		} else {
			footer.setText(R.string.subscription_options_item_footer);
		}
		
		
		return row;
	}
	
	
}
