package com.torlelor.ThunderandLighting;

import java.util.concurrent.atomic.AtomicInteger;

final class PendingIntentIds {
	private static final AtomicInteger lastId = new AtomicInteger();

	private PendingIntentIds() {
	}

	// A new request code on every call, so no two PendingIntents replace each other.
	static int next() {
		return lastId.incrementAndGet();
	}
}
