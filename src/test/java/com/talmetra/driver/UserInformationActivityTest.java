/*
 * Tests the driver account screen against the StandIn server. open stores the driver id in
 * preferences and puts an AppToken from a real sign-in into Common, then builds the screen. It
 * then waits until the travel-distance text leaves its 0 default or a toast appears, which means
 * the account answer has arrived. Tests then check the displayed figures, the withdrawal request,
 * sharing and copying the referral code, the spinner and navigation.
 */
package com.talmetra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talmetra.driver.utils.Common;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInformationActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    UserInformationActivity screen;

    @Rule
    public final StandIn server = new StandIn();

    /** Opens the account screen for a driver signed in with the given AppToken. */
    void open(String id, String appToken) throws Exception {
        // Both the id and the token are in place before the screen is built, as they would be
        // after a real sign-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id", id).commit();
        Common.AppToken = appToken;
        screen = Robolectric.buildActivity(UserInformationActivity.class).setup().get();
        // The toast half of the condition covers the error path, where the figures stay at their
        // defaults and only a toast appears.
        StandIn.waitFor(() -> !text(R.id.txt_travel_distance_value).equals("0 کیلومتر ")
                || ShadowToast.getLatestToast() != null);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAccount_prefillsWithdrawal() throws Exception {
        // Driver 7 with its own token, so each figure appears with its unit suffix and a trailing
        // space.
        open("7", StandIn.signIn("09120000007", "1234"));

        assertEquals("120 کیلومتر ", text(R.id.txt_travel_distance_value));
        assertEquals("4.5", text(R.id.txt_score_value));
        assertEquals("32 عدد ", text(R.id.txt_travel_comp_value));
        assertEquals("2 عدد ", text(R.id.txt_cancel_value));
        assertEquals("150000 تومان ", text(R.id.txt_travel_amount_value));
        assertEquals("900000 تومان ", text(R.id.txt_travel_number_value));
        assertEquals("60000 تومان ", text(R.id.txt_payto_amount_value));
        assertEquals("90000 تومان ", text(R.id.txt_site_amount_value));
        assertEquals("45000 تومان ", text(R.id.txt_money_value));
        // The balance is also kept in Common.MoneyAmount as an int, 45000.
        assertEquals(45000, Common.MoneyAmount);
        assertEquals("30000 تومان ", text(R.id.txt_driver_amount_value));
        assertEquals("DRV7", text(R.id.txt_reagent_code_value));
        // The field is prefilled with 35000 from a 45000 balance, while driver 8's 20000 balance
        // leaves it empty.
        assertEquals("35000", text(R.id.edt_money));
        assertFalse(screen.progressDialog.isShowing());
    }

    @Test
    public void balanceOf20000_nullPaidBalanceAndNullCode() throws Exception {
        // Driver 8's paid amount shows as 0 with a "paid" label, and its referral code shows as a
        // dash.
        open("8", StandIn.signIn("09120000008", "5678"));

        assertEquals("20000 تومان ", text(R.id.txt_money_value));
        assertEquals("", text(R.id.edt_money));
        assertEquals("پرداخت شده: 0 تومان", text(R.id.txt_driver_amount_value));
        assertEquals("-", text(R.id.txt_reagent_code_value));
    }

    @Test
    public void noAnswerShowsServerError_andEmptyCodeIsNeitherCopiedNorShared() throws Exception {
        // Asking for driver 8 with driver 7's token gets no account answer, so the screen shows
        // the server error.
        open("8", StandIn.signIn("09120000007", "1234"));

        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // With no code present, tapping copy and tapping share do nothing: no toast, no clip and
        // no started activity.
        screen.findViewById(R.id.txt_reagent_code_value).performClick();
        screen.findViewById(R.id.share_app_btn).performClick();
        assertNull(ShadowToast.getLatestToast());
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void spinnerCanBeDismissedWhileServerStalls() throws Exception {
        // SIGSTOP freezes the server, so the account request hangs and the spinner can be closed
        // with back while the request is still waiting.
        new ProcessBuilder("kill", "-STOP", String.valueOf(StandIn.process.pid())).start().waitFor();
        try {
            screen = Robolectric.buildActivity(UserInformationActivity.class).setup().get();
            screen.progressDialog.onBackPressed();
            assertFalse(screen.progressDialog.isShowing());
        } finally {
            // The finally block resumes the server even if an assertion fails, so the rest of the
            // test and the rule's stop deal with a running process.
            new ProcessBuilder("kill", "-CONT", String.valueOf(StandIn.process.pid())).start().waitFor();
        }
        // The delayed answer is waited for, so it arrives before the test ends.
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    /**
     * Sets an amount, taps request and waits for the reply toast, which must equal message.
     */
    void withdraw(String amount, String message) throws Exception {
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.edt_money)).setText(amount);
        screen.findViewById(R.id.request_btn).performClick();
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withdrawalWithinBalanceTakesNewAmount_refusalKeepsIt() throws Exception {
        open("7", StandIn.signIn("09120000007", "1234"));

        // 5000 out of 45000 is granted and the balance becomes 40000. 50000 then exceeds 40000 and
        // is refused, leaving the balance unchanged.
        withdraw("5000", "درخواست برداشت ثبت شد");
        assertEquals(40000, Common.MoneyAmount);
        withdraw("50000", "مبلغ درخواستی بیشتر از موجودی است");
        assertEquals(40000, Common.MoneyAmount);
    }

    @Test
    public void referralCodeIsSharedAndCopied() throws Exception {
        open("7", StandIn.signIn("09120000007", "1234"));

        screen.findViewById(R.id.share_app_btn).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser. The send intent is inside EXTRA_INTENT, and its text
        // carries both the code and the download address.
        String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("DRV7"));
        assertTrue(shared.contains(Url.bazar));

        // Tapping the code copies it to the clipboard and confirms with the code_copied toast.
        screen.findViewById(R.id.txt_reagent_code_value).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("DRV7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.code_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chargeOpensChargeMoney_backCloses() throws Exception {
        open("7", StandIn.signIn("09120000007", "1234"));

        // charge_btn opens ChargeMoneyActivity, and img_back finishes the account screen.
        screen.findViewById(R.id.charge_btn).performClick();
        assertEquals(ChargeMoneyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.img_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
