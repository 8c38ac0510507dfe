// Stand-in for Google Play Billing's ConsumeResponseListener (com.android.billingclient.api),
// which is served only as an Android archive: receives the result of consuming a purchase token.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
