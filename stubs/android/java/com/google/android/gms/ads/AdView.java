// Stand-in for Google Mobile Ads (not served by the registry): an empty banner view that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad network here: the request is dropped and the view stays empty. */
    public void loadAd(AdRequest request) { }

    public void resume() { }

    public void pause() { }

    public void destroy() { }
}
