/*
 * Checks that HttpTask sends credentials only when the URL lies on Pref's server domain, using a
 * local HttpServer that records each request's Authorization header and answers 401 with a Basic
 * challenge until a header arrives.
 */
package com.zensara.util.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zensara.easyrote.TestApp;
import com.zensara.pref.Pref;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The credentials of HttpTask's client go only to the app's server (Pref's server_domain), here
 * asked for by a server in the test.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
	private HttpServer server;
	private final List<String> authorizations = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String authorization = ex.getRequestHeaders().getFirst("Authorization");
			authorizations.add(String.valueOf(authorization));
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"files\"");
			// A length of -1 sends no body.
			ex.sendResponseHeaders(authorization == null ? 401 : 200, -1);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		TestApp.stop();
	}

	@Test
	public void onlyTheAppsServerIsSentTheCredentials() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		assertEquals(401, get(base + "file"));
		// Before the domain is set, the challenge brings no retry: one request, with no header.
		assertEquals(List.of("null"), authorizations);

		Pref.instance().setServerDomain(base);
		assertEquals(200, get(base + "file"));
		// Three in all: the first call's one, then the second call's request without a header and
		// its retry with credentials, which got the 200.
		assertEquals(3, authorizations.size());
	}

	/** A GET as the app's downloads make it; the status code it ends with. */
	private static int get(String url) {
		int[] status = { 0 };
		new HttpTask(Pref.instance().tempDir(), new HttpTaskListener() {
			public void onTaskStart() {
			}

			public void onTaskProgress(int progress) {
			}

			public void onTaskFinished(int statusCode, int error) {
				status[0] = statusCode;
			}
		}).get(url);
		// A status of 0 means not finished; the wait gives the callback up to 10 s.
		assertTrue(TestApp.waitFor(() -> status[0] != 0, 10000));
		return status[0];
	}
}
