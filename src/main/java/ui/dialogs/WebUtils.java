package ui.dialogs;

import android.content.Context;

import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DialogUtils;

import ui.activities.ActivityWebView;

/** Opens web pages in the app. */
public class WebUtils {

    /** Shows the page, or the no-connection dialog when the device is offline. */
    public static void openUrl(Context context, String url) {
        if (DeviceUtils.isNetworkAvailable(context)) {
            ActivityWebView.start(context, url);
        } else {
            DialogUtils.showNoConnectionDialog(context);
        }
    }
}
