// Stand-in for Facebook Audience Network's NativeAdView: there is no ad server here; see README.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** The library's templates for native ads. Since no ad ever loads, render gives an empty view. */
public final class NativeAdView {

    /** The template heights, in dp. */
    public enum Type {
        HEIGHT_100,
        HEIGHT_120,
        HEIGHT_300
    }

    private NativeAdView() {
    }

    /**
     * Returns a plain empty view (a FrameLayout with no children, so it takes no space when added
     * with wrap_content).
     */
    public static View render(Context context, NativeAd nativeAd, Type type,
            NativeAdViewAttributes attributes) {
        return new FrameLayout(context);
    }
}
