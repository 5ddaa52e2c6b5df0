/*
 * Robolectric tests of sign-up and sign-in. Each test starts where the app starts a new user, with
 * MainActivity opening LoginActivity. Email sign-up goes through the sign-in sheet's sign-up
 * dialog, then the terms screen and the splash, to the intro. Email sign-in and its refusals,
 * Facebook through the SDK's web dialog, and Google through an account placed in AccountManager
 * each end with uid, type and other keys saved in the "Prefs" preferences. The tests read these
 * back, along with the user id the server gives for the credential.
 */
package in.ellaria.activitys;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;

import in.ellaria.ApplicationProperties;
import in.ellaria.EllariaApplication;
import in.ellaria.R;
import in.ellaria.activitys.intro.IntroActivit;
import in.ellaria.network.volleyRequests.LoginRequests;
import in.ellaria.utils.UserInstance;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static in.ellaria.TestSupport.call;
import static in.ellaria.activitys.StartJobsTest.launchNext;
import static in.ellaria.activitys.StartJobsTest.launcher;
import static in.ellaria.activitys.StartJobsTest.nextStarted;
import static in.ellaria.activitys.StartJobsTest.signUpOnServer;
import static in.ellaria.activitys.StartJobsTest.unique;
import static in.ellaria.activitys.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up and sign-in by email, Facebook and Google, from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest
{
	@Before
	public void host()
	{
		// Clears the user singleton so that no signed-in user carries over between tests.
		UserInstance.clearInstance();
	}

	@Test
	public void signUpWithEmailThenTheIntro() throws Exception
	{
		LoginActivity login = loginScreen();
		Dialog signUp = openSignUpDialog(login);
		String name = unique("sign_up");
		// The email is built from the unique name, so each run signs up a new address.
		fillSignUp(signUp, name, name + "@example.com");
		signUp.findViewById(R.id.btn_dialog_login).performClick();

		// The uid appears in prefs once sign-up has finished.
		assertTrue(waitFor(() -> prefs().getString("uid", null) != null));
		String uid = prefs().getString("uid", null);
		// Email credentials are type "1", the same type the email sign-in saves.
		assertEquals(uid, credentialOnServer(name + "@example.com", "1"));
		// the terms over the splash: agreeing keeps their version and ends the login screen
		Intent terms = nextStarted(), splash = nextStarted();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		assertTrue(terms.getBooleanExtra("fromSignup", false));
		Activity agree = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
		agree.findViewById(R.id.btn_terms_agree).performClick();
		// The agree screen's result is handed back to the login screen by hand; on it, the login
		// screen finishes and stores the terms version.
		shadowOf(login).receiveResult(terms, shadowOf(agree).getResultCode(), null);
		assertTrue(login.isFinishing());
		assertEquals(ApplicationProperties.TERMS_VERSION, prefs().getString("termsVersion", null));
		Robolectric.buildActivity(SplashActivity.class, splash).setup();
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		// A new user's splash leads on to the intro.
		assertEquals(IntroActivit.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(name, UserInstance.getInstance().getUserDetailedProfile().getUserName());
	}

	@Test
	public void signUpWithATakenUsernameOrEmailShowsTheAppsMessage() throws Exception
	{
		String[] taken = signUpOnServer("taken");
		LoginActivity login = loginScreen();
		Dialog signUp = openSignUpDialog(login);

		// A taken username with a new email, then a new username with the taken email; each is
		// refused with its own message.
		fillSignUp(signUp, taken[1], unique("other") + "@example.com");
		signUp.findViewById(R.id.btn_dialog_login).performClick();
		assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals("The username already exists.", ShadowToast.getTextOfLatestToast());

		// Resets toasts so that the second wait sees the new message rather than the first.
		ShadowToast.reset();
		fillSignUp(signUp, unique("fresh"), taken[2]);
		signUp.findViewById(R.id.btn_dialog_login).performClick();
		assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals("The email already exists.", ShadowToast.getTextOfLatestToast());
		assertNull(prefs().getString("uid", null));
		// The button is enabled again after a refusal, so the user can retry.
		assertTrue(signUp.findViewById(R.id.btn_dialog_login).isEnabled());
	}

	@Test
	public void signInWithEmail() throws Exception
	{
		String[] user = signUpOnServer("sign_in");
		LoginActivity login = loginScreen();
		View sheet = openSignInSheet(login);
		((EditText) sheet.findViewById(R.id.et_sheet_mail)).setText(user[2]);
		((EditText) sheet.findViewById(R.id.et_sheet_password)).setText(user[3]);
		sheet.findViewById(R.id.btn_dialog_login).performClick();

		assertTrue(waitFor(() -> prefs().getString("uid", null) != null));
		assertEquals(user[0], prefs().getString("uid", null));
		assertEquals("1", prefs().getString("type", null));
		assertEquals(user[2], prefs().getString("email", null));
		assertEquals(user[3], prefs().getString("password", null));
		assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void signInRefusesEmptyFieldsAndAWrongPassword() throws Exception
	{
		String[] user = signUpOnServer("wrong_pw");
		LoginActivity login = loginScreen();
		View sheet = openSignInSheet(login);
		EditText mail = (EditText) sheet.findViewById(R.id.et_sheet_mail);
		EditText password = (EditText) sheet.findViewById(R.id.et_sheet_password);
		TextInputLayout mailLayout = (TextInputLayout) sheet.findViewById(R.id.input_layout_email_sheet);
		TextInputLayout passwordLayout = (TextInputLayout) sheet.findViewById(R.id.input_layout_password_sheet);
		View signIn = sheet.findViewById(R.id.btn_dialog_login);

		// empty fields: refused on the screen, nothing sent
		signIn.performClick();
		assertEquals("Enter valid email address", mailLayout.getError().toString());
		assertEquals("Password has to be a minimum of 8 characters", passwordLayout.getError().toString());
		assertTrue(mail.isEnabled());
		assertFalse(sheet.findViewById(R.id.progressBar_bottom_sheet).isShown());

		mail.setText(user[2]);
		password.setText("not-the-password");
		signIn.performClick();
		assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
		// A wrong password is refused by the server, and the screen shows its message as a toast.
		assertEquals("The email or password you’ve entered is incorrect.", ShadowToast.getTextOfLatestToast());
		assertNull(prefs().getString("uid", null));
		assertTrue(mail.isEnabled());
	}

	@Test
	public void signInWithFacebook() throws Exception
	{
		// INTERNET is a normal permission: a device grants it at install, the SDK's login checks it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// Stores the current terms version in advance, so no terms screen follows the sign-in.
		prefs().edit().putString("termsVersion", ApplicationProperties.TERMS_VERSION).commit();
		LoginActivity login = loginScreen();
		login.findViewById(R.id.login_btn_facebook).performClick();
		Intent toFacebook = nextStarted();
		assertEquals(FacebookActivity.class.getName(), toFacebook.getComponent().getClassName());
		// The Facebook button stays disabled while its login is under way.
		assertFalse(login.findViewById(R.id.login_btn_facebook).isEnabled());

		// the SDK's web login: the Facebook page (not rebuilt) answers with a token for Facebook user fbId
		String fbId = "1000" + (System.nanoTime() % 100000000L);
		ActivityController<FacebookActivity> started = Robolectric.buildActivity(FacebookActivity.class, toFacebook);
		// The calling activity is set before setup so that the SDK's activity has a caller to
		// return its result to.
		shadowOf(started.get()).setCallingActivity(new ComponentName(login, LoginActivity.class));
		Activity facebook = started.setup().get();
		// Takes the first WebView found among the shown dialogs, which is the SDK's login page.
		WebView page = null;
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (page == null)
				page = webView(shown.getWindow().getDecorView());
		// The signed request is "sig." followed by the Base64 of a JSON carrying user_id; for fbId
		// "100012345678", that is {"user_id":"100012345678"} encoded.
		String signed = "sig." + Base64.encodeToString(("{\"user_id\":\"" + fbId + "\"}").getBytes("UTF-8"), Base64.NO_WRAP);
		// Handing the page's client the success redirect makes the SDK take the token from the URL
		// fragment and finish its activity.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"fbconnect://success#access_token=" + fbId + "&expires_in=5000&signed_request=" + signed);
		assertTrue(facebook.isFinishing());
		// The SDK activity's result is handed back to the login screen by hand, which sets the
		// current access token.
		shadowOf(login).receiveResult(toFacebook, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		assertTrue(waitFor(() -> AccessToken.getCurrentAccessToken() != null));
		assertEquals(fbId, AccessToken.getCurrentAccessToken().getUserId());

		// Graph /me: the SDK's own GET cannot run on this host (it sets chunked streaming on a GET, which the
		// JVM's HttpURLConnection turns into a ProtocolException), so the answer of the stand-in's Graph is
		// fetched here and handed to the app's own next step, as getFacebookLoginData does with it
		JSONObject me = new JSONObject(graph("me?fields=id,name,email&access_token=" + fbId));
		login.setUsername(me.getString("name"));
		login.setOutSourceId(me.getString("id"));
		login.setUserEmail(me.getString("email"));
		// Facebook sign-ups are saved as type "3", with the Graph name as nickName.
		new LoginRequests(EllariaApplication.getAppContext(), login).signUpFacebook(me.getString("name"), me.getString("id"), me.getString("email"));
		assertTrue(waitFor(() -> prefs().getString("uid", null) != null));
		String uid = prefs().getString("uid", null);
		assertEquals("3", prefs().getString("type", null));
		assertEquals(me.getString("name"), prefs().getString("nickName", null));
		assertEquals(uid, credentialOnServer(fbId, "3"));
		assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
		// the terms of this version were agreed to before: none shown
		assertNull(nextStarted());
		assertTrue(login.isFinishing());
	}

	@Test
	public void signInWithGoogleSignsUpOnceThenSignsIn() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// An id from 900000 to 999999, varying with the clock.
		String googleId = String.valueOf(900000 + System.nanoTime() % 100000);
		Bundle person = new Bundle();
		person.putString("id", googleId);
		person.putString("displayName", "Gail Green");
		// The gender "1" in the account's data becomes "Female" in prefs.
		person.putString("gender", "1");
		// A "com.google" account carrying the user data, which the Google button reads.
		AccountManager.get(app).addAccountExplicitly(new Account(unique("gail") + "@gmail.example", "com.google"), null, person);
		// Granted so that the app may read the device's accounts.
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

		LoginActivity login = loginScreen();
		login.findViewById(R.id.login_btn_google).performClick();
		assertTrue(waitFor(() -> prefs().getString("uid", null) != null));
		String uid = prefs().getString("uid", null);
		assertEquals("4", prefs().getString("type", null));
		assertEquals("Gail Green", prefs().getString("nickName", null));
		assertEquals("Female", prefs().getString("gender", null));
		assertEquals(uid, credentialOnServer(googleId, "4"));
		// Takes the splash start off the queue.
		in.ellaria.TestSupport.nextStarted(SplashActivity.class);

		// the same Google account again: isCredentialExists finds it, no second account
		prefs().edit().clear().commit();
		LoginActivity again = loginScreen();
		again.findViewById(R.id.login_btn_google).performClick();
		assertTrue(waitFor(() -> prefs().getString("uid", null) != null));
		assertEquals(uid, prefs().getString("uid", null));
	}

	// ----

	private static SharedPreferences prefs()
	{
		// Mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", 0);
	}

	/** The app's start for a new user: MainActivity, then the login screen it opens. */
	private static LoginActivity loginScreen() throws Exception
	{
		Robolectric.buildActivity(MainActivity.class, launcher()).setup();
		// Builds the activity that MainActivity started, which is the login screen for a user who
		// is not signed in.
		return (LoginActivity) launchNext();
	}

	private static View openSignInSheet(LoginActivity login)
	{
		login.findViewById(R.id.login_btn_mail).performClick();
		// The mail button opens the bottom sheet, whose view holds the email fields.
		return login.getBottomSheetView();
	}

	private static Dialog openSignUpDialog(LoginActivity login)
	{
		openSignInSheet(login).findViewById(R.id.tv_sheet_sign_up).performClick();
		// The sign-up link opens a dialog, which is taken as the latest one shown.
		return ShadowDialog.getLatestDialog();
	}

	private static void fillSignUp(Dialog dialog, String username, String email)
	{
		((EditText) dialog.findViewById(R.id.et_dialog_user_name)).setText(username);
		((EditText) dialog.findViewById(R.id.et_dialog_mail)).setText(email);
		((EditText) dialog.findViewById(R.id.et_dialog_password)).setText("password1");
		((EditText) dialog.findViewById(R.id.et_dialog_confirm_password)).setText("password1");
	}

	/** The user id the stand-in's isCredentialExists.php gives for a key of a sign-in type. */
	private static String credentialOnServer(String key, String type) throws Exception
	{
		// Calls the server's isCredentialExists.php and returns data.user_id from its answer.
		return new JSONObject(call("credential/isCredentialExists.php", "key", key, "type", type))
				.getJSONObject("data").getString("user_id");
	}

	/** A GET to the stand-in's Facebook Graph. */
	private static String graph(String pathAndQuery) throws Exception
	{
		// Opens an HTTPS GET to the Graph path, version 2.7.
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://graph.facebook.com/v2.7/" + pathAndQuery).openConnection();
		try (InputStream in = c.getInputStream())
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads the body in chunks of 4096 bytes until read returns no bytes, then decodes it
			// as UTF-8.
			for (int n; (n = in.read(buf)) > 0; )
				bytes.write(buf, 0, n);
			return bytes.toString("UTF-8");
		}
	}

	private static WebView webView(View view)
	{
		// A depth-first search returns the first WebView under the view, or null.
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
