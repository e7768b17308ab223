/*
 * Round-trips a filled Issue through a Bundle that is written to a Parcel and read back, the way
 * saved state travels. It checks that each set field comes back, that flags never set stay false,
 * and that the low cover URL derived on both sides matches.
 */
package com.dorvavo.magclonerreader.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IssueTest {

    @Test
    public void issuesSurviveTheSavedStateBundle() {
        Issue issue = new Issue();
        issue.PricingTier = -1;
        issue.Id = 7;
        issue.Guid = "i7";
        issue.TitleGuid = "t1";
        issue.IssueSynopsis = "Spring";
        issue.Url = "http://store.test/7/";
        issue.Custom = true;
        issue.CustomRetina = true;
        issue.PreviewPages = new ArrayList<>(Arrays.asList(0, 4));
        issue.humanPrice = "1,99 €";
        issue.priceMicros = 1990000;

        Bundle out = new Bundle();
        out.putParcelableArrayList("issueobject", new ArrayList<>(Arrays.asList(issue)));
        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        // Reading starts at the parcel's current position, so it is rewound to the start after the
        // write.
        parcel.setDataPosition(0);
        // The Issue class loader lets the bundle rebuild Issue objects; the parcel is recycled
        // only after this read has taken what it needs.
        Bundle in = parcel.readBundle(Issue.class.getClassLoader());
        parcel.recycle();

        ArrayList<Issue> restored = in.getParcelableArrayList("issueobject");
        Issue back = restored.get(0);
        assertEquals(7, back.Id);
        assertEquals("i7", back.Guid);
        assertEquals("t1", back.TitleGuid);
        assertEquals("Spring", back.IssueSynopsis);
        assertEquals(-1, back.PricingTier);
        // CustomOnly and Free were never set, so they must arrive false rather than pick up the
        // values of neighbouring flags.
        assertTrue(back.Custom && back.CustomRetina && !back.CustomOnly && !back.Free);
        assertEquals(Arrays.asList(0, 4), back.PreviewPages);
        assertEquals("1,99 €", back.humanPrice);
        assertEquals(1990000, back.priceMicros);
        // Compares two derived values rather than a fixed string, so the check holds whichever
        // fields the URL is built from.
        assertEquals(issue.getLowCoverUrl(), back.getLowCoverUrl());
    }
}
