// Stand-in for Google Play Billing (not served by the registry): there is no store here, so nothing is ever paid.
package com.android.billingclient.api;

import java.util.List;

/** The stand-in client never finds a product, so none of these is ever made. */
public abstract class ProductDetails {

    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class SubscriptionOfferDetails {
        public abstract String getOfferToken();
    }
}
