/*
 * Lists an issue's bookmarks as rows, each with a thumbnail of the bookmarked page and a page
 * label. Every getView call decodes the thumbnail from the low-resolution page file stored under
 * the issue directory. getItem returns the bookmark's page index rather than the Bookmark object.
 */
package ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.downloaders.BitmapDecoder;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.utils.DownloadUtils;

import java.io.File;
import java.util.ArrayList;

public class BookmarkListAdapter extends BaseAdapter {

	private ArrayList<Bookmark> bookmarks;
	private String issueName;
	
	private String issueDirPath;
	private File pageFile;
	private LayoutInflater inflater;
	/**
	 * This field is static, so it holds the label from the most recently constructed adapter.
	 */
	private static String pageLabel;
	private BitmapDecoder decoder;

	
	public BookmarkListAdapter(Context context, ArrayList<Bookmark> bookmarks, String issueName) {
		this.bookmarks = bookmarks;
		this.issueName = issueName;

		inflater = LayoutInflater.from(context);
		
		issueDirPath = StorageManager.getIssueDir(context).getPath();
		pageLabel = context.getString(R.string.page);
		
		decoder = new BitmapDecoder();
	}


	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		return bookmarks.get(position).page;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup list) {
		ViewHolder holder;		

		// A new row is inflated and tagged with a holder only when no recycled view is passed in;
		// otherwise the existing holder is reused.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.reader_bookmarks_row, list, false);

			holder = new ViewHolder();

			holder.image = (ImageView) convertView.findViewById(R.id.readerBookmarksRowImage);
			holder.label = (TextView) convertView.findViewById(R.id.readerBookmarksRowText);

			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Builds the path as issue dir, then issueName, then "low", then the file name for the
		// bookmark's page index.
		pageFile = new File(issueDirPath + "/" + issueName + "/low/" + 
				DownloadUtils.getPageFileName(bookmarks.get(position).page));

		// Decodes synchronously on the calling thread, passing 4 to loadBitmap.
		holder.image.setImageBitmap(decoder.loadBitmap(pageFile, 4));
		// Page indexes are zero-based, so page 0 is shown as the label followed by 1.
		holder.label.setText(pageLabel + " " + (bookmarks.get(position).page + 1));

		return convertView;
	}
	
	class ViewHolder {
		TextView label;
		ImageView image;
	}
}
