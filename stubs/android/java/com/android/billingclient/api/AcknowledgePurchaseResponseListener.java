// Stand-in for Google Play Billing (not served by the registry): there is no store here, so nothing is ever paid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
