// Stand-in for Facebook Audience Network's MediaView: there is no ad server here; see README.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Where a native ad's image or video would play. It stays empty; the (Context, AttributeSet)
 * constructor lets layouts inflate it from XML.
 */
public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Does nothing: there is no media to show. */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
