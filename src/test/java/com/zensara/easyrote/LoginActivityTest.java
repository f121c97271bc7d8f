/*
 * Drives the login and register screens under Robolectric against the stub server, checking which
 * activity starts next, the SessionController status and error, Pref's user id and whether the
 * database is open. accountOnTheStub prepares a registered account that is logged out with its
 * database closed, so the login cases start from a known state. openRegister and fillRegister
 * reach the register screen through the login screen's request for a result and fill it, taking
 * the captcha answer from the stub. One case points the app at a local HttpServer answering "{}"
 * to show that a reply without an error field fails the login.
 */
package com.zensara.easyrote;

import static com.zensara.easyrote.TestApp.alertText;
import static com.zensara.easyrote.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import com.zensara.controller.session.SessionController;
import com.zensara.controller.session.SessionNotify;
import com.zensara.database.Database;
import com.zensara.pref.Pref;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * J2-J4 on the login screen against the stub server: log in, visitor entry, register.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void logInAgainstTheStubOpensTheHomeScreen() throws Exception {
		int userId = accountOnTheStub();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editEmail, "amy@example.com");
		type(login, R.id.editPassword, "secret1");
		// This click flips the auto-login toggle; the last assertion expects it off afterwards, so
		// it starts on.
		login.findViewById(R.id.autoLoginButton).performClick();
		login.findViewById(R.id.Login).performClick();

		// The login runs in the background, so the test polls for up to 20 s for the screen to
		// finish before reading the activity it started.
		assertTrue(TestApp.waitFor(login::isFinishing, 20000));
		assertEquals(EasyroteActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(SessionController.ST_LOGIN, SessionController.instance().status());
		assertEquals(userId, Pref.instance().userId());
		assertTrue(Database.instance().isOpen());
		assertFalse("the toggle was switched off", Pref.instance().autoLogin());
	}

	@Test
	public void emptyFieldsAndAWrongPasswordShowTheirErrors() throws Exception {
		int userId = accountOnTheStub();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editEmail, "amy@example.com");
		// With the password still empty, the alert is shown at once by the screen itself, so no
		// wait is needed.
		login.findViewById(R.id.Login).performClick();
		assertEquals(login.getString(R.string.loginTip), alertText());

		type(login, R.id.editPassword, "wrong12");
		login.findViewById(R.id.Login).performClick();
		// Both conditions are awaited together; the alert is matched by its ending only, since
		// text may come before the message.
		assertTrue(TestApp.waitFor(() -> SessionController.instance().status() == SessionController.ST_LOGOUT
				&& alertText().endsWith(login.getString(R.string.login_error_message)), 20000));
		assertEquals(SessionController.ERROR_USER_PASSWORD, SessionController.instance().error());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());

		// a server whose reply has no error field: a failed login, and the account's data stays
		Pref pref = Pref.instance();
		// The user's database file is named from the app key, the user id and the server name; it
		// must still exist after the failed login below.
		File userDb = new File(pref.databaseDir(), String.format("%s_%d_%s.rdb", pref.appKey(), userId, pref.serverName()));
		assertTrue(userDb.exists());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// A length of 2 matches the two bytes of "{}".
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		server.start();
		try {
			// From here on, requests go to the local server; the finally block stops it whatever
			// the assertions do.
			pref.setServerDomain("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			List<Integer> notified = new ArrayList<Integer>();
			// The observer records each SessionNotify id, so the wait can look for
			// NOTIFY_LOGIN_FAILED rather than a status.
			SessionController.instance().addObserver((o, data) -> notified.add(((SessionNotify) data).m_id));
			type(login, R.id.editPassword, "secret1");
			login.findViewById(R.id.Login).performClick();
			assertTrue(TestApp.waitFor(() -> notified.contains(SessionController.NOTIFY_LOGIN_FAILED), 20000));
			assertTrue(userDb.exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aLoginThatMustInstallTheDatabasesAgainStillLogsIn() throws Exception {
		int userId = accountOnTheStub();
		// with the cache database gone, the user's database opens only after a whole install
		Pref pref = Pref.instance();
		// delete() returns false for a missing file, so this also proves the cache database
		// existed under this name.
		assertTrue(new File(pref.databaseDir(), pref.appKey() + "_cache_" + pref.serverName() + ".rdb").delete());
		TestApp.login("amy@example.com", "secret1");
		assertEquals(userId, pref.userId());
		assertTrue(Database.instance().isOpen());
	}

	@Test
	public void visitorEntersWithoutAnAccount() {
		// Pressed at once: the visitor waits for the database install that the screen started.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Pressed right after setup, before the database install the screen started has had time
		// to end.
		login.findViewById(R.id.newUser).performClick();

		assertTrue(TestApp.waitFor(login::isFinishing, 20000));
		assertEquals(EasyroteActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A visitor has no account: the user id is Pref's visitor id and the session is an offline
		// login.
		assertEquals(Pref.instance().visitorId(), Pref.instance().userId());
		assertEquals(SessionController.ST_OFFLINE_LOGIN, SessionController.instance().status());
		assertTrue(Database.instance().isOpen());
	}

	@Test
	public void registeringReturnsTheNewEmailToTheLoginScreen() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Activity register = openRegister(login);
		fillRegister(register, "bob@example.com");
		register.findViewById(R.id.regsiter_regsiterButton).performClick();

		assertTrue(TestApp.waitFor(register::isFinishing, 20000));
		ShadowActivity reg = shadowOf(register);
		assertEquals(Activity.RESULT_OK, reg.getResultCode());
		// Robolectric does not pass the register screen's result back by itself, so it is handed
		// to the login screen here, which then fills in the e-mail.
		shadowOf(login).receiveResult(new Intent(login, RegsiterActivity.class), reg.getResultCode(), reg.getResultIntent());
		assertEquals("bob@example.com", ((EditText) login.findViewById(R.id.editEmail)).getText().toString());
	}

	@Test
	public void aBadEmailIsRefusedBeforeAnyRequest() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Activity register = openRegister(login);
		// The stub would take this address; the screen's own check must not let it go out.
		fillRegister(register, "bob..b@example.com");
		register.findViewById(R.id.regsiter_regsiterButton).performClick();

		assertEquals(register.getString(R.string.invalid_email_adress), alertText());
		assertFalse(register.isFinishing());
		// No account reached the stub: logging in with the address fails on the e-mail.
		type(login, R.id.editEmail, "bob..b@example.com");
		type(login, R.id.editPassword, "secret1");
		login.findViewById(R.id.Login).performClick();
		assertTrue(TestApp.waitFor(() -> SessionController.instance().status() == SessionController.ST_LOGOUT
				&& alertText().endsWith(login.getString(R.string.login_error_message)), 20000));
		assertEquals(SessionController.ERROR_USER_EMAIL, SessionController.instance().error());
	}

	/** Registers amy on the stub and logs out again, as a user who has an account but is not logged in. */
	private static int accountOnTheStub() throws Exception {
		int userId = TestApp.registerAndLogin("amy@example.com", "amy", "secret1");
		// The logout is awaited before the database is closed, so the next login reopens it
		// itself.
		SessionController.instance().logout();
		assertTrue(TestApp.waitFor(() -> SessionController.instance().status() == SessionController.ST_LOGOUT, 20000));
		Database.instance().close();
		return userId;
	}

	private static Activity openRegister(LoginActivity login) {
		login.findViewById(R.id.registerUser).performClick();
		// The register screen is started for a result; its intent is taken from the shadow and
		// built into a real activity.
		ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(RegsiterActivity.class.getName(), next.intent.getComponent().getClassName());
		Activity register = Robolectric.buildActivity(RegsiterActivity.class, next.intent).setup().get();
		ImageView captcha = (ImageView) register.findViewById(R.id.regsiter_captchImageView);
		// The captcha image loads in the background; waiting for it means the stub has issued the
		// captcha that fillRegister reads back.
		assertTrue("captcha shown", TestApp.waitFor(() -> captcha.getDrawable() != null, 20000));
		return register;
	}

	private static void fillRegister(Activity register, String email) throws Exception {
		type(register, R.id.regsiter_email, email);
		type(register, R.id.regsiter_nickname, "bob");
		type(register, R.id.regsiter_password, "secret1");
		type(register, R.id.regsiter_confirmPassword, "secret1");
		// stubGet asks the stub for the current captcha answer, so the registration passes the
		// captcha check.
		type(register, R.id.regsiter_captchEditText, TestApp.stubGet("stub/captcha"));
	}

}
