/*
 * Adapter for the home issue grid. Each card shows an issue's cover and name, plus either a price,
 * a free label, or pin buttons for owned issues. Archived issues are drawn in grayscale. A
 * background CustomIssueLoader builds a list of custom issues aligned with issue positions, after
 * construction and again after each filter. The custom pin button reads its download progress from
 * that list. The adapter also acts as a SectionIndexer, grouping consecutive issues by
 * ContentSubCategoryName.
 */
package ui.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;
import com.dorvavo.magclonerreader.provider.CustomIssueBuilder;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import storage.ArchiveManager;
import ui.adapters.holders.CardHolder;
import ui.adapters.listeners.PopupMenuListener;
import views.PinProgressButton;

public class HomeIssueAdapter extends BaseIssueAdapter<Issue> implements SectionIndexer {

	private ArrayList<CustomIssue> customIssues;
	/**
	 * Read once in the constructor from the device custom mode.
	 */
	private boolean showCustomBadge;

	private String LOG_TAG = "HomaePageIssueAdapter";
	
	public HomeIssueAdapter(Context context, ArrayList<Issue> issues, 
			PopupMenuListener _popupListener) {
		this.context = context;
		this.issues = issues;
		inflater = LayoutInflater.from(context);
		downloader = ImageLoader.getInstance(context, 1, false); 

		// The custom badge is only shown when the custom mode is not NONE.
		showCustomBadge = DeviceUtils
				.getCustomMode(context) != DeviceUtils.CustomMode.NONE;
		
		this.popupListener = _popupListener;	
		// Until this task's onPostExecute calls notifyDataSetChanged, customIssues may be null or
		// only partly filled.
		new CustomIssueLoader().execute();
		
		initGrayscalePaint();
	}

	@Override
	public void setFilteredItems(ArrayList filteredItems) {
		super.setFilteredItems(filteredItems);
		if(filteredItems != null){
			issues = filteredItems;
			(new CustomIssueLoader()).execute();
			notifyDataSetChanged();
		}
	}

	/*
	 * Method to check list has changed
	 */
	private boolean hasChanged(ArrayList<Issue> _array) {
		// Check size of arrays
		int oldSize = issues.size();
		int newSize = _array.size();

		if (oldSize == newSize) {
			// Compare the ids of every item
			for (int i = 0; i < issues.size(); i++) {
				if (issues.get(i).Id != _array.get(i).Id) {
					return true;
				}
			}

		} else {
			return true;
		}

		return false;
	}

