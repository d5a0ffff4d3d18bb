/*
 * Runs the shared AudioPageTest cases against Audio534515 with failedLookupSaysSo set.
 */
package com.mivorio.dev603083.app975210;

/** The audio page jobs on Audio534515. */
public class Audio534515Test extends AudioPageTest {

    public Audio534515Test() {
        super(Audio534515.class);
        // Its stream lookup goes through Audio534515TrackInfoResultListener and Audio534515TrackInfoErrorRunnable.
        failedLookupSaysSo = true;
    }
}
