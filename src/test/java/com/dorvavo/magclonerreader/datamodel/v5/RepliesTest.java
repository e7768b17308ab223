/*
 * Parses the v5 JSON replies with a plain Gson instance and checks what the models derive from
 * them. Titles carry optional subscription data. Issues are tied to a title through
 * getIssuesArray, and the returned issues carry the title's name and country. The subscriptions
 * reply exposes trial rules computed over its offers. A failed reply or a reply built without JSON
 * gives null, not an empty list.
 */
package com.dorvavo.magclonerreader.datamodel.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;

public class RepliesTest {

    private final Gson gson = new Gson();

    @Test
    public void titlesReplyParsesWithSubscriptionState() {
        // The second title has no subscription array at all, so Gson leaves that field null
        // instead of making an empty list.
        GetMagazines reply = gson.fromJson("{\"success\":true,\"value\":["
                + "{\"TitleId\":3,\"Guid\":\"t3\",\"Name\":\"Sail\",\"ThumbnailUrl\":\"http://h/t3\","
                + "\"listActiveSubscriptionInfoAppData\":[{\"HasActiveSubscription\":true,\"SubsRemaining\":0,"
                + "\"AndroidAutorenewableExpiryTime\":1700000000000}]},"
                + "{\"TitleId\":4,\"Guid\":\"t4\",\"Name\":\"Golf\"}]}", GetMagazines.class);

        assertTrue(reply.success);
        Magazine subscribed = reply.value.get(0);
        assertEquals(3, subscribed.TitleId);
        assertEquals("Sail", subscribed.getName());
        assertTrue(subscribed.listActiveSubscriptionInfoAppData.get(0).HasActiveSubscription);
        // The expiry is a boxed Long, so the expected value is boxed too and the two are compared
        // as objects.
        assertEquals(Long.valueOf(1700000000000L), subscribed.listActiveSubscriptionInfoAppData.get(0).AndroidAutorenewableExpiryTime);
        assertNull(reply.value.get(1).listActiveSubscriptionInfoAppData); // never subscribed
    }

    @Test
    public void issuesOfATitleCarryTheTitleGivenToGetIssuesArray() {
        // The issue JSON holds no title name or country, so any such value on the issues must come
        // from the Magazine passed to getIssuesArray.
        GetIssues reply = gson.fromJson("{\"success\":true,\"value\":["
                + "{\"Id\":11,\"Guid\":\"i11\",\"Name\":\"May\",\"PricingTier\":0,\"Url\":\"http://h/i11/\",\"PreviewPages\":[0,2]},"
                + "{\"Id\":12,\"Guid\":\"i12\",\"Name\":\"June\",\"PricingTier\":5}]}", GetIssues.class);
        // CountryCode is set only here, so finding it on an issue shows it was taken from this
        // title.
        Magazine title = new Magazine();
        title.Guid = "t3";
        title.TitleId = 3;
        title.Name = "Sail";
        title.CountryCode = "ES";

        ArrayList<Issue> issues = reply.getIssuesArray(title);

        assertEquals(2, issues.size());
        assertTrue(issues.get(0).isOwned());
        assertFalse(issues.get(1).isOwned());
        assertEquals(2, (int) issues.get(0).PreviewPages.get(1));
        assertEquals("Sail", issues.get(1).TitleName);
        assertEquals("ES", issues.get(1).CountryCode);
        // An owned issue opens its title: the title made from the issue is the same title.
        Magazine back = new Magazine(issues.get(0));
        // A Magazine built from an issue must give back the Guid, id and name that the issue took
        // from its title.
        assertEquals("t3", back.Guid);
        assertEquals(3, back.TitleId);
        assertEquals("Sail", back.getName());
    }

    @Test
    public void failedIssuesReplyGivesNoList() {
        // With success false and value null, getIssuesArray returns null rather than an empty
        // list, so callers must check for null.
        GetIssues reply = gson.fromJson("{\"success\":false,\"value\":null}", GetIssues.class);
        assertNull(reply.getIssuesArray(new Magazine()));
    }

    @Test
    public void trialRulesComeFromTheOffers() {
        // Three offers: trials of 30 and 61 days, and a 90-day length on an offer whose
        // HasFreeTrial is false.
        GetSubscriptions reply = gson.fromJson("{\"success\":true,\"value\":{\"HasActiveSubscription\":false,\"Frequency\":12,"
                + "\"ListSubsInfoAppData\":[{\"SubscriptionId\":1,\"HasFreeTrial\":true,\"TrialLenghtDays\":30},"
                + "{\"SubscriptionId\":2,\"HasFreeTrial\":true,\"TrialLenghtDays\":61},"
                + "{\"SubscriptionId\":3,\"HasFreeTrial\":false,\"TrialLenghtDays\":90}]}}", GetSubscriptions.class);

        assertTrue(reply.value.hasFreeTrial());
        assertEquals(61, reply.value.getMaxFreeTrialLength()); // offers without a trial do not count
        assertEquals(2, reply.value.getFreeIssueForTrial()); // monthly title, two months
        assertEquals(3, reply.getSubsInfoAppData().size());

        // An offer with no trial fields at all gives hasFreeTrial false.
        GetSubscriptions none = gson.fromJson("{\"success\":true,\"value\":{\"ListSubsInfoAppData\":[{\"SubscriptionId\":1}]}}",
                GetSubscriptions.class);
        assertFalse(none.value.hasFreeTrial());
        // A reply built without JSON has no value, and getSubsInfoAppData then returns null
        // instead of throwing.
        assertNull(new GetSubscriptions().getSubsInfoAppData());
    }
}
