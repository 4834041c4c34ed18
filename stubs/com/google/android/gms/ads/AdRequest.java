// Stand-in for Google Mobile Ads' AdRequest: there is no ad server here; see README.
package com.google.android.gms.ads;

/** An ad request. It carries nothing, because no request is ever sent. */
public final class AdRequest {

    /** The error code every load in this stand-in reports: no ad to serve. */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        /** Accepted and ignored: without an ad server there are no test ads to ask for. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
