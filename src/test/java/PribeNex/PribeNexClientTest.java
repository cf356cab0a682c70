package PribeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import Engine.Midlet;
import server.PribeNexServer;

/**
 * The game's calls of the community client (PribeNex) against the stand-in server,
 * started here on a free port: an upload needs a login; after one the server keeps the score and
 * the profile fetched brings it back.
 */
public class PribeNexClientTest {
	/**
	 * notifyInfo may come from another thread. The queue lets the test wait for each call in
	 * order.
	 */
	private final LinkedBlockingQueue<Integer> notified = new LinkedBlockingQueue<Integer>();

	private final InfoListener listener = new InfoListener() {
		public void notifyInfo(int messageID) {
			notified.add(Integer.valueOf(messageID));
		}
	};

	@Test
	public void uploadNeedsALoginThenTheProfileBringsTheScoreBack() throws Exception {
		Method start = Class.forName("unnamed.GameHarness").getDeclaredMethod("start");
		start.setAccessible(true);
		start.invoke(null); // the emulated device
		// Port 0 lets the system pick a free port.
		PribeNexServer server = PribeNexServer.start(0);
		// serverUrl is static, so it is restored in finally for later tests.
		String kept = Config.serverUrl;
		Config.serverUrl = "http://127.0.0.1:" + server.port();
		try {
			Display display = Display.getDisplay(Midlet.instance);
			PribeNex forum = new PribeNex(Midlet.instance, display, display.getCurrent(), -6, -7, 240, 320, 1001, 1000, "Z600");
			// With no _uid the client starts logged out.
			PageController.responseMap.remove("_uid");
			String record = "30,12,200,7,0,10,0,0,0,江湖虾米,";

			// The upload is accepted, but without a login the answer code is -1.
			assertTrue(forum.uploadUserData(88, "", 0, 0, "", record, "", listener));
			assertEquals(1, next());
			assertEquals("-1", forum.getServerRespone()[0]);
			assertFalse(forum.isLogin());

			forum.payByQb("30003", "pw", listener); // the login request
			assertEquals(0, next());
			assertTrue(forum.isLogin());

			forum.uploadUserData(88, "", 0, 0, "", record, "1:江湖虾米", listener);
			assertEquals(1, next());
			assertEquals("0", forum.getServerRespone()[0]);

			forum.getUserInfoRemote(listener);
			assertEquals(2, next());
			assertEquals(88, forum.getUserInfo().score);
			assertEquals(7, forum.getUserInfo().level);
			assertEquals(record, forum.getUserInfo().dataValue);
			assertEquals(10, forum.getUserInfo().honor); // one new title
		} finally {
			Config.serverUrl = kept;
			PageController.responseMap.remove("_uid");
			server.stop();
		}
	}

	private int next() throws InterruptedException {
		// Waits up to 5 seconds; null means the listener was never told.
		Integer id = notified.poll(5, TimeUnit.SECONDS);
		assertTrue("the listener was told", id != null);
		return id.intValue();
	}
}
