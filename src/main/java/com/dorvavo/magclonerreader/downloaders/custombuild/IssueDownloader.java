/*
 * Downloads the pages of one custom-build issue at a time and queues later issues in arrival
 * order. When an issue becomes current, its picker hyperlinks are requested. Either reply builds
 * the pending page list and starts up to threadCount page workers. Each worker reports through
 * onPageDownloaded, which moves the page between the pending, failed and active lists, starts the
 * next waiting page and reports progress. Once no page is left waiting, finishIssue posts
 * completion and starts the next queued issue; every callback checks currentIssue, so clearing it
 * makes late replies and page results be dropped.
 */
package com.dorvavo.magclonerreader.downloaders.custombuild;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomPage;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.datamodel.v5.GetIssueHyperlinks;
import com.dorvavo.magclonerreader.downloaders.DownloadCallback;
import com.dorvavo.magclonerreader.downloaders.IssuePageFetcher;
import com.dorvavo.magclonerreader.downloaders.issuepage.DownloadNotifier;
import com.dorvavo.magclonerreader.downloaders.issuepage.DownloadRequest;
import com.dorvavo.magclonerreader.downloaders.issuepage.IssuePageDownloader;
import com.dorvavo.magclonerreader.provider.server.IssueHyperlinksLoader;
import com.dorvavo.magclonerreader.utils.DeviceUtils;
import com.dorvavo.magclonerreader.utils.DownloadUtils;
import com.dorvavo.magclonerreader.utils.ThreadUtils;

import java.util.ArrayList;

public class IssueDownloader implements DownloadCallback {

    /**
     * Issue whose replies and page results are acted on, compared by reference; null when idle or
     * after a cancel, stop or finish.
     */
    private
    CustomIssue currentIssue;
    /**
     * Issues waiting their turn, oldest first; an issue is added only if no equal entry is already
     * there, and finishIssue takes from index 0.
     */
    private ArrayList<CustomIssue> queuedIssues = new ArrayList<>();
    private Context context;
    private boolean highResolution;
    private DownloadNotifier notifier;

    private IssuePageFetcher pageFetcher;

    /**
     * Pages not yet downloaded, in scroll-page then page order; a page stays here while its worker
     * runs, so activePages only holds entries of this list or failedPages.
     */
    private ArrayList<DownloadRequest> pendingPages;
    /**
     * Pages whose last attempt failed; they are picked only when every pending page already has a
     * worker, and a page that fails again goes back to the end.
     */
    private ArrayList<DownloadRequest> failedPages;
    private ArrayList<DownloadRequest> activePages;

    private int threadCount;

    /**
     * When set, page messages go to this handler and the system progress notification is cleared
     * instead of updated.
     */
    private Handler progressHandler;
    private Handler completionHandler;
    private MediaMetadataRetriever metadataRetriever;

    public boolean allowMobileData = false;

    public IssueDownloader(Context context) {
        this.context = context;
        highResolution = (DeviceUtils.getQuality(this.context) == DeviceUtils.Quality.HIGHRES);

        notifier = DownloadNotifier.getInstance(this.context);
        // One worker fewer than ThreadUtils reports, but at least one: 4 gives 3 workers, 1 gives
        // 1.
        threadCount = Math.max(1,ThreadUtils.getThreadCount(context) - 1);

    }

    public synchronized void startIssue( CustomIssue customIssue, boolean allowMobileData) {
        this.allowMobileData = allowMobileData;
        pageFetcher = new IssuePageFetcher(this.context,customIssue);
        fetchHyperlinks(customIssue);
    }

    /**
     * Only the current issue, matched by reference, is dropped, so its in-flight page results are
     * ignored in onPageDownloaded. This does not start a queued issue, and every notification of
     * the app is cleared.
     */
    public void cancelIssue(CustomIssue customIssue) {
        if( customIssue == currentIssue ) {
            currentIssue = null;
        }
        notifier.clearAll(context);
    }

    /**
     * Same as cancelIssue, but for whatever issue is current.
     */
    public void stop() {
        currentIssue = null;
        notifier.clearAll(context);

    }

    /**
     * Makes the given issue current, or queues it while another issue downloads. The issue is
     * taken out of the queue if it was waiting there. A null issue is ignored.
     */
    private void fetchHyperlinks(CustomIssue customIssue) {
        if( customIssue != null ) {
            // An issue with the same Id as the current one falls through and restarts, and its
            // page lists are rebuilt when the new reply arrives.
            if( currentIssue != null && !isIssueActive(customIssue.issue.Id) ) {
                if( !queuedIssues.contains(customIssue) ) queuedIssues.add(customIssue);
                return;
            }

            //make sure if the issue is already inside the array that it get removed
            if( queuedIssues.size() > 0 && queuedIssues.contains(customIssue)) {
                queuedIssues.remove(customIssue);
            }
            // Set before the request so the reply listeners can tell whether the issue is still
            // current.
            currentIssue = customIssue;


            final CustomIssue issue = customIssue;

            //get Picker Data..
            IssueHyperlinksLoader loader = IssueHyperlinksLoader.getInstance(context);
            loader.loadHyperlinks(context, customIssue.issue, new Response.Listener<GetIssueHyperlinks>() {
                @Override
                public void onResponse(GetIssueHyperlinks response) {
                    // Both outcomes build the page list, so the download still runs without
                    // hyperlinks if the picker request fails. A reply for an issue that is no
                    // longer current, e.g. cancelled meanwhile, is dropped.
                    if (issue != currentIssue) return;
                    buildPageList(0, issue, response);
                    startDownloadThreads();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (issue != currentIssue) return;
                    buildPageList(0, issue, null);
                    startDownloadThreads();
                }
            }, true, true);
        }
    }

