/*
 * Hands out increasing int codes from one atomic counter, so concurrent callers never receive the
 * same code.
 */
package com.mivorio.dev603083.app975210;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call, seeded from the clock so that they
 * do not repeat those of an earlier run.
 */
public final class RequestCodes {

    /**
     * Dividing by 1000 turns milliseconds into seconds, a value small enough for an int.
     */
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
