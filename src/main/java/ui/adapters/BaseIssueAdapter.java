/*
 * Shared base for issue list adapters. It holds the issue list, a map of selected positions, the
 * image loader, the inflater and a grayscale paint. It gives subclasses popup-button binding and
 * selection helpers, each of which redraws the list after a change. setFilteredItems and
 * updatePinButtons are empty here, and subclasses override them.
 */
package ui.adapters;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import ui.adapters.listeners.PopupMenuListener;
import views.PinProgressButton;

public abstract class BaseIssueAdapter<T> extends BaseAdapter {
	
	protected ArrayList<Issue> issues;
	/**
	 * A position with no entry counts as unselected. Each setter below calls notifyDataSetChanged
	 * so the visible views refresh.
	 */
	protected HashMap<Integer, Boolean> selectedPositions = new HashMap<Integer, Boolean>();

	protected ImageLoader downloader;
	protected Context context;
	protected LayoutInflater inflater;

	protected Paint grayscalePaint;
	protected PopupMenuListener popupListener;

	protected void initGrayscalePaint(){
		grayscalePaint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 turns every colour to gray. grayscalePaint stays null until a subclass
		// calls this method.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		grayscalePaint.setColorFilter(f);
	}

	public void bindPopupButton(final ImageButton menuBtn, final int position) {
		// With no listener set, the button keeps whatever click listener it already had.
		if(popupListener != null){
			menuBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					popupListener.onIssueClick(v, position);			
				}
			});
		}
	}

	public void setSelected(final int position, boolean selected) {
		selectedPositions.put(position, selected);
		notifyDataSetChanged();
	}


	public void clearSelected(int position) {
		selectedPositions.remove(position);
		notifyDataSetChanged();
	}

	public void clearAllSelections() {
		selectedPositions.clear();
		notifyDataSetChanged();
	}


	public void setFilteredItems(ArrayList<T> filteredItems) {
	}

	public void updatePinButtons(int position, PinProgressButton printButton,
			PinProgressButton customButton) {

	}

}
