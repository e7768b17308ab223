package ui.popups;

import com.dorvavo.magclonerreader.ui.BaseActivity;

/**
 * An activity shown as a popup over the screen that opened it.
 */
public abstract class PopupBase extends BaseActivity {

    /** Called before super.onCreate: a touch outside the popup's window closes it. */
    protected void setupWindow() {
        setFinishOnTouchOutside(true);
    }
}
