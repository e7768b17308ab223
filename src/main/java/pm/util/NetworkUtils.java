/*
 * Provides network checks and three in-place reorderings that move items whose CountryCode matches
 * the device locale's country ahead of all others. Each reordering keeps the original relative
 * order within the local group and within the foreign group.
 */
package pm.util;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.RecommendedTitle;
import com.dorvavo.magclonerreader.utils.DialogUtils;
import com.dorvavo.magclonerreader.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;

public class NetworkUtils {
    /**
     * When offline, this shows the no-connection dialog as a side effect and returns false;
     * otherwise it returns true without showing anything.
     */
    public static boolean checkConnection(Context context) {
        boolean connected = true;
        if (!DeviceUtils.isNetworkAvailable(context)) {
            DialogUtils.showNoConnectionDialog(context);
            connected = false;
        }
        return connected;
    }

    /**
     * The same check without a dialog.
     */
    public static boolean isNetworkAvailable(Context context) {
        return DeviceUtils.isNetworkAvailable(context);
    }

    public static void sortMagazinesByCountry(ArrayList<Magazine> magazines) {
        String country = Locale.getDefault().getCountry();

        ArrayList<Magazine> local = new ArrayList<>();
        ArrayList<Magazine> foreign = new ArrayList<>();

        for (Magazine magazine : magazines) {
            // Every magazine needs a non-null CountryCode, because a null one throws
            // NullPointerException here.
            if (magazine.CountryCode.equalsIgnoreCase(country)) {
                local.add(magazine);
            } else {
                foreign.add(magazine);
            }
        }

        //Add on the foreign titles
        local.addAll(foreign);

        // The reordered items are written back through the iterator, so the caller's own list
        // changes; local holds exactly as many items as the list. For example, with device country
        // ES, [FR a, ES b, DE c, ES d] becomes [ES b, ES d, FR a, DE c].
        ListIterator<Magazine> data = magazines.listIterator();
        for (int i = 0; i < local.size(); i++) {
            data.next();
            data.set(local.get(i));
        }
    }

    /**
     * Uses the same split and write-back as sortMagazinesByCountry, applied to issues.
     */
    public static void sortIssuesByCountry(ArrayList<Issue> issues) {
        String country = Locale.getDefault().getCountry();

        ArrayList<Issue> local = new ArrayList<>();
        ArrayList<Issue> foreign = new ArrayList<>();

        for (Issue issue: issues) {
            if (issue.CountryCode.equalsIgnoreCase(country)) {
                local.add(issue);
            } else {
                foreign.add(issue);
            }
        }

        //Add on the foreign titles
        local.addAll(foreign);

        ListIterator<Issue> data = issues.listIterator();
        for (int i = 0; i < local.size(); i ++) {
            data.next();
            data.set(local.get(i));
        }
    }

    /**
     * Uses the same split and write-back, applied to recommended titles.
     */
    public static void sortRecommendedByCountry(ArrayList<RecommendedTitle> recTitles) {
        String country = Locale.getDefault().getCountry();

        ArrayList<RecommendedTitle> local = new ArrayList<>();
        ArrayList<RecommendedTitle> foreign = new ArrayList<>();

        for (RecommendedTitle rt: recTitles) {
            if (rt.CountryCode.equalsIgnoreCase(country)) {
                local.add(rt);
            } else {
                foreign.add(rt);
            }
        }
        //Add on the foreign titles
        local.addAll(foreign);

        ListIterator<RecommendedTitle> data = recTitles.listIterator();
        for (int i = 0; i < local.size(); i ++) {
            data.next();
            data.set(local.get(i));
        }
    }
}
