package org.melvimex.eacviabridgedrecommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SignInService;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	LoginActivity login;

	@Before
	public void openLoginFromAbout() throws Exception {
		// A test that stops the service restarts it in finally, so the next test finds it running.
		SignInService.start();
		MDGuideline.initialLaunch = true;
		// Built only for its side effect of running MDGuideline setup and loading the guideline.
		Robolectric.buildActivity(MainActivity.class).setup();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Polls up to 400 times at 25 ms, about ten seconds, idling the main looper each time so
	 * posted results run; on timeout it returns silently and leaves the caller's assertions to
	 * fail.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void signIn(String username, String password) throws InterruptedException {
		((EditText) login.findViewById(R.id.usernameEditText)).setText(username);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		// Clears the last dialog so that waitFor cannot stop on one left from an earlier attempt.
		ShadowAlertDialog.reset();
		((EditText) login.findViewById(R.id.passwordEditText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void knownUserSignsInAndIsRemembered() throws Exception {
		assertEquals(R.drawable.login_myesc, shadowOf(((ImageView) login.findViewById(R.id.logoImageView)).getDrawable()).getCreatedFromResId());
		assertEquals("Pocket Guideline Reader 1.0.0 (100)", ((TextView) login.findViewById(R.id.versionTextView)).getText().toString());

		signIn("sample.user", "sample-password");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		SharedPreferences preferences = login.getSharedPreferences(login.getPackageName(), Context.MODE_PRIVATE);
		assertTrue(preferences.getBoolean("loggedIn", false));
		// The five record fields of users.txt land under these keys; joined with spaces they make
		// one string to compare.
		assertEquals("100001 Dr Sam Sample sam.sample@example.org", preferences.getString("userID", "") + " " + preferences.getString("userTitle", "")
				+ " " + preferences.getString("userFirstName", "") + " " + preferences.getString("userLastName", "") + " " + preferences.getString("userEmail", ""));

		// A fresh LoginActivity pre-fills the username saved by the previous sign-in.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("sample.user", ((EditText) login.findViewById(R.id.usernameEditText)).getText().toString());
	}

	@Test
	public void wrongPasswordAndUnreachableServiceShowTheirDialogs() throws Exception {
		signIn("sample.user", "wrong-password");
		assertFalse(login.isFinishing());
		assertEquals("Your username or password is incorrect.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed sign-in must not set loggedIn.
		assertFalse(login.getSharedPreferences(login.getPackageName(), Context.MODE_PRIVATE).getBoolean("loggedIn", false));

		SignInService.stop();
		try {
			signIn("sample.user", "sample-password");
			assertFalse(login.isFinishing());
			assertEquals("An error occured. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			SignInService.start();
		}
	}

	@Test
	public void serverErrorAndAnswerWithoutBodyShowTheGeneralError() throws Exception {
		SignInService.stop();
		// A bare SOAP fault, served first with 500 and then with 204, which sends no body; both
		// must end in the general error.
		byte[] fault = "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><soap12:Fault/></soap12:Body></soap12:Envelope>"
				.getBytes(StandardCharsets.UTF_8);
		try {
			for (int status : new int[] { 500, 204 }) {
				HttpsServer server = StandInServer.start("partners.example", "/services/auth_services.asmx",
						exchange -> StandInServer.respond(exchange, status, "application/soap+xml", fault));
				try {
					signIn("sample.user", "sample-password");
					assertEquals("An error occured. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
				} finally {
					// Stopped on each pass so that the next pass can start a new one on the same
					// address.
					server.stop(0);
				}
			}
		} finally {
			SignInService.start();
		}
	}

	@Test
	public void buttonsOpenTheLoginSystemPages() {
		ViewGroup form = (ViewGroup) login.findViewById(R.id.logoImageView).getParent();
		// Children 3 and 4 of the logo's parent are the forgot-password and account buttons, so
		// this depends on the layout's child order.
		form.getChildAt(3).performClick();
		Intent forgot = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, forgot.getAction());
		assertEquals("http://portal.example/Account/modules/User/forgotpassword.aspx", forgot.getDataString());
		form.getChildAt(4).performClick();
		assertEquals("https://portal.example/Account", shadowOf(login).getNextStartedActivity().getDataString());
	}
}
