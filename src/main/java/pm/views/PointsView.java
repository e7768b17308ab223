/*
 * Shows a fixed heading with a large number below it, which setPoints replaces on each call.
 */
package pm.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.axelspringer.lossimsrevista.R;

/**
 * The user's points total under its heading.
 */
public class PointsView extends LinearLayout {

  private final TextView pointsText;

  public PointsView(Context context) {
    super(context);
    setOrientation(VERTICAL);
    TextView title = new TextView(context);
    title.setText(R.string.pm_my_points);
    pointsText = new TextView(context);
    pointsText.setTextAppearance(context, android.R.style.TextAppearance_Large);
    addView(title);
    addView(pointsText);
  }

  public void setPoints(int points) {
    // String.valueOf keeps setText from taking the int as a string resource id.
    pointsText.setText(String.valueOf(points));
  }
}
