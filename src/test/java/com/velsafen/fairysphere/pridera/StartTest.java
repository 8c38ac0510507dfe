/*
 * Starts MainActivity through its lifecycle and checks that this alone initialises the SDK
 * singleton along with each of its six modules.
 */
package com.velsafen.fairysphere.pridera;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.pridera.sdk.av.AccountVerification;
import tw.com.pridera.sdk.core.PrideraSdk;
import tw.com.pridera.sdk.core.internal.PrideraSdkImpl;
import tw.com.pridera.sdk.fcm.FcmClient;
import tw.com.pridera.sdk.inappbilling.InAppBilling;
import tw.com.pridera.sdk.login.LoginClient;
import tw.com.pridera.sdk.social.FacebookAdapter;
import tw.com.pridera.sdk.social.GoogleSignInAdapter;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityInitialisesEveryEnabledModule() {
        // setup runs create, start and resume, and the SDK must be ready after that with no other
        // call.
        Robolectric.buildActivity(MainActivity.class).setup();

        // The cast works only if getInstance returns the internal implementation, whose getters
        // expose each module.
        PrideraSdkImpl sdk = (PrideraSdkImpl) PrideraSdk.Companion.getInstance();
        assertTrue(sdk.isInitialized());
        // instanceof is false for null, so each assertion also proves that the module was created.
        assertTrue(sdk.getLoginClient() instanceof LoginClient);
        assertTrue(sdk.getFacebookAdapter() instanceof FacebookAdapter);
        assertTrue(sdk.getGoogleSignInAdapter() instanceof GoogleSignInAdapter);
        assertTrue(sdk.getInAppBilling() instanceof InAppBilling);
        assertTrue(sdk.getFcmClient() instanceof FcmClient);
        assertTrue(sdk.getAccountVerification() instanceof AccountVerification);
    }
}
