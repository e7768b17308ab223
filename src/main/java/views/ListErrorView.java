/*
 * Vertical, centred layout holding an icon and a message, both created in code rather than
 * inflated, with setters for each.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Icon above a message, shown in place of a list that could not be filled.
 */
public class ListErrorView extends LinearLayout {

    private final ImageView icon;
    private final TextView message;

    /**
     * Only the attribute-set constructor exists, so the view can be inflated from a layout; the
     * icon is added first so it sits above the text.
     */
    public ListErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        addView(icon);
        addView(message);
    }

    public void setMessage(int resId) {
        message.setText(resId);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }
}
