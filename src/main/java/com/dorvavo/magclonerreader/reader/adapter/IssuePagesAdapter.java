/*
 * Shows one fixed-size thumbnail per row of the custom issue, filled through the reader's loadPage
 * with the small copy of the row's first page. The context must be the reader and implement
 * PageNavigator. A click reports the holder's current position to the listener. A request for a
 * served image is kept on the holder and cancelled when the holder is bound again.
 */
package com.dorvavo.magclonerreader.reader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvavo.magclonerreader.R;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.network.image.RequestLoader;
import com.dorvavo.magclonerreader.reader.storage.PageNavigator;

/**
 * The reader's thumbnails: one per pager position, showing the small copy of its first page.
 */
public class IssuePagesAdapter extends RecyclerView.Adapter<IssuePagesAdapter.Holder> {

  public interface OnPageClickListener {
    /** position: the pager position of the thumbnail. */
    void onPageClicked(int position);
  }

  private final PageNavigator navigator;
  private final CustomIssue customIssue;
  private final OnPageClickListener listener;
  private final int width;
  private final int height;

  /** context: the reader, which loads the pages. */
  public IssuePagesAdapter(Context context, CustomIssue customIssue,
      OnPageClickListener listener) {
    // The cast throws ClassCastException when the context does not implement PageNavigator.
    this.navigator = (PageNavigator) context;
    this.customIssue = customIssue;
    this.listener = listener;
    // Sizes in pixels from resources, so every thumbnail takes the same space before its image
    // arrives.
    width = context.getResources().getDimensionPixelSize(R.dimen.reader_thumbnail_width);
    height = context.getResources().getDimensionPixelSize(R.dimen.reader_thumbnail_height);
  }

  @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    ImageView view = new ImageView(parent.getContext());
    view.setLayoutParams(new RecyclerView.LayoutParams(width, height));
    view.setPadding(2, 2, 2, 2);
    return new Holder(view);
  }

  @Override public void onBindViewHolder(final Holder holder, int position) {
    // A recycled holder may still be loading another row's image; cancelling keeps a late image
    // from landing here. The field is null when the last load came from a file, since loadPage
    // then returns null.
    if (holder.request != null) {
      holder.request.cancel();
    }
    // Passing true asks for the small copy. get(0) needs every row to hold at least one page.
    holder.request =
        navigator.loadPage(customIssue.scrollPages.get(position).customPages.get(0).page, true,
            (ImageView) holder.itemView);
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The adapter position is read at click time, so a row that moved after binding still
        // reports where it is now.
        listener.onPageClicked(holder.getAdapterPosition());
      }
    });
  }

  @Override public int getItemCount() {
    return customIssue.scrollPages.size();
  }

  static class Holder extends RecyclerView.ViewHolder {
    RequestLoader.ImageRequest request;

    Holder(View view) {
      super(view);
    }
  }
}
