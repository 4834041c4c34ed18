// Stand-in for Facebook Audience Network's Ad: there is no ad server here; see README.
package com.facebook.ads;

/** What the listeners are told about: the ad object whose load they follow. */
public interface Ad {
}
