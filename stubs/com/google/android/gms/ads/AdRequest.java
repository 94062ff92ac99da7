// Stand-in for the AdMob SDK (ad service, not rebuilt): an ad request; it carries nothing the stand-in reads.
package com.google.android.gms.ads;

public class AdRequest {
    /** The request was invalid, for example its ad unit id is malformed. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
