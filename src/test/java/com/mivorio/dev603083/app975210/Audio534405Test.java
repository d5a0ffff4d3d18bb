/*
 * Runs the shared AudioPageTest cases against Audio534405 with failedLookupSaysSo set.
 */
package com.mivorio.dev603083.app975210;

/** The audio page jobs on Audio534405. */
public class Audio534405Test extends AudioPageTest {

    public Audio534405Test() {
        super(Audio534405.class);
        // Its stream lookup goes through Audio534405TrackInfoResultListener and
        // Audio534405TrackInfoErrorRunnable.
        failedLookupSaysSo = true;
    }
}
