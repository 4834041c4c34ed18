// Stand-in for Facebook Audience Network's AdError: there is no ad server here; see README.
package com.facebook.ads;

/** Why a load failed. This stand-in only ever reports NO_FILL. */
public final class AdError {

    /** The answer to every load: no ad to serve. */
    public static final AdError NO_FILL = new AdError("No fill");

    /**
     * There is no error code here, unlike Facebook's getErrorCode.
     */
    private final String errorMessage;

    private AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
