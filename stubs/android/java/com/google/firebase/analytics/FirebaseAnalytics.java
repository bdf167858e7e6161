// Stand-in for Firebase Analytics (not served by the registry): records nothing and sends nothing off the device.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCIA = new FirebaseAnalytics();

    private FirebaseAnalytics() { }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCIA;
    }

    public void logEvent(String name, Bundle params) { }

    public void setUserProperty(String name, String value) { }
}
