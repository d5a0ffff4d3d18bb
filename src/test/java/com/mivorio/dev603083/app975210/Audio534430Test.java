/*
 * Runs the shared AudioPageTest cases against Audio534430 with both failedLookupSaysSo and
 * infoTitledByTrack set.
 */
package com.mivorio.dev603083.app975210;

/** The audio page jobs on Audio534430. */
public class Audio534430Test extends AudioPageTest {

    public Audio534430Test() {
        super(Audio534430.class);
        // Its stream lookup goes through Audio534430TrackInfoResultListener and
        // Audio534430TrackInfoErrorRunnable; its tag listener is Audio534430TrackInfoCallback.
        failedLookupSaysSo = true;
        infoTitledByTrack = true;
    }
}
