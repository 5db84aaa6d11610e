// Stand-in for the host (Minecraft 26.2): shared executors and small helpers.
package net.minecraft.util;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
	public static final UUID NIL_UUID = new UUID(0L, 0L);
	private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
	/**
	 * This is an unbounded cached pool, while the game's background executor is a fork-join pool
	 * sized to the CPU count.
	 */
	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Worker-Main-" + WORKER_COUNT.getAndIncrement());
		t.setDaemon(true);
		return t;
	});
	private static final ExecutorService IO = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "IO-Worker-" + WORKER_COUNT.getAndIncrement());
		t.setDaemon(true);
		return t;
	});

	private Util() {}

	public static ExecutorService backgroundExecutor() { return BACKGROUND; }
}
