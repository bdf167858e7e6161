// Stand-in for Google Play Billing (not served by the registry): there is no store here, so nothing is ever paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

/** Every call answers that billing is unavailable: setup fails, no product is found, no purchase is made. */
public class BillingClient {

    private static final String SIN_TIENDA = "Google Play Billing no está disponible en este dispositivo";

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;

        private BillingResponseCode() { }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() { }
    }

    private BillingClient() { }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult sinTienda(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(SIN_TIENDA).build();
    }

    /**
     * Reports BILLING_UNAVAILABLE at once, on the calling thread, and never connects. The library
     * binds to the Play service and answers asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(sinTienda(BillingResponseCode.BILLING_UNAVAILABLE));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(sinTienda(BillingResponseCode.ITEM_UNAVAILABLE), java.util.Collections.emptyList());
    }

    /**
     * Returns unavailable without opening any purchase screen, unlike the library.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return sinTienda(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(sinTienda(BillingResponseCode.BILLING_UNAVAILABLE));
    }

    public void endConnection() { }

    public static final class Builder {
        private Builder() { }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
