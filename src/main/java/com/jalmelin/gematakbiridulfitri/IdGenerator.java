package com.jalmelin.gematakbiridulfitri;

import java.util.concurrent.atomic.AtomicInteger;

/** Gives request codes that differ on every call, so that PendingIntents are not reused. */
final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return last.incrementAndGet();
    }
}
