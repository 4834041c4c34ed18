// Stand-in for Google Mobile Ads' AdSize: there is no ad server here; see README.
package com.google.android.gms.ads;

/** The size of an ad in dp; FULL_WIDTH as the width asks for the container's full width. */
public final class AdSize {

    public static final int FULL_WIDTH = -1;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
