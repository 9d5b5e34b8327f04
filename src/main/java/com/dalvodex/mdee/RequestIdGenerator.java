package com.dalvodex.mdee;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents whose
 * intents differ only in their extras are never taken for one. The first code comes from the
 * clock, so codes of an earlier run of the app, whose PendingIntents the system may still hold,
 * are not handed out again.
 */
public final class RequestIdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

	private RequestIdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
