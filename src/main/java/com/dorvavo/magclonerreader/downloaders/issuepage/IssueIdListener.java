package com.dorvavo.magclonerreader.downloaders.issuepage;

/**
 * Listener which receives an issue id.
 */
public interface IssueIdListener {

    /**
     * Called with the value read from the "issueid" key of the message.
     */
    public void onIssueId(int issueId);

}
