// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: there is no Remote Config server here; see README.
package com.google.firebase.remoteconfig;

/**
 * Settings of FirebaseRemoteConfig. Developer mode is recorded only: this stand-in has no fetch
 * throttling for it to lift.
 */
public class FirebaseRemoteConfigSettings {

    /**
     * Unlike the Firebase class, which returns this value from isDeveloperModeEnabled(), this stub
     * has no getter for it.
     */
    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(Builder builder) {
        this.developerModeEnabled = builder.developerModeEnabled;
    }

    public static class Builder {

        private boolean developerModeEnabled = false;

        public Builder() {
        }

        public Builder setDeveloperModeEnabled(boolean enabled) {
            this.developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
