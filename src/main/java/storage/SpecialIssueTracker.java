/*
 * Counts how many issues in a list were not in the list stored last time for the same title, then
 * saves the new list as the stored one. Ids are kept as string sets in the default shared
 * preferences under the prefix plus titleGuid.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SpecialIssueTracker {

    private static final String SPECIAL_ISSUES_KEY_PREFIX = "special_issues";

    public static int countNewSpecialIssues(Context appContext, ArrayList<Issue> issues, String titleGuid)
    {
        // Must be read before saveSpecialIssueIds runs, or the comparison would be made against
        // the new list itself.
        final Set<String> oldSpecialIssues = getSpecialIssueIds(appContext, titleGuid);

        saveSpecialIssueIds(appContext, issues, titleGuid);

        final int newSpecialIssuesCount;

        // The first call for a title has no stored set and returns 0, even though every issue is
        // new.
        if (oldSpecialIssues == null) {
            newSpecialIssuesCount = 0;
        } else {
            int newIssues = 0;
            // Example: stored {"3","5"} and issues with ids 3, 5, 8 give 1. An issue listed twice
            // with a new id counts twice.
            for (Issue issue : issues) {
                boolean found = false;
                for (String existingIssueId : oldSpecialIssues) {
                    if (existingIssueId.equals(String.valueOf(issue.Id))) {
                        found = true;
                        break;
                    }
                }
                if (! found) {
                    newIssues += 1;
                }
            }

            newSpecialIssuesCount = newIssues;
        }

        return newSpecialIssuesCount;
    }

    private static Set<String> getSpecialIssueIds(Context context, String titleGuid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getStringSet(SPECIAL_ISSUES_KEY_PREFIX + titleGuid, null);
    }

    /**
     * Replaces the stored set outright, so ids missing from this list are forgotten and count as
     * new if they come back.
     */
    private static void saveSpecialIssueIds(Context context, ArrayList<Issue> specialIssues, String titleGuid) {
        Set<String> newSet = new HashSet<String>();
        for (Issue issue : specialIssues) {
            newSet.add(String.valueOf(issue.Id));
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putStringSet(SPECIAL_ISSUES_KEY_PREFIX + titleGuid, newSet);
        edit.commit();
    }
}
