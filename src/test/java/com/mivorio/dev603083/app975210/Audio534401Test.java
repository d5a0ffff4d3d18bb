/*
 * Runs the shared AudioPageTest cases against Audio534401 with the base class defaults.
 */
package com.mivorio.dev603083.app975210;

/** The audio page jobs on Audio534401. */
public class Audio534401Test extends AudioPageTest {

    public Audio534401Test() {
        super(Audio534401.class);
    }
}
