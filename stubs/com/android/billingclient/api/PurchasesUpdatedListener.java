// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api),
// which is served only as an Android archive: told how a billing flow ended (list may be null).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
