package com.pritarex.racecarsounds;

/**
 * The states an interstitial reports through InterstitialHelperBase.getState().
 */
public final class AdDisplayState {
    public static final int UNAVAILABLE = 0;
    public static final int LOADED = 1;
    public static final int SHOWN = 2;
    public static final int CLOSED = 3;

    private AdDisplayState() {
    }
}
