// Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api),
// which is served only as an Android archive: told when the client's setup finishes or the
// connection drops.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
