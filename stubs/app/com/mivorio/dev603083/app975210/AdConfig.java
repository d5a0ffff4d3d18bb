package com.mivorio.dev603083.app975210;

/**
 * Stand-in for the app's ad settings: only the mode and the placements that the pages name.
 */
public final class AdConfig {

    /** The ad mode: 0, no ads, as no ad network can be had. */
    public static final int MODE = 0;

    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
