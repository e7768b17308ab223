package ui.adapters.listeners;

import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

/**
 * Receives taps on a card's overflow button, with the card's list position or its item.
 */
public interface PopupMenuListener {
	void onIssueClick(View v, int position);

	void onIssueInfoClick(View v, Issue issue);

	void onMagazineClick(View v, Magazine magazine);
}
