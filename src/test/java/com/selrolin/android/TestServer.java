package com.selrolin.android;

import android.os.Looper;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.RequestObserver;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The replacement server, started once per Robolectric sandbox, with the settings that point the
 * app at it. Call {@link #get()} from a test class's @BeforeClass, before the app reads Consts.
 */
public final class TestServer {
	/**
	 * Static, so every test class in the sandbox shares one server.
	 */
	private static ReplacementServer server;

	private TestServer() {
	}

	public static synchronized ReplacementServer get() {
		if (server == null) {
			try {
				// Port 0: the system picks a free port.
				server = ReplacementServer.start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			// Set only on the first call. Later calls return the same server and leave these
			// properties as they are.
			System.setProperty("taxi.server.url", server.url());
			System.setProperty("taxi.geocode.url", server.googleApiUrl());
		}
		return server;
	}

	/** Runs the main looper until the condition holds (requests run on real background threads). */
	public static void idleUntil(BooleanSupplier condition) {
		// A 20 s cap, so a condition that never holds fails the test instead of hanging it.
		long deadline = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			// Main-thread work runs in 50 ms steps. The short real sleep gives background threads
			// time to post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Executes an operation as the app does and returns what its observers get: result or error. */
	public static Object run(BaseOperation operation) {
		// Arrays, because the anonymous observer can write into them but cannot reassign a
		// captured local.
		Object[] outcome = new Object[1];
		boolean[] done = new boolean[1];
		operation.addRequestObserver(new RequestObserver() {
			@Override
			public void handleRequestFinished(Integer requestId, Throwable error, Object result) {
				// An error wins over the result. Callers tell the two apart by type, e.g. when
				// casting to BookingResult.
				outcome[0] = error != null ? error : result;
				done[0] = true;
			}

			@Override
			public void updateStatus(Integer requestId, String status) {
			}

			@Override
			public void requestCanceled(Integer requestId, Throwable error) {
				// A cancel also ends the wait, with its error as the outcome.
				outcome[0] = error;
				done[0] = true;
			}
		});
		operation.execute();
		idleUntil(() -> done[0]);
		return outcome[0];
	}
}
