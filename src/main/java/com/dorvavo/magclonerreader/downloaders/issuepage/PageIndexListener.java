package com.dorvavo.magclonerreader.downloaders.issuepage;

/**
 * Listener which is notified with a page index.
 */
public interface PageIndexListener {

    /**
     * Called with the new page index when it changes.
     */
    public void onIndexChanged(int index);

}