	@Override
	public int getCount() {
		return issues != null ? issues.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return issues.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup list) {
		final Issue issue = issues.get(position);		
		CardHolder holder;
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.card_issue_home, list, false);
			holder = new CardHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CardHolder) convertView.getTag();
		}
				
		Logger.log(LOG_TAG, "Load image for position " + position);
		loadCover(holder, issue);

		holder.primaryText.setText(issue.Name);
		// Three display cases. Owned issues show pin buttons and the overflow menu. PricingTier -1
		// marks a free issue. Anything else shows the price text, which is blank when humanPrice
		// is null.
		if(issue.isOwned()){
			holder.priceText.setVisibility(View.INVISIBLE);
			// Owned CustomOnly issues hide the print button. The custom button is shown only when
			// the issue is Custom and the badge is enabled.
			if(!issue.CustomOnly){
				holder.printButton.setVisibility(View.VISIBLE);
			} else {
				holder.printButton.setVisibility(View.GONE);
			}
			
			if(issue.Custom && showCustomBadge){
				holder.customButton.setVisibility(View.VISIBLE);
			} else {
				holder.customButton.setVisibility(View.INVISIBLE);
			}
			holder.overflowButton.setVisibility(View.VISIBLE);
		} else if (issue.PricingTier == -1){
			// Free issue
			holder.priceText.setVisibility(View.VISIBLE);
			holder.priceText.setText(R.string.store_free);
			holder.printButton.setVisibility(View.INVISIBLE);
			holder.customButton.setVisibility(View.INVISIBLE);
			holder.overflowButton.setVisibility(View.INVISIBLE);

		} else {
			// Not owned, probably a single issue in a paying pub
			holder.priceText.setVisibility(View.VISIBLE);

			if(issue.humanPrice != null){
				holder.priceText.setText(issue.humanPrice);
			} else {
				holder.priceText.setText("");
			}

			holder.printButton.setVisibility(View.INVISIBLE);
			holder.customButton.setVisibility(View.INVISIBLE);
			holder.overflowButton.setVisibility(View.INVISIBLE);

		}

		// The null check is needed because unselected positions have no map entry. A selected card
		// hides its overflow button.
		if(selectedPositions.get(position) != null && selectedPositions.get(position) == true){
			holder.overflowButton.setVisibility(View.GONE);
		} 

		bindPopupButton(holder.overflowButton, position);
		refreshPinButtons(position, holder.printButton, holder.customButton);
		
		// Archived issues are drawn in grayscale
		if(ArchiveManager.isIssueArchived(context, issues.get(position))){
			// A hardware layer drawn with grayscalePaint desaturates the whole card. The else
			// branch resets recycled views that showed an archived issue before.
			convertView.setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint);
		} else {
			convertView.setLayerType(View.LAYER_TYPE_NONE, null);
		}
		
		return convertView;
	}
	
	
	/**
	 * Skips the reload when the holder's request already targets this cover URL, so rebinding the
	 * same issue does not flicker. For a different URL it cancels the old request and clears the
	 * image, so the previous cover is not shown while the new one loads.
	 */
	private void loadCover(CardHolder holder, final Issue issue){
		// Check if the current request is for the same image - only reload if its different
		if (holder.coverRequest != null && holder.coverRequest.getUrl() != null) {
			if(holder.coverRequest.getUrl().equals(issue.getLowCoverUrl())){
				Logger.log(LOG_TAG, "Image url is the same, don't reload");
				return;
			} else {
				Logger.log(LOG_TAG, "Image url is different, cancel existing request");
				holder.coverRequest.cancel();
				holder.coverImage.setImageBitmap(null);
			}
		}
		Logger.log(LOG_TAG, "Load image: " + issue.Id);
		holder.coverRequest = downloader.loadImage(issue.getLowCoverUrl(), holder.coverImage, false);
	}

	private void refreshPinButtons(int position, PinProgressButton printButton,
			PinProgressButton customButton) {
		try{
			// Each button is updated in its own try, so a failure on one leaves the other updated.
			// For example, customIssues may still be null or shorter than issues. A progress above
			// 0 marks the button checked.
			printButton.setProgress(DownloadUtils.getDownloadProgress(context, issues.get(position)));
			printButton.setChecked(printButton.getProgress() > 0);
		} catch(Exception e){}
		try{
			customButton.setProgress(DownloadUtils.getDownloadProgress(context, customIssues.get(position)));
			customButton.setChecked(customButton.getProgress() > 0);
		} catch(Exception e){}
	}
	
	@Override
	public void updatePinButtons(int position, PinProgressButton printButton,
			PinProgressButton customButton) {
		refreshPinButtons(position, printButton, customButton);
	}

	/**
	 * Adds null for issues that are not both custom and owned or that fail to build, so that
	 * entries follow issue positions.
	 */
	private class CustomIssueLoader extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... arg0) {
			// A new list is assigned before it is filled, so customIssues.get(position) can fail
			// for positions not yet reached. refreshPinButtons catches that.
			customIssues = new ArrayList<CustomIssue>();
			
			for(int i = 0; i < issues.size(); i++){
				CustomIssue customIssue = null;
				try{
					if(issues.get(i).Custom && issues.get(i).isOwned()){
						CustomIssueBuilder builder = new CustomIssueBuilder(
								context);
						customIssue = builder.build(
								issues.get(i),
								new Magazine(issues.get(i)), false);						
					}
				} catch (Exception e){}
				// For issues [A not custom, B custom and owned], the list becomes [null, B's built
				// custom issue].
				customIssues.add(customIssue);
			}

			return null;
		}

		/**
		 * Runs on the main thread and redraws the list so the custom pin buttons pick up the new
		 * list.
		 */
		protected void onPostExecute(Void results) {
			notifyDataSetChanged();
		}
	}


	// Methods to make this an indexer, too
	@Override
	public Object[] getSections() {
		// Sections are runs of equal ContentSubCategoryName in list order, and they are rebuilt on
		// every call. For example, names [News, News, Sport, News] give the sections [News, Sport,
		// News].
		String lastString = "";
		List<String> sections = new ArrayList<String>();
		for (Issue i: issues) {
			if (!i.ContentSubCategoryName.equals(lastString)) {
				lastString = i.ContentSubCategoryName;
				sections.add(lastString);
			}
		}

		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Returns the first issue that has the section's name. In the example above, section 2
		// ("News") maps to position 0, the same as section 0.
		String section = (String) getSections()[sectionIndex];
		int i = 0;
		for (Issue m: issues){
			if (m.ContentSubCategoryName.equals(section)) {
				return i;
			}
			i++;
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		String section = issues.get(position).ContentSubCategoryName;
		int index = 0;
		// Copies the sections to String[] to compare names. A name that appears in several runs
		// returns its first section index, so position 3 in [News, News, Sport, News] gives 0.
		for (String s : Arrays.copyOf(getSections(), getSections().length, String[].class)){
			if (s.equals(section)) {
				return index;
			}
			index ++;
		}
		return 0;
	}

	
}
