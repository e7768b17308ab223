/*
 * Passes the int stored under "issueid" in each message's data bundle to the IssueIdListener,
 * printing any exception rather than letting it escape.
 */
package com.dorvavo.magclonerreader.downloaders.issuepage;

import android.os.Handler;
import android.os.Message;

public class IssueIdHandler extends Handler {

    private IssueIdListener listener;

    public IssueIdHandler(IssueIdListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void handleMessage(final Message msg) {
        // A message without that key gives 0, which is still passed on.
        try {
            // Get the issue id passed in the message data.
            int issueId = msg.getData().getInt("issueid");
            listener.onIssueId(issueId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