    /**
     * Replaces all three page lists, discarding any earlier state. Each page gets a
     * DownloadRequest holding only the pickers whose PageNumber equals its page; without a
     * successful reply every list is empty. Example: pickers on pages 2, 2 and 5 give page 2 two
     * pickers, page 5 one and every other page none.
     */
    private void buildPageList(int startPage, final CustomIssue customIssue, GetIssueHyperlinks pickerResponse) {
        pendingPages = new ArrayList<>();
        failedPages = new ArrayList<>();
        activePages = new ArrayList<>();

        //loop pages and slices
        for (CustomScrollPage scrollPage : customIssue.scrollPages) {
            //loop pages...
            for (CustomPage page : scrollPage.customPages) {

                //generate the required Picker list for this page
                ArrayList<com.dorvavo.magclonerreader.datamodel.Picker> pickerList = new ArrayList<>();
                if(pickerResponse != null && pickerResponse.success ){
                    for(com.dorvavo.magclonerreader.datamodel.Picker picker : pickerResponse.value){
                        if(picker.PageNumber == page.page){
                            pickerList.add(picker);
                        }
                    }
                }
                pendingPages.add(new DownloadRequest(page.page, customIssue, pickerList, highResolution));
            }
        }
    }

    /**
     * Each startNextPage call starts at most one worker, so fewer pages than threads leave the
     * extra calls idle.
     */
    private synchronized void startDownloadThreads() {
        for (int i = 0; i < threadCount; i++) {
            startNextPage();
        }
    }

    /**
     * Starts the first pending page, else the first failed one (a retry), that no worker is
     * downloading. Pages stay in their list until their worker is done.
     */
    private void startNextPage() {
        // Pending pages come first in this snapshot, so a failed page is retried only when no
        // pending page is free.
        ArrayList<DownloadRequest> waiting = new ArrayList<>(pendingPages);
        waiting.addAll(failedPages);
        for (DownloadRequest request : waiting) {
            if (!activePages.contains(request)) {
                activePages.add(request);
                // The worker later reports back through onPageDownloaded on this object.
                new IssuePageDownloader(context, this, request).start();
                return;
            }
        }
    }

    @Override
    public synchronized void onPageDownloaded(DownloadRequest data, boolean success) {
        //ignore if the current issue has changed by canceling whilst waiting for pages to download
        if (data.customIssue == currentIssue) {
            // A request no worker holds, for example a repeated callback, is dropped here before
            // any retry or progress is sent.
            if (!activePages.remove(data))
                return;

            // Whatever the result, the page leaves the list it was in; a failure then puts it at
            // the end of failedPages.
            if (!pendingPages.remove(data))
                failedPages.remove(data);
            if (!success)
                failedPages.add(data);

            // Fills the freed worker slot before progress is reported.
            startNextPage();

            // The lists still hold pages of running workers, so this stays true until the last
            // page succeeds. Example: pages A, B, C with two workers; A succeeds, C starts, and
            // progress is sent while B and C remain.
            if (pendingPages.size() > 0 || failedPages.size() > 0 ) {
                sendPageMessage(progressHandler, data.page);
                int progress = DownloadUtils.getDownloadProgress(context, currentIssue);
                if (!hasProgressHandler()) {
                    notifier.updateCustomIssueProgress(context, currentIssue, progress);
                } else {
                    notifier.clearAll(context);
                }
            } else {
                if(pendingPages.size() == 0 && failedPages.size() == 0) {
                    finishIssue();
                }
            }
        }
    }

    /**
     * Sends completion as page 0 and shows the completed notification, then clears currentIssue.
     * The order matters: sendPageMessage and the notifier read currentIssue, and fetchHyperlinks
     * starts the next queued issue rather than queueing it again only once currentIssue is null.
     */
    private void finishIssue() {
        sendPageMessage(completionHandler, 0);
        notifier.clearAll(context);

        notifier.showCompletedCustomIssue(context, currentIssue);

        if (!hasProgressHandler()) {
            notifier.clearAll(context);
            notifier.showCompletedCustomIssue(context, currentIssue);
        } else {
            notifier.clearAll(context);
        }

        currentIssue = null;

        //now move to	the next issue in the queue.
        if (queuedIssues != null && queuedIssues.size() > 0) {
            CustomIssue nextIssue = queuedIssues.get(0);

            queuedIssues.remove(0);
            //queued issues need their hyperlinks fetched again.
            fetchHyperlinks(nextIssue);
        }


    }


    public void setProgressHandler(Handler handler) {
        progressHandler = handler;
    }

    public void setCompletionHandler(Handler handler) {
        completionHandler = handler;
    }

    public boolean isProgressHandler(Handler handler) {
        return progressHandler == handler;
    }

    /**
     * Sends the current issue's Id and the page in a Bundle; a missing handler sends nothing and
     * errors are printed.
     */
    private void sendPageMessage(Handler handler, int page) {
        if (handler != null) {
            try {
                Message sendMsg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("issueid", currentIssue.issue.Id);
                b.putInt("page", page);
                sendMsg.setData(b);
                handler.sendMessage(sendMsg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Matches by Id, unlike the listeners and onPageDownloaded, which compare by reference.
     */
    public boolean isIssueActive(int id) {
        return currentIssue != null && currentIssue.issue.Id == id;
    }

    private boolean hasProgressHandler() {
        return progressHandler != null;
    }

    public void clearNotification() {
        notifier.clearAll(context);
    }


    public Handler getProgressHandler(){
        return progressHandler;
    }
}
