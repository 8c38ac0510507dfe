// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener
// (com.android.billingclient.api), which is served only as an Android archive: receives the
// result of acknowledging a purchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
