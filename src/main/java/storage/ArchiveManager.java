package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

/**
 * Archived issue and magazine ids are kept as string sets in the default shared preferences. Each
 * change reads the whole set, edits a copy (the set read must not change, or the write is
 * skipped) and writes it back.
 */
public class ArchiveManager {

	public enum Visibility {
		SHOWN, HIDDEN
	}

	/**
	 * Issue ids are stored as decimal strings, so Id 42 is stored as "42".
	 */
	private static final String ARCHIVED_ISSUES_KEY = "archived_issues";
	/**
	 * Magazines are keyed by TitleId rather than Id.
	 */
	private static final String ARCHIVED_MAGAZINES_KEY = "archived_magazines";

	public static void addArchivedIssue(Context context, Issue issue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> archivedIssues = prefs.getStringSet(ARCHIVED_ISSUES_KEY, null);
		// A missing key counts as an empty set, so the first add creates the stored set.
		if (archivedIssues == null) {
			archivedIssues = new HashSet<String>();
		}
		archivedIssues = new HashSet<String>(archivedIssues);

		// add the issue to this set
		if (!archivedIssues.contains(String.valueOf(issue.Id))) {
			archivedIssues.add(String.valueOf(issue.Id));
		}

		// then save the updated issues set
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// The whole set replaces the stored value under this key.
		edit.putStringSet(ARCHIVED_ISSUES_KEY, archivedIssues);
		// commit writes before returning, so a read straight after this sees the change.
		edit.commit();
	}

	public static void removeArchivedIssue(Context context, Issue issue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> archivedIssues = prefs.getStringSet(ARCHIVED_ISSUES_KEY, null);
		// Removing from a missing key still stores an empty set.
		if (archivedIssues == null) {
			archivedIssues = new HashSet<String>();
		}
		archivedIssues = new HashSet<String>(archivedIssues);

		// remove the issue from this set
		archivedIssues.remove(String.valueOf(issue.Id));

		// then save the updated issues set
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putStringSet(ARCHIVED_ISSUES_KEY, archivedIssues);
		edit.commit();
	}

	/**
	 * issue must not be null, because issue.Id is read with no check.
	 */
	public static boolean isIssueArchived(Context context, Issue issue) {
		// get the archived issues
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> archivedIssues = prefs.getStringSet(ARCHIVED_ISSUES_KEY, null);
		// No stored set means nothing has been archived yet.
		if (archivedIssues == null) {
			return false;
		}

		// check if the issue has been archived
		return archivedIssues.contains(String.valueOf(issue.Id));
	}

	/**
	 * Filters the list in place and reads preferences once per element. Removing through the
	 * iterator avoids a ConcurrentModificationException.
	 */
	public static void removeArchivedIssues(Context context, ArrayList<Issue> currentIssues) {
		ListIterator<Issue> iterator = currentIssues.listIterator();
		while (iterator.hasNext()) {
			Issue issue = iterator.next();
			if (isIssueArchived(context, issue)) {
				iterator.remove();
			}
		}
	}

	public static void addArchivedMagazine(Context context, Magazine magazine) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> archivedMagazines = prefs.getStringSet(ARCHIVED_MAGAZINES_KEY, null);
		if (archivedMagazines == null) {
			archivedMagazines = new HashSet<String>();
		}
		archivedMagazines = new HashSet<String>(archivedMagazines);

		// add the magazine to this set
		if (!archivedMagazines.contains(String.valueOf(magazine.TitleId))) {
			archivedMagazines.add(String.valueOf(magazine.TitleId));
		}

		// then save the updated magazines set
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putStringSet(ARCHIVED_MAGAZINES_KEY, archivedMagazines);
		edit.commit();
	}

	public static void removeArchivedMagazine(Context context, Magazine magazine) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> archivedMagazines = prefs.getStringSet(ARCHIVED_MAGAZINES_KEY, null);
		if (archivedMagazines == null) {
			archivedMagazines = new HashSet<String>();
		}
		archivedMagazines = new HashSet<String>(archivedMagazines);

		// remove the magazine from this set
		archivedMagazines.remove(String.valueOf(magazine.TitleId));

		// then save the updated magazines set
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putStringSet(ARCHIVED_MAGAZINES_KEY, archivedMagazines);
		edit.commit();
	}

	public static boolean isMagazineArchived(Context context, Magazine magazine) {
		// safety
		if (context == null || magazine == null) {
			return false;
		}

		// get the archived magazines
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Set<String> archivedMagazines = prefs.getStringSet(ARCHIVED_MAGAZINES_KEY, null);
		if (archivedMagazines == null) {
			return false;
		}

		// check if the magazine has been archived
		return archivedMagazines.contains(String.valueOf(magazine.TitleId));
	}

	public static void removeArchivedMagazines(Context context, ArrayList<Magazine> currentMagazines) {
		ListIterator<Magazine> iterator = currentMagazines.listIterator();
		while (iterator.hasNext()) {
			Magazine magazine = iterator.next();
			if (isMagazineArchived(context, magazine)) {
				iterator.remove();
			}
		}

	}

}
