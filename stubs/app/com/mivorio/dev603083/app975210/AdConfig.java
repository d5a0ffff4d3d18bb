package com.mivorio.dev603083.app975210;

/**
 * Stand-in for the app's ad settings: only the placements that the pages name.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
