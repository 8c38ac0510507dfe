// Stand-in for Google Play Billing's AcknowledgePurchaseParams (com.android.billingclient.api),
// which is served only as an Android archive: names the purchase token to acknowledge.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            // Keeps a missing token here; Play Billing throws instead.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
