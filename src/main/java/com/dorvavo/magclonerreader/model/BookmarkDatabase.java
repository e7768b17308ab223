/*
 * Keeps page bookmarks in a local SQLite table and reads them back in several shapes for the
 * reader's screens. A nested SQLiteOpenHelper creates the table and, on any version change, drops
 * and recreates it, so stored rows are lost. open() must be called before any query or write,
 * because every method uses the database field it sets. Writes, deletes and lookups identify a
 * bookmark by issue GUID plus page number. loadBookmarkedIssues joins the stored issue GUIDs with
 * an issue list fetched through IssueHyperlinksLoader and answers through a callback;
 * getPMBookmarkIssues builds a list grouped by magazine name.
 */
package com.dorvavo.magclonerreader.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.BookmarkIssueCategory;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.oblenex.PMBookmarkIssue;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssues;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;

import java.util.ArrayList;

public class BookmarkDatabase {

    public static final String DATABASE_NAME = "bookmarks";
    private static final String TABLE_NAME = "bookmarksdata";
    /**
     * Raising this value makes onUpgrade run on the next open, which deletes every stored
     * bookmark.
     */
    private static final int DATABASE_VERSION = 20;

    //column names
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_MAG_GUID = "magguid";
    private static final String COLUMN_MAG_NAME = "magname";
    private static final String COLUMN_ISSUE_GUID = "issueguid";
    private static final String COLUMN_ISSUE_NAME = "issuename";
    private static final String COLUMN_MAG_COVER_URL = "magcoverurl";
    private static final String COLUMN_ISSUE_COVER_URL = "issuecoverurl";
    public static final String COLUMN_PAGE = "page";
    private static final String COLUMN_PAGE_TITLE = "pagetitle";

    /**
     * getPMBookmarkIssues sets these on each row: FIRST for the first row of a magazine GUID,
     * REPEAT for every later row of the same magazine.
     */
    public static final int VIEW_TYPE_FIRST = 0;
    public static final int VIEW_TYPE_REPEAT = 1;

    /**
     * Every column except _id is NOT NULL, so a null argument to insertBookmark makes the insert
     * fail and replace return -1.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_MAG_GUID + " text not null, " +
                    COLUMN_MAG_NAME + " text not null, " +
                    COLUMN_ISSUE_GUID + " text not null, " +
                    COLUMN_ISSUE_NAME + " text not null, " +
                    COLUMN_MAG_COVER_URL + " text not null, " +
                    COLUMN_ISSUE_COVER_URL + " text not null, " +
                    COLUMN_PAGE + " int not null, " +
                    COLUMN_PAGE_TITLE + " text not null);";

    private BookmarkDbHelper helper;
    /**
     * Null until open() is called; every query method dereferences it.
     */
    private SQLiteDatabase database;
    /**
     * Kept for loadBookmarkedIssues, which hands it to the network loader.
     */
    private Context context;

    public BookmarkDatabase(Context context) {
        helper = new BookmarkDbHelper(context);
        this.context = context;
    }

    /**
     * getWritableDatabase creates or upgrades the file on first use; returning this allows new
     * BookmarkDatabase(ctx).open() in one expression.
     */
    public BookmarkDatabase open() throws SQLException {
        database = helper.getWritableDatabase();
        return this;
    }
    /**
     * Closes the underlying database through the helper; the database field still points at it, so
     * later calls need another open().
     */
    public void close() {
        helper.close();
    }

    private static class BookmarkDbHelper extends SQLiteOpenHelper {

        BookmarkDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Oblenex", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Dropping before onCreate avoids a "table already exists" failure when the create
            // statement runs.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);

        }
    }

    //---insert a bookmark into the database, -1 if it already exists---
    public long insertBookmark(String magGuid, String magName, String issueGuid, String issueName, int page, String title, String magUrl, String issueUrl) {

        // The duplicate check ignores the magazine GUID; the issue GUID is bound as an argument
        // while the int page is concatenated directly into the SQL.
        Cursor cursor = database.query(TABLE_NAME, null, COLUMN_ISSUE_GUID + " = ? AND " + COLUMN_PAGE + " = " + page, new String[]{String.valueOf(issueGuid)}, null, null, null);
        int cCount = cursor.getCount();
        cursor.close();
        // Bookmarking page 12 of the same issue twice: the second call finds one row and returns
        // -1 without writing.
        if (cCount>0){
            return -1;
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(COLUMN_MAG_GUID, magGuid);
        initialValues.put(COLUMN_MAG_NAME, magName);
        initialValues.put(COLUMN_ISSUE_GUID, issueGuid);
        initialValues.put(COLUMN_ISSUE_NAME, issueName);
        initialValues.put(COLUMN_MAG_COVER_URL, magUrl);
        initialValues.put(COLUMN_ISSUE_COVER_URL, issueUrl);
        initialValues.put(COLUMN_PAGE, page);
        initialValues.put(COLUMN_PAGE_TITLE, title);
        // No _id is supplied, so replace inserts a new row and returns its row id, or -1 on
        // failure.
        return database.replace(TABLE_NAME, null, initialValues);
    }
    //--deletes a particular bookmark--
    public boolean deleteBookmark(String issueGuid, int page) {
        // True when at least one matching row was removed.
        return database.delete(TABLE_NAME, COLUMN_ISSUE_GUID + " = ? AND " + COLUMN_PAGE + " = " + page, new String[]{String.valueOf(issueGuid)}) > 0;
    }
    //---retrieves all the bookmarks of an issue---
    public ArrayList<Bookmark> getBookmarks(String issueGuid) {

        ArrayList<Bookmark> returnArray = new ArrayList<Bookmark>();
        // Declared outside the try so finally can close it; on any exception the bookmarks
        // gathered so far are returned.
        Cursor c = null;
        try {
            // Sorted by page ascending; only magazine GUID, issue GUID and page are copied into
            // each Bookmark.
            c = database.query(TABLE_NAME, null, COLUMN_ISSUE_GUID + " = ?", new String[]{String.valueOf(issueGuid)}, null, null, COLUMN_PAGE + " asc");
            int cCount = c.getCount();

            for(int i = 0; i< cCount; i++){
                c.moveToPosition(i);
                String magGuid = c.getString(c.getColumnIndex(COLUMN_MAG_GUID));
                String issueGuidCursor= c.getString(c.getColumnIndex(COLUMN_ISSUE_GUID));
                int page = c.getInt(c.getColumnIndex(COLUMN_PAGE));
                Bookmark currentBookmark = new Bookmark(magGuid, issueGuidCursor, page);
                returnArray.add(currentBookmark);
            }
        } catch (Exception e) {
            return returnArray;
        } finally {
            if (c != null)
                c.close();
        }

        return returnArray;

    }

    public Cursor getIssueCursorForMagazine(String magGuid) {

        // Yields one row per bookmark rather than per issue, so an issue with three bookmarked
        // pages appears three times; sorted by issue name ignoring case. The caller must close the
        // cursor.
        return database.query(TABLE_NAME,
                new String[]{COLUMN_ISSUE_GUID, COLUMN_ISSUE_NAME, COLUMN_ISSUE_COVER_URL},
                COLUMN_MAG_GUID + " = ?",
                new String[]{String.valueOf(magGuid)},
                null,
                null,
                COLUMN_ISSUE_NAME + " COLLATE NOCASE");

    }

    public Cursor getAllBookmarksCursor() {
        // All rows and columns, unsorted; the caller must close the cursor.
        return database.query(TABLE_NAME, null, null, null, null, null, null);
    }

    /**
     *
     * valueArray is null when there are no bookmarked issues for the given Magazine
     * or when the issues could not be loaded
     *
     */
    public interface BookmarkListener {
        void onBookmarksLoaded(ArrayList<BookmarkIssueCategory> valueArray);
    }

    public void loadBookmarkedIssues(final Magazine magazine, final BookmarkListener listener) {

        // A distinct query, so each bookmarked issue GUID of this magazine appears once.
        Cursor bookmarkIssuesCursor = database.query(true, TABLE_NAME, new String[]{COLUMN_ISSUE_GUID}, COLUMN_MAG_GUID + " = ?", new String[]{String.valueOf(magazine.Guid)}, null, null, null, null);
        final int count = bookmarkIssuesCursor.getCount();

        if (count < 1) {
            bookmarkIssuesCursor.close();
            // With no bookmarks the listener is called at once with null, before any network
            // request.
            listener.onBookmarksLoaded(null);
        } else {
            IssueHyperlinksLoader loader = IssueHyperlinksLoader.getInstance(context);

            loader.getIssues(context, magazine, new Response.Listener<GetIssues>() {
                @Override
                public void onResponse(GetIssues response) {

                    if (response == null || response.value == null) {
                        // The cursor stays open across the asynchronous request and is closed
                        // here, after the loop, or in the error callback.
                        bookmarkIssuesCursor.close();
                        listener.onBookmarksLoaded(null);
                        return;
                    }

                    ArrayList<BookmarkIssueCategory> bookmarkIssues = new ArrayList<BookmarkIssueCategory>();
                    // Each stored GUID is looked up linearly in the fetched issues; GUIDs absent
                    // from the response are skipped, so the listener can get an empty list rather
                    // than null.
                    for (int i = 0; i < count; i++) {

                        // move cursor to new position
                        bookmarkIssuesCursor.moveToPosition(i);

                        // Access useful values in cursor
                        String issueGuid = bookmarkIssuesCursor.getString(bookmarkIssuesCursor.getColumnIndex(COLUMN_ISSUE_GUID));

                        // Find the appropriate issue object in the issueslist which corresponds to the current bookmark
                        for (Issue issue : response.getIssuesArray(magazine)) {
                            if (issue.Guid.equals(issueGuid)) {
                                bookmarkIssues.add(new BookmarkIssueCategory(issue));
                                break;
                            }
                        }
                    }
                    bookmarkIssuesCursor.close();

                    listener.onBookmarksLoaded(bookmarkIssues);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    bookmarkIssuesCursor.close();
                    listener.onBookmarksLoaded(null);
                }
            }, false);
        }

    }

    public ArrayList<PMBookmarkIssue> getPMBookmarkIssues() {

        // Page is not among the distinct columns, so an issue with several bookmarked pages gives
        // one row; ordering by magazine name puts each magazine's issues next to each other.
        Cursor bookmarkIssuesCursor = database.query(true, TABLE_NAME, new String[]{COLUMN_MAG_GUID, COLUMN_MAG_NAME, COLUMN_ISSUE_GUID, COLUMN_ISSUE_NAME, COLUMN_ISSUE_COVER_URL}, null, null, null, null, COLUMN_MAG_NAME, null);
        final int count = bookmarkIssuesCursor.getCount();

        if (count < 1) {
            bookmarkIssuesCursor.close();
            // Returns null, not an empty list, when nothing is bookmarked.
            return null;
        } else {

            ArrayList<PMBookmarkIssue> items = new ArrayList<PMBookmarkIssue>();
            ArrayList<String> titleGuids = new ArrayList<String>();
            for (int i = 0; i < count; i++) {

                // move cursor to new position
                bookmarkIssuesCursor.moveToPosition(i);

                // Access useful values in cursor
                String titleGuid = bookmarkIssuesCursor.getString(bookmarkIssuesCursor.getColumnIndex(COLUMN_MAG_GUID));
                String titleName = bookmarkIssuesCursor.getString(bookmarkIssuesCursor.getColumnIndex(COLUMN_MAG_NAME));

                String issueGuid = bookmarkIssuesCursor.getString(bookmarkIssuesCursor.getColumnIndex(COLUMN_ISSUE_GUID));
                String issueName = bookmarkIssuesCursor.getString(bookmarkIssuesCursor.getColumnIndex(COLUMN_ISSUE_NAME));
                String issueUrl = bookmarkIssuesCursor.getString(bookmarkIssuesCursor.getColumnIndex(COLUMN_ISSUE_COVER_URL));

                PMBookmarkIssue pmBookmarkIssue = new PMBookmarkIssue();
                pmBookmarkIssue.titleGuid = titleGuid;
                pmBookmarkIssue.titleName = titleName;
                pmBookmarkIssue.issueGuid = issueGuid;
                pmBookmarkIssue.issueName = issueName;
                pmBookmarkIssue.issueUrl = issueUrl;

                // Rows from magazines A, A, B get FIRST, REPEAT, FIRST.
                if (titleGuids.contains(titleGuid)) {
                    pmBookmarkIssue.viewType = VIEW_TYPE_REPEAT;
                } else {
                    titleGuids.add(titleGuid);
                    pmBookmarkIssue.viewType = VIEW_TYPE_FIRST;
                }

                items.add(pmBookmarkIssue);
            }

            bookmarkIssuesCursor.close();
            return items;
        }

    }

    /**
     * Unlike the two-argument overload, this one ignores magGuid and returns the number of rows
     * removed.
     */
    public long deleteBookmark(String magGuid, String issueGuid, int pageNumber) {
        return database.delete(TABLE_NAME, COLUMN_ISSUE_GUID + " = ? AND " + COLUMN_PAGE + " = " + pageNumber, new String[]{String.valueOf(issueGuid)});
    }

    /**
     * magGuid is not used; a match on issue GUID and page is enough.
     */
    public boolean hasBookmark(String magGuid, String issueGuid, int pageNumber) {

        Cursor cursor = database.query(TABLE_NAME,
                null,
                COLUMN_ISSUE_GUID + " = ? AND " + COLUMN_PAGE + " = " + pageNumber,
                new String[]{String.valueOf(issueGuid)},
                null,
                null,
                null,
                null);

        // Only the row count is needed, so the cursor is closed right after reading it.
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;

    }

}
