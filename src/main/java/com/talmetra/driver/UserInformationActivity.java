/*
 * Shows a driver's account summary (trips, distance, rating, earnings, commissions, balance and
 * referral code) and lets the driver request a payout, open the charge screen, or share or copy
 * the referral code. onCreate binds the views, fills placeholder values, fires GetUserInformation
 * and shows a spinner, and that request's callback fills the views and ends the spinner. The
 * stored driver id is the only input read from preferences. Common.MoneyAmount is a shared
 * balance: it is shown at start-up and overwritten by both the summary response and a successful
 * payout response.
 */
package com.talmetra.driver;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talmetra.driver.databinding.ActivityUserInformationBinding;
import com.talmetra.driver.utils.Common;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.victor.loading.rotate.RotateLoading;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class UserInformationActivity extends AppCompatActivity {

    /**
     * Used only for the root view and the back arrow; every other widget is looked up with
     * findViewById.
     */
    private ActivityUserInformationBinding binding;

    /**
     * Full-screen spinner dialog built in onCreate, and stopped by the summary callback or by
     * back.
     */
    Dialog progressDialog;
    RotateLoading rotateLoading;

    /**
     * Default shared preferences, read only for the stored driver id.
     */
    SharedPreferences preferences;


    /**
     * Despite its placeholder of a count, this view ends up showing the server's allincome amount
     * in tomans.
     */
    TextView travelNumberValue ;
    TextView distanceValue ;
    TextView scoreValue ;
    TextView completeTravelValue;
    TextView cancelTravelValue;
    TextView moneyValue ;
    TextView driverCommissionValue;
    TextView paidBalanceValue ;
    TextView allSitePayValue;
    TextView websiteCommissionValue;
    /**
     * Holds the referral code; its text also gates the share and copy actions.
     */
    TextView reagentCodeValue;

    Button chargeButton;
    Button requestButton;
    Button shareAppButton;

    /**
     * Posts the app token and driver id, then on success writes the response fields into the text
     * views and the payout input; on failure shows the server error message.
     */
    private void GetUserInformation(){
        // A missing id is sent as an empty string, so the request is still made.
        final String driverId = preferences.getString("id","");

        // The timeout is in milliseconds, so 60 * 60 * 1000 allows the request up to one hour.
        Ion.with(UserInformationActivity.this)
                .load(Url.UserInformation)
                .setTimeout(60 * 60 * 1000)
                .setBodyParameter("app_token", Common.AppToken)
                .setBodyParameter("driver_id", driverId)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Log.e("UserInformation","UserInformation = "+ Common.AppToken + result + "==" + e);
                        // Both the success and the error path end the spinner shown in onCreate,
                        // unless the user has already cancelled it with back.
                        progressDialog.cancel();
                        rotateLoading.stop();
                        if (e == null) {

                            Log.e("UserInformation","UserInformation JSON = "+ result);
                            // JsonObject.get returns null for an absent key, so amount, distance,
                            // ratting and the other fields read this way must all be present in a
                            // successful response.
                            Common.MoneyAmount = result.get("amount").getAsInt();

                            distanceValue.setText(result.get("distance").getAsString() + " کیلومتر ");
                            scoreValue.setText(result.get("ratting").getAsString());
                            completeTravelValue.setText(result.get("complete_travel").getAsString() + " عدد ");
                            cancelTravelValue.setText(result.get("cancel_travel").getAsString() + " عدد ");
                            driverCommissionValue.setText(result.get("driver_commision").getAsString() + " تومان ");
                            travelNumberValue.setText(result.get("allincome").getAsString() + " تومان ");
                            allSitePayValue.setText(result.get("all_site_pay").getAsString() + " تومان ");
                            websiteCommissionValue.setText(result.get("website_commision").getAsString() + " تومان ");
                            moneyValue.setText(result.get("amount").getAsString() + " تومان ");

                            // Suggests a payout that leaves 10000 in the account, but only when
                            // the balance exceeds 20000: a balance of 25000 prefills 15000, while
                            // 20000 or less leaves the input untouched.
                            int balance = result.get("amount").getAsInt();
                            if (balance > 20000){
                                EditText input = findViewById(R.id.edt_money);
                                input.setText(String.valueOf(balance-10000));
                            }

                            // An explicit JSON null leaves the paid-balance view at its layout
                            // text.
                            if (!result.get("paid_balance").isJsonNull()) {
                                paidBalanceValue.setText(result.get("paid_balance").getAsString() + " تومان ");
                            }

                            // A null code shows "-", which is non-empty, so the share and copy
                            // handlers still act on it.
                            if (!result.get("share_user_key").isJsonNull()) {
                                reagentCodeValue.setText(result.get("share_user_key").getAsString());
                            }
                            else{
                                reagentCodeValue.setText("-");
                            }

                        }
                        else{
                            Common.showMkError(UserInformationActivity.this,getResources().getString(R.string.server_error));
                        }
                    }
                });
    }


    /**
     * Copies the text to the system clipboard and confirms it with a short toast, using the older
     * text clipboard API below Honeycomb and a plain-text ClipData from Honeycomb on.
     */
    private void setClipboard( String text) {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.code_copied), Toast.LENGTH_SHORT).show();
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.code_copied), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context so ViewPump can intercept view inflation for this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(context));
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding
        binding = ActivityUserInformationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());


        // Same preference store that GetUserInformation reads the driver id from.
        preferences = PreferenceManager.getDefaultSharedPreferences(UserInformationActivity.this);

        // Progress Dialog
        progressDialog = new Dialog(UserInformationActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Cancelable, so back frees the screen while the request is still pending.
        progressDialog.setCancelable(true);
        // The loader lives inside the dialog's layout, so this lookup has to follow setContentView
        // on the dialog.
        rotateLoading = progressDialog.findViewById(R.id.rotateloading_register);

        binding.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The on-screen back arrow behaves exactly like the system back key.
                onBackPressed();
            }
        });

        //finding widgets
         travelNumberValue = findViewById(R.id.txt_travel_number_value);
         distanceValue = findViewById(R.id.txt_travel_distance_value);
        scoreValue = findViewById(R.id.txt_score_value);
        cancelTravelValue = findViewById(R.id.txt_cancel_value);
         completeTravelValue = findViewById(R.id.txt_travel_comp_value);
        chargeButton = findViewById(R.id.charge_btn);
        requestButton = findViewById(R.id.request_btn);
        shareAppButton = findViewById(R.id.share_app_btn);
        moneyValue = findViewById(R.id.txt_money_value);
        driverCommissionValue = findViewById(R.id.txt_travel_amount_value);
        paidBalanceValue = findViewById(R.id.txt_driver_amount_value);
        allSitePayValue = findViewById(R.id.txt_payto_amount_value);
        websiteCommissionValue = findViewById(R.id.txt_site_amount_value);
        reagentCodeValue = findViewById(R.id.txt_reagent_code_value);


        //button charge onclick
        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(UserInformationActivity.this, ChargeMoneyActivity.class);
                startActivity(i);
            }
        });


        //button request onclick
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The amount is sent as whatever text the input holds, whether typed by the driver
                // or prefilled from the balance.
                EditText input = findViewById(R.id.edt_money);
                final String money = input.getText().toString();
                                Ion.with(UserInformationActivity.this)
                                        .load(Url.RequestMoney)
                                        .setTimeout(60 * 60 * 1000)
                                        .setBodyParameter("transact_amount", money)
                                        .setBodyParameter("app_token", Common.AppToken)
                                        .asJsonObject()
                                        .setCallback(new FutureCallback<JsonObject>() {
                                            @Override
                                            public void onCompleted(Exception e, JsonObject result) {
                                                Log.e("RequestMoney","RequestMoney = "+ result + "==" + e);
                                                if (e == null) {

                                                    // Any response without an error must carry a
                                                    // message, which is shown before the status is
                                                    // checked.
                                                    Toast.makeText(UserInformationActivity.this, result.get("message").getAsString(),Toast.LENGTH_LONG).show();
                                                    // Only a status of exactly "success" updates the
                                                    // balance; any other status just leaves the toast.
                                                    if (result.has("status")) {
                                                        if (result.get("status").getAsString().equals("success")) {
                                                            // The shared and the on-screen balance take the new amount.
                                                            Common.MoneyAmount = result.get("amount").getAsInt();
                                                            moneyValue.setText(Common.MoneyAmount + " تومان ");
                                                        }
                                                    }

                                                }
                                                else{
                                                    Log.e("RequestMoney","RequestMoney = "+ result + "==" + e);
                                                    Common.showMkError(UserInformationActivity.this,getResources().getString(R.string.server_error));
                                                }
                                            }
                                        });

            }
        });


        shareAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sharing happens only once a non-blank code is showing, which the empty default
                // in onCreate prevents until the server responds.
                if(reagentCodeValue.getText().toString().trim().length() != 0 ){
                    // Builds the share text from the current referral code, the driver app
                    // download link and the website address, one item per line.
                    String message = "  سامانه درخواست آنلاین خودرو است با معرفی اپلیکیشن به دوستان خود با نصب و کار در آن از  تخفیف سایت استفاده کنید.  " + "\n" +
                            "   کد تخفیف شما: " + reagentCodeValue.getText().toString() + "\n" +
                            " لینک دانلود مستقیم اپلیکیشن راننده : " + Url.bazar + "\n" +
                            "وبسایت: " + "https://ride-app.example";
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "rideapp ");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                    // A chooser lets the driver pick any app that accepts plain-text ACTION_SEND.
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_ctapp_reagent_code)));
                }

            }
        });
        reagentCodeValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the code copies it only when it is non-blank.
                if(reagentCodeValue.getText().toString().trim().length() != 0 ){
                    setClipboard(reagentCodeValue.getText().toString());
                }
            }
        });

        // Setting default values
        travelNumberValue.setText( "0 عدد ");
        distanceValue.setText( "0 کیلومتر ");
        scoreValue.setText( "0");
        // Shows the last shared balance, for example from an earlier visit, until the server sends
        // the current amount.
        moneyValue.setText( Common.MoneyAmount +" تومان ");
        // An empty code keeps the share and copy actions inactive until a response sets one.
        reagentCodeValue.setText("");

        // getting Values
        GetUserInformation();

        // Show Progress Dialog
        progressDialog.show();
        rotateLoading.start();
    }


}
