package com.zensara.easyrote;

import static com.zensara.easyrote.TestApp.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensara.pref.Pref;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app from its launcher, EntryActivity, with the stub server
 * running, goes through the screens a user reaches (login, register, home, log out, visitor home)
 * and saves a PNG of each under target/screenshots/start/.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	/**
	 * The screenshot.dir system property overrides the base folder target/screenshots.
	 */
	private final File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"), "start");

	@After
	public void tearDown() {
		TestApp.stop();
	}

	@Test
	public void run() throws Exception {
		TestApp.start();
		// The sync service is provided before the launcher runs, so the home screens reached later
		// can use it.
		TestApp.provideSyncService();

		// The launcher: a fresh install has no user, so it goes on to the login screen.
		Activity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
		Activity login = next(entry, LoginActivity.class);
		// The shipped database installs in the background; the screenshot waits until it is in.
		assertTrue(TestApp.waitFor(() -> Pref.instance().dbInstalled(), 20000));
		shot(login, "1-login");

		// New account: the register screen fetches a captcha from the stub.
		login.findViewById(R.id.registerUser).performClick();
		// The register screen is started for a result; with separate activity controllers, that
		// result reaches the login screen only through receiveResult below.
		Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
		Activity register = Robolectric.buildActivity(RegsiterActivity.class, toRegister).setup().get();
		ImageView captcha = (ImageView) register.findViewById(R.id.regsiter_captchImageView);
		assertTrue(TestApp.waitFor(() -> captcha.getDrawable() != null, 20000));
		type(register, R.id.regsiter_email, "amy@example.com");
		type(register, R.id.regsiter_nickname, "amy");
		type(register, R.id.regsiter_password, "secret1");
		type(register, R.id.regsiter_confirmPassword, "secret1");
		// The captcha answer is taken from the stub server, which produced the image.
		type(register, R.id.regsiter_captchEditText, TestApp.stubGet("stub/captcha"));
		shot(register, "2-register");
		register.findViewById(R.id.regsiter_regsiterButton).performClick();
		assertTrue(TestApp.waitFor(register::isFinishing, 20000));
		shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());

		// Log in with it.
		type(login, R.id.editPassword, "secret1");
		login.findViewById(R.id.Login).performClick();
		assertTrue(TestApp.waitFor(login::isFinishing, 20000));
		Activity home = next(login, EasyroteActivity.class);
		waitForStatistics(home);
		shot(home, "3-home");

		// Log out, back to the login screen, and enter as a visitor.
		home.findViewById(R.id.logout).performClick();
		assertTrue(TestApp.waitFor(home::isFinishing, 20000));
		login = next(home, LoginActivity.class);
		shot(login, "4-login-again");
		login.findViewById(R.id.newUser).performClick();
		assertTrue(TestApp.waitFor(login::isFinishing, 20000));
		home = next(login, EasyroteActivity.class);
		waitForStatistics(home);
		shot(home, "5-home-visitor");
	}

	/**
	 * Asserts that the screen started next is the expected class, then builds it with that same
	 * intent so any extras carry over.
	 */
	private static Activity next(Activity from, Class<? extends Activity> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The course statistics load in the background; their prompt is set when they are in. */
	private static void waitForStatistics(Activity home) {
		TextView prompt = (TextView) home.findViewById(R.id.statPrompt);
		assertTrue(TestApp.waitFor(() -> prompt.getText().length() > 0, 20000));
	}

	private void shot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// 360dp × 640dp at xhdpi (2 px per dp) is 720 × 1280 px, matching the qualifiers in
		// @Config.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality value of 100 has no effect; compress returns false
			// if writing fails.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
	}
}
