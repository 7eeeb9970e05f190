/*
 * Drives the account tasks through the app's screens from a cold start, with the servers reset and
 * the app's smartrouter2 preferences at hand before each test. It covers sign-up with its field
 * checks, sign-in success and refusal, automatic sign-in with the login kept, the password-reset
 * pages, sign-out, and failures with no network or unreachable servers. Each test goes through
 * toLogin, acts with taps and typing, and waits with until, which settles the phone in 100 ms
 * steps and gives up after 200 with the screen in the message. shows waits for a string resource
 * of the top activity.
 */
package com.zenvivio.smartrouter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.zenvivio.smartrouter.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Phone;
import host.Servers;

/** The account jobs from the app's start, through the screens as the phone runs them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Phone p;
    private SharedPreferences prefs;

    @Before
    public void world() {
        Servers.reset();
        prefs = myApplication.getInstance().getSharedPreferences("smartrouter2", 0);
    }

    @After
    public void end() {
        // Closes the phone only if the test got as far as starting it.
        if (p != null) p.end();
    }

    /** Starts the app and goes from the splash through What's New to the login screen. */
    private void toLogin() {
        p = Phone.start();
        // The app must open on ActivityLauncher and reach ActivityWhatsNew by itself before
        // Continue leads on to login.
        assertTrue(p.top() instanceof ActivityLauncher);
        until(() -> p.top() instanceof ActivityWhatsNew);
        p.tap("Continue");
    }

    private void until(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out on " + p.screen(), i < 200);
            p.settle(100);
        }
    }

    private void shows(int text) {
        // The resource is resolved through the top activity on each try, so the text is looked up
        // in whichever screen is current.
        until(() -> p.screen().contains(p.top().getString(text)));
    }

    private void signIn(String email, String password) {
        p.type("account_field", email);
        p.type("password_field", password);
        p.tap("btn_login");
    }

    @Test
    public void signUpCreatesAnUnconfirmedAccountAfterTheScreensChecks() {
        toLogin();
        p.tap("textview_signup");
        p.tap("btn_registernow");
        shows(R.string.fields_not_empty);
        p.back();
        p.type("name_field", "Ann");
        p.type("account_field", "ann@example");
        p.type("password_field", "secret22");
        p.tap("btn_registernow");
        assertTrue(p.screen().contains("ann@example is not a valid e-mail address."));
        p.back();
        p.type("account_field", "ann@example.com");
        p.tap("btn_registernow");
        shows(R.string.reset_confirm_title);
        // The account is created on the server with the typed name, though it is not yet
        // confirmed.
        assertEquals("Ann", Servers.cloud().user("ann@example.com").name);
        p.tap(p.top().getString(R.string.reset_confirm_resend));
        until(() -> p.top() instanceof ActivityLogin);
        // Not confirmed yet: the login answers 400 and the screen asks for the confirmation.
        signIn("ann@example.com", "secret22");
        shows(R.string.reset_confirm_title);
        // A refused sign-in leaves keep-login off.
        assertFalse(prefs.getBoolean("smartrouter2_keelplogin", false));
    }

    @Test
    public void signUpWithATakenAddressShowsTheCloudsMessage() {
        toLogin();
        p.tap("textview_signup");
        p.type("name_field", "Ann");
        p.type("account_field", Servers.USER);
        p.type("password_field", "secret22");
        p.tap("btn_registernow");
        until(() -> p.screen().contains("This e-mail address is already registered."));
    }

    @Test
    public void signInRefusesAWrongPasswordThenOpensTheMainScreenAndKeepsTheLogin() {
        toLogin();
        signIn(Servers.USER, "wrong-password");
        // After the refusal message, back returns to the form, where the right password then opens
        // the main screen and turns keep-login on.
        shows(R.string.login_fail_auth);
        p.back();
        signIn(Servers.USER, Servers.PASSWORD);
        until(() -> p.top() instanceof ActivityRouters);
        assertTrue(prefs.getBoolean("smartrouter2_keelplogin", false));
    }

    @Test
    public void withKeepLoginTheNextStartSignsInByItself() {
        // Seeds the saved account, password and keep-login flag, so after What's New the app signs
        // in by itself.
        prefs.edit().putString("smartrouter2_account", Servers.USER).putString("smartrouter2_password", Servers.PASSWORD)
                .putBoolean("smartrouter2_keelplogin", true).commit();
        toLogin();
        until(() -> p.top() instanceof ActivityRouters);
    }

    @Test
    public void forgotPasswordOpensTheResetPageFromLoginAndSignUp() {
        toLogin();
        p.tap("textview_forgotpassword");
        assertTrue(p.top() instanceof ActivityWebviewForgotPass);
        String url = shadowOf((WebView) p.find("webview")).getLastLoadedUrl();
        // The reset page is loaded from the cloud's https address and shows an email input.
        assertTrue(url, url.startsWith("https://cloud.example/"));
        assertTrue(p.screen().contains("input (email)"));
        p.back();
        p.tap("textview_signup");
        p.tap("textview_forgotpassword");
        assertTrue(p.top() instanceof ActivityWebviewForgotPass);
    }

    @Test
    public void resetPasswordChecksTheAddress() throws Exception {
        toLogin();
        p.startActivity("ActivityResetPassword");
        p.tap("btn_resetpass");
        shows(R.string.reset_password_email_empty);
        p.back();
        p.type("email_field", "ann@");
        p.tap("btn_resetpass");
        assertTrue(p.screen().contains("ann@ is not a valid e-mail address."));
    }

    @Test
    public void signOutEndsTheSessionAndReturnsToLogin() {
        toLogin();
        signIn(Servers.USER, Servers.PASSWORD);
        until(() -> p.top() instanceof ActivityRouters);
        // Set to 2 so that reading 0 afterwards shows that sign-out reset it.
        me.leolin.shortcutbadger.c.count = 2;
        p.menu(p.top().getString(R.string.btn_logout));
        until(() -> p.top() instanceof ActivityLogin);
        assertEquals(0, myApplication.getInstance().getLoginState());
        assertFalse(prefs.getBoolean("smartrouter2_keelplogin", false));
        assertEquals(0, me.leolin.shortcutbadger.c.count);
    }

    @Test
    public void signInWithoutANetworkSaysSo() {
        toLogin();
        ConnectivityManager cm = (ConnectivityManager) p.top().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, sign-in must stop with the network message.
        shadowOf(cm).setActiveNetworkInfo(null);
        signIn(Servers.USER, Servers.PASSWORD);
        shows(R.string.network_check_msg);
    }

    @Test
    public void signInWithTheCloudUnreachableFails() {
        toLogin();
        Servers.stopAll();
        try {
            signIn(Servers.USER, Servers.PASSWORD);
            // With every server down, the screen shows the same authentication failure as for a
            // wrong password, and the login state stays 0.
            shows(R.string.login_fail_auth);
            assertEquals(0, myApplication.getInstance().getLoginState());
        } finally {
            // Restarts the servers even when an assertion fails, so later tests find them running.
            Servers.startAll();
        }
    }
}
