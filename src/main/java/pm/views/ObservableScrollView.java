/*
 * A ScrollView that reports its vertical scroll offset to a single listener on every scroll
 * change.
 */
package pm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

  private ScrollListener listener;

  public ObservableScrollView(Context context) {
    super(context);
  }

  public ObservableScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    // The listener is told before super runs and receives getScrollY, the new top offset t; with
    // no listener set, scrolling behaves as a plain ScrollView.
    if (listener != null) {
      listener.onScrolled(this.getScrollY());
    }
    super.onScrollChanged(l, t, oldl, oldt);
  }

  public void setListener(ScrollListener callback) {
    listener = callback;
  }


  public interface ScrollListener {
    void onScrolled(int scrollY);
  }
}
