package com.dorvavo.magclonerreader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static GetLogin reply(String json) {
        return new Gson().fromJson(json, GetLogin.class);
    }

    @Test
    public void withoutAStoredUserTheUserIsSignedOutWithEmptyDetails() {
        AccountUtils.UserDetails user = AccountUtils.getUserDetails(context);
        assertEquals("", user.userGuid);
        assertEquals("", user.email);
        assertEquals("", user.authToken);
        assertTrue(user.isGuest);
        assertTrue(user.needsSignIn);
        assertTrue(AccountUtils.isLoggedOut(context));
        assertTrue(AccountUtils.isLoginEnabled(context));
    }

    @Test
    public void signInStoresTheAccountAndSignsTheUserIn() {
        AccountUtils.storeLogin(context, reply("{\"success\":true,\"value\":{\"UserGuid\":\"u-1\",\"UserId\":17,"
                + "\"Email\":\"ana@example.org\",\"AuthToken\":\"tok\",\"AccountName\":\"ana@example.org\",\"IsGuest\":false}}"));

        AccountUtils.UserDetails user = AccountUtils.getUserDetails(context);
        assertEquals("u-1", user.userGuid);
        assertEquals("17", user.userId);
        assertEquals("ana@example.org", user.email);
        assertEquals("tok", user.authToken);
        assertEquals("", user.amazonId);
        assertFalse(user.isGuest);
        assertFalse(AccountUtils.isLoggedOut(context));
        assertFalse(AccountUtils.isLoginEnabled(context));
    }

    @Test
    public void aGuestLoginReplacesTheAccountAndLeavesTheUserSignedOut() {
        AccountUtils.storeLogin(context, reply("{\"success\":true,\"value\":{\"UserGuid\":\"u-1\",\"Email\":\"ana@example.org\",\"IsGuest\":false}}"));
        AccountUtils.storeLogin(context, reply("{\"success\":true,\"value\":{\"UserGuid\":\"g-2\",\"AmazonId\":\"amzn1\","
                + "\"AccountName\":\"amzn1\",\"IsGuest\":true}}"));

        AccountUtils.UserDetails user = AccountUtils.getUserDetails(context);
        assertEquals("g-2", user.userGuid);
        assertEquals("", user.email);
        assertEquals(user.amazonId, user.accountName);
        assertTrue(AccountUtils.isLoggedOut(context));
    }
}
