package com.dorvavo.magclonerreader.downloaders.issuepage;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;

import java.util.ArrayList;

/**
 * customIssue is set only by the custom constructor, which also sets issue to its issue. retina is
 * set only for custom issues.
 */
public class DownloadRequest {

    public int page;
    public Issue issue;
    public ArrayList<Picker> pickers;
    public CustomIssue customIssue;
    public boolean retina;

    public DownloadRequest(int page, Issue issue, ArrayList<Picker> picker) {
        this.page = page;
        this.issue = issue;
        this.pickers = picker;
    }

    public DownloadRequest(int page, CustomIssue customIssue, ArrayList<Picker> picker, boolean retina) {
        this.page = page;
        this.customIssue = customIssue;
        this.issue = customIssue.issue;
        this.pickers = picker;
        this.retina = retina;
    }

    @Override
    public boolean equals(Object o) {
        // Only the page is compared, so requests for the same page of different issues count as
        // equal.
        return (o instanceof DownloadRequest && ((DownloadRequest) o).page == page);
    }
}
