package com.mivefen.juliet;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Test helper: starts the replacement backend once per JVM on the port of the juliet.server setting; resets and waits for the app. */
public final class TestServer {
	public static StubServer server;

	private TestServer() {
	}

	public static synchronized String url() throws Exception {
		String url = System.getProperty("juliet.server");
		if (System.getProperty("juliet.server.started") == null) {
			server = StubServer.start(URI.create(url).getPort());
			System.setProperty("juliet.server.started", "true");
		}
		return url;
	}

	/** Sets the app's singletons to null, each named "class:field" under com.mivefen.juliet, once an earlier test's background tasks are done. */
	public static void clear(String... fields) throws Exception {
		quiet();
		for (String c : fields) {
			Field f = Class.forName("com.mivefen.juliet." + c.split(":")[0]).getDeclaredField(c.split(":")[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Waits up to 15 s until the app's background workers (GrandCentralDispatch) have no task queued or running, twice 50 ms apart. */
	public static void quiet() throws Exception {
		Class<?> gcd = Class.forName("com.mivefen.juliet.core.GrandCentralDispatch");
		Field queue = gcd.getDeclaredField("queue"), workers = gcd.getDeclaredField("dispatchThreads");
		queue.setAccessible(true);
		workers.setAccessible(true);
		for (int idle = 0, n = 0; idle < 2 && n < 300; n++, Thread.sleep(50)) {
			boolean waiting = ((Collection<?>) queue.get(null)).isEmpty();
			for (Thread t : (Thread[]) workers.get(null)) {
				waiting &= t.getState() == Thread.State.WAITING && Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getMethodName().equals("take"));
			}
			idle = waiting ? idle + 1 : 0;
		}
	}

	/** Idles the main looper every 50 ms for ms of real time, its clock advanced by clockStep ms each time (0: not advanced). */
	public static void idle(long ms, long clockStep) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			step(clockStep);
		}
	}

	/** Waits up to 30 s for done, idling the main looper every 50 ms, its clock advanced by clockStep ms each time (0: not advanced). */
	public static void until(long clockStep, Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			step(clockStep);
		}
	}

	private static void step(long clockStep) {
		if (clockStep > 0) {
			ShadowLooper.idleMainLooper(clockStep, TimeUnit.MILLISECONDS);
		} else {
			ShadowLooper.idleMainLooper();
		}
	}
}
