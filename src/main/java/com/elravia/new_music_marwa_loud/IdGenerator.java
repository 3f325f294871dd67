/*
 * Hands out 1, 2, 3 and so on from one atomic counter, so concurrent callers get distinct values.
 */
package com.elravia.new_music_marwa_loud;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that never repeat within the process, such as PendingIntent request codes.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next() {
		return lastId.incrementAndGet();
	}
}
