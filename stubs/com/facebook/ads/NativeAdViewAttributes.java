// Stand-in for Facebook Audience Network's NativeAdViewAttributes: there is no ad server here; see README.
package com.facebook.ads;

/** Colours for NativeAdView's templates. Accepted and ignored: render draws nothing. */
public class NativeAdViewAttributes {

    public NativeAdViewAttributes() {
    }

    public NativeAdViewAttributes setBackgroundColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setTitleTextColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setDescriptionTextColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setButtonBorderColor(int color) {
        return this;
    }

    public NativeAdViewAttributes setButtonTextColor(int color) {
        return this;
    }
}
