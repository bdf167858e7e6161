// Stand-in for Google Play Billing (not served by the registry): there is no store here, so nothing is ever paid.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as its JSON describes it (purchaseState, purchaseToken, acknowledged); the stand-in client makes none. */
public class Purchase {

    private final JSONObject datos;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        datos = new JSONObject(jsonPurchaseInfo);
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() { }
    }

    public int getPurchaseState() {
        return datos.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public boolean isAcknowledged() {
        return datos.optBoolean("acknowledged", false);
    }

    public String getPurchaseToken() {
        return datos.optString("purchaseToken", "");
    }
}
