/*
 * Runs the shared AudioPageTest cases against Audio534443 with failedLookupSaysSo and
 * infoTitledByTrack set.
 */
package com.mivorio.dev603083.app975210;

/** The audio page jobs on Audio534443. */
public class Audio534443Test extends AudioPageTest {

    public Audio534443Test() {
        super(Audio534443.class);
        // Its stream lookup goes through TrackInfoResultListener and TrackInfoErrorRunnable; its tag
        // listener is TrackInfoCallback.
        failedLookupSaysSo = true;
        infoTitledByTrack = true;
    }
}
