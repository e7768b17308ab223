/*
 * Builds a plain list of one issue's bookmarks read from BookmarkDatabase and opens the reader at
 * the tapped bookmark's page. newInstance stores the issue both in the field and in the arguments
 * bundle, so onCreateView has it after a fresh creation and also after the system rebuilds the
 * fragment.
 */
package ui.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorvavo.magclonerreader.datamodel.Bookmark;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.model.BookmarkDatabase;
import com.dorvavo.magclonerreader.reader.ReadMagazine;

import java.util.ArrayList;

import ui.adapters.BookmarkListAdapter;

/**
 * One issue's bookmarked pages, for the right pane of the bookmarks screen. A tap reads the issue
 * from that page.
 */
public class IssueReaderFragment extends Fragment {

    public Issue issue;

    public static IssueReaderFragment newInstance(Issue issue) {
        IssueReaderFragment fragment = new IssueReaderFragment();
        Bundle args = new Bundle();
        args.putParcelable("issueobject", issue);
        fragment.setArguments(args);
        fragment.issue = issue;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After a recreation the issue comes from the arguments
        if (issue == null) {
            issue = getArguments().getParcelable("issueobject");
        }
        // The database is opened, read and closed before the view is returned; the bookmarks list
        // is kept for the click handler.
        BookmarkDatabase db = new BookmarkDatabase(getActivity()).open();
        final ArrayList<Bookmark> bookmarks = db.getBookmarks(issue.Guid);
        db.close();

        ListView list = new ListView(getActivity());
        // The adapter receives a TitleId/Id key for the issue; for example, title 12 and issue 345
        // give "12/345".
        list.setAdapter(new BookmarkListAdapter(getActivity(), bookmarks, issue.TitleId + "/" + issue.Id));
        list.setOnItemClickListener((parent, view, position, id) ->
                ReadMagazine.start(getActivity(), issue, bookmarks.get(position).page));
        return list;
    }
}
