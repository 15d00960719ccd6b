/*
 * Tests the SMS activation screen against the StandIn server process. Each test sets Common.Mobile
 * and Common.ActivityName as a flow does, builds the screen, and reads the code that was sent from
 * the server's printed log rather than from the app. That gives a correct code without a real SMS.
 * Tests fill the fields and click submit, then check the next started activity, the latest toast
 * or dialog, and the server's log lines.
 */
package com.talmetra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talmetra.driver.utils.Common;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterSmsActivationActivityTest {
    /**
     * A number for which the server grants a password change, unlike 09129999999 further down.
     */
    static final String MOBILE = "09120000007";
    final Application app = RuntimeEnvironment.getApplication();
    RegisterSmsActivationActivity screen;

    @Rule
    public final StandIn server = new StandIn();

    /** Opens the screen as a flow does, and returns the code that the SMS carried. */
    String open(String mobile, String activityName) throws Exception {
        // Both statics are set before the activity is built, as the flows do. They outlive each
        // test, so every call to open sets both again.
        Common.Mobile = mobile;
        Common.ActivityName = activityName;
        // Clearing toasts first means the wait below ends on this screen's toast about the SMS
        // request, not on one left over from before.
        ShadowToast.reset();
        screen = Robolectric.buildActivity(RegisterSmsActivationActivity.class).setup().get();
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        return sms(mobile);
    }

    /**
     * Takes the text after the last space of the newest matching log line, so a line ending in
     * "code 48213" yields 48213. Returns null when the server never printed such a line.
     */
    static String sms(String mobile) {
        String line = StandIn.line("SMS to " + mobile + ": code ");
        return line == null ? null : line.substring(line.lastIndexOf(' ') + 1);
    }

    /**
     * The click runs at once, but any server request it starts finishes later, so callers wait for
     * its result.
     */
    void submit(String code, String password) {
        ((EditText) screen.findViewById(R.id.edit_one_time_pass)).setText(code);
        ((EditText) screen.findViewById(R.id.edit_pass)).setText(password);
        screen.findViewById(R.id.txtSubmit).performClick();
    }

    /**
     * Peeks first so the started intent stays queued until the wait ends, then removes it. Returns
     * null if no activity starts within the 15 s that waitFor allows.
     */
    Intent nextScreen() throws InterruptedException {
        StandIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void sendsFiveDigitCode_countsDown_resendSendsAnother() throws Exception {
        String code = open(MOBILE, "SignUp");
        // Checks for exactly five characters, all digits, so leading zeros are allowed.
        assertTrue(code.matches("[0-9]{5}"));
        assertEquals("اس ام اس ارسال شد", ShadowToast.getTextOfLatestToast());

        TextView resend = screen.findViewById(R.id.txt_resend_sms);
        // After one second the label shows a countdown and cannot be clicked. After 61 more
        // seconds, 62 in all, the countdown is over and resend is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(resend.getText().toString().endsWith("ثانیه برای ارسال کد مجدد "));
        assertFalse(resend.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("ارسال دوباره کد تایید", resend.getText().toString());
        assertTrue(resend.isClickable());

        ShadowToast.reset();
        resend.performClick();
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        // Two log lines for this number show that resend produced a second SMS in addition to the
        // one sent on opening.
        assertEquals(2, StandIn.printed.stream().filter(line -> line.startsWith("SMS to " + MOBILE)).count());
    }

    @Test
    public void smsRequestFailureIsNotReportedAsSent() throws Exception {
        // Stopping the server first makes the SMS request fail, so the toast must be the server
        // error and not the message saying the SMS was sent.
        StandIn.stop();
        open(MOBILE, "SignUp");
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyCodeShowsError() throws Exception {
        open(MOBILE, "SignUp");
        // An empty code is rejected at once with the one-time-password message. The assertion
        // follows the click directly, with no wait for the server.
        submit("", "");
        assertEquals(app.getString(R.string.one_time_pass_val), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rightCodeOpensRegistrationForSignUpChangeMobileAndLogin() throws Exception {
        // Each flow reopens the screen and gets a fresh code. The flow name is the assertion
        // message, so a failure shows which flow broke.
        for (String flow : new String[]{"SignUp", "ChangeMobile", "Login"}) {
            submit(open(MOBILE, flow), "");
            assertEquals(flow, NewRegisterActivity.class.getName(), nextScreen().getComponent().getClassName());
        }
    }

    @Test
    public void offlineRightCodeShowsNoInternet() throws Exception {
        String code = open(MOBILE, "SignUp");
        // The network goes away only after the code has been sent, so the submit reaches the
        // network check. A shown dialog, and no started activity a second later, show that it
        // stopped there.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(code, "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void changePasswordNeedsPassword_thenServerSetsIt() throws Exception {
        String code = open(MOBILE, "ChangePassword");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_pass).getVisibility());

        // A password of a single space is rejected with the please-enter message, so whitespace
        // alone does not count as a password.
        submit(code, " ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.please_enter_current_password), ShadowToast.getTextOfLatestToast());

        submit(code, "new-pass");
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(" پسورد شما ثبت شده است.", ShadowToast.getTextOfLatestToast());
        // The server log confirms that the change reached the server for this number.
        assertEquals("password of " + MOBILE + " changed", StandIn.line("password of"));
    }

    @Test
    public void changePasswordRefusedShowsFailure() throws Exception {
        // The server refuses the change for this number. The failure toast arrives only after the
        // request completes, so the test waits for it and then checks that no screen opened.
        String code = open("09129999999", "ChangePassword");
        submit(code, "new-pass");
        StandIn.waitFor(() -> "درخواست شما با موفقیت ثبت نشد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("درخواست شما با موفقیت ثبت نشد", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void termsOpenInBrowser() throws Exception {
        open(MOBILE, "SignUp");
        // Tapping tv_accept opens the terms page through a view intent whose data is Url.term.
        screen.findViewById(R.id.tv_accept).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Url.term, browser.getDataString());
    }
}
