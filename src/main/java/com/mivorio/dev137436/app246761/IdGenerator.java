package com.mivorio.dev137436.app246761;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new number.
 */
final class IdGenerator {
	private static final AtomicInteger next = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int nextId() {
		// Atomic, so concurrent callers never get the same number. Counting starts at 1 in each
		// process.
		return next.getAndIncrement();
	}
}
