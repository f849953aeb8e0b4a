// Stand-in for Google Play's billing client (see BillingClient): what the purchase flow sells.
package com.android.billingclient.api;

public final class BillingFlowParams {
    private SkuDetails skuDetails;

    String getSku() {
        return skuDetails.getSku();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
