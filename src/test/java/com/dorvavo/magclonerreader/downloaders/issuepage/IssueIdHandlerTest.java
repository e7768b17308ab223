package com.dorvavo.magclonerreader.downloaders.issuepage;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dorvavo.magclonerreader.R;

@RunWith(RobolectricTestRunner.class)
public class IssueIdHandlerTest {

    @Test
    public void handsTheMessagesIssueIdToItsListener() {
        final int[] got = {-1};
        IssueIdHandler handler = new IssueIdHandler(issueId -> got[0] = issueId);
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("issueid", 42);
        msg.setData(data);
        handler.sendMessage(msg);
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, got[0]);
    }

    @Test
    public void resourcesLoadThroughR() {
        assertEquals("Magazine Store", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
