// Stand-in for Facebook Audience Network's AdChoicesView: there is no ad server here; see README.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** The AdChoices icon of a native ad. There is no ad to explain, so the view stays empty. */
public class AdChoicesView extends FrameLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
