/*
 * Verifies a phone number with a one-time code. On creation it makes a random five-digit code,
 * posts it with Common.Mobile to the SMS endpoint, and starts a 60-second countdown that keeps the
 * resend link disabled. Submit compares the typed digits with the latest code and then branches on
 * Common.ActivityName. The sign-up, mobile-change and login flows open NewRegisterActivity. The
 * password-change flow posts the code and a new password and returns to LoginActivity on success.
 * The network callbacks and click listeners share smsCode, the progress dialog and the countdown
 * timer.
 */
package com.talmetra.driver;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talmetra.driver.utils.Common;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.victor.loading.rotate.RotateLoading;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSmsActivationActivity extends AppCompatActivity {

    EditText oneTimePassEdit;
    TextView resendSmsText;
    TextView acceptText;
    RotateLoading loadingView;
    Dialog progressDialog;
    Button submitButton;
    Typeface typeface;
    /**
     * Holds the last code made by sendSms. It is set synchronously before each request, so every
     * resend replaces it and only the newest code matches on submit.
     */
    String smsCode;
    int time;
    CountDownTimer countDownTimer;
    /**
     * One SecureRandom is shared by all instances and supplies the digits in generateCode.
     */
    static SecureRandom random = new SecureRandom();
    EditText passwordEdit;

    /**
     * Posts the mobile number, the verified code, the new password and the app token. The callback
     * closes the loading UI and shows success only when the JSON "status" equals "success". Any
     * other status, a parse failure or a transport exception shows the failure toast. A null
     * result with no exception shows nothing.
     */
    void changePassword(String code, String password) {
        Ion.with(this)
                .load(Url.ChangePassword)
                .setTimeout(60 * 60 * 1000)
                .setBodyParameter("mobile", Common.Mobile)
                .setBodyParameter("code", code)
                .setBodyParameter("password", password)
                .setBodyParameter("app_token", Url.token_app)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        progressDialog.cancel();
                        loadingView.stop();

                        if (e == null) {
                            if (result != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);

                                    Log.e("ChangePassword", "" + jsonObject);

                                    // A missing "status" key makes get throw JSONException, which
                                    // leads to the catch block and the failure toast.
                                    if (jsonObject.get("status").equals("success")) {
                                        Toast.makeText(RegisterSmsActivationActivity.this, " پسورد شما ثبت شده است.", Toast.LENGTH_SHORT).show();
                                        Intent i = new Intent(RegisterSmsActivationActivity.this, LoginActivity.class);
                                        // LoginActivity is started without calling finish, so this
                                        // screen stays on the back stack.
                                        startActivity(i);

                                    } else {
                                        Toast.makeText(RegisterSmsActivationActivity.this, "درخواست شما با موفقیت ثبت نشد", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    Toast.makeText(RegisterSmsActivationActivity.this, "درخواست شما با موفقیت ثبت نشد", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(RegisterSmsActivationActivity.this, "درخواست شما با موفقیت ثبت نشد", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Picks each of len characters uniformly from the ten digits. For len 5 a result such as
     * "04718" keeps its leading zero because it is a string, not a number.
     */
    String generateCode(int len) {
        final String alphabet = "0123456789";
        final int N = alphabet.length();
        StringBuilder result = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            result.append(alphabet.charAt(random.nextInt(N)));
        return result.toString();
    }

    /**
     * Cancels any running timer before making a new one, so repeated calls never leave two timers
     * writing the label.
     */
    void startCountdown() {


        time = 59;
        if (countDownTimer != null) countDownTimer.cancel();
        // Ticks about every 1000 ms for 60000 ms. The label uses integer division, so 59400 ms
        // left shows 59.
        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {


                // Keeps resend disabled on every tick; only onFinish makes it clickable again.
                resendSmsText.setClickable(false);
                resendSmsText.setText(millisUntilFinished/1000 + "  ثانیه برای ارسال کد مجدد ");

                time -= 1;


            }

            public void onFinish() {

                resendSmsText.setText("ارسال دوباره کد تایید");
                resendSmsText.setClickable(true);

            }
        }.start();

    }

    /**
     * A new code is made before the request, so smsCode changes even when sending fails. On an
     * exception the server error is shown and the countdown is not restarted.
     */
    void sendSms() {


        smsCode = generateCode(5);

        Ion.with(this)
                .load(Url.SendSMS
                )
                .setTimeout(60 * 60 * 1000)
                .setBodyParameter("mobile", Common.Mobile)
                .setBodyParameter("code", smsCode)
                .setBodyParameter("sendtype", "driver")
                .setBodyParameter("app_token",Url.token_app)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.e("img_pickup_add", result + "==" + e);
                        progressDialog.cancel();
                        loadingView.stop();
                        if (e != null) {
                            Common.showMkError(RegisterSmsActivationActivity.this, getResources().getString(R.string.server_error));
                            return;
                        }
                        // Restarts the 60-second window from the moment the send succeeds.
                        startCountdown();
                        Toast.makeText(RegisterSmsActivationActivity.this, "اس ام اس ارسال شد", Toast.LENGTH_SHORT).show();

                    }
                });

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_sms_activation);

        this.typeface = Typeface.createFromAsset(getAssets(),
                "fonts/IRANSansMobile.ttf");
        progressDialog = new Dialog(RegisterSmsActivationActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(true);

        // The loading view lives inside the dialog's own layout, so this lookup must follow the
        // dialog's setContentView.
        loadingView = progressDialog.findViewById(R.id.rotateloading_register);
        sendSms();

        oneTimePassEdit = findViewById(R.id.edit_one_time_pass);
        acceptText = findViewById(R.id.tv_accept);

        resendSmsText = findViewById(R.id.txt_resend_sms);
        passwordEdit = findViewById(R.id.edit_pass);

        oneTimePassEdit.setInputType(InputType.TYPE_CLASS_NUMBER); // Use Number Keyboard
        oneTimePassEdit.setTransformationMethod(PasswordTransformationMethod.getInstance()); // Show like Password
        oneTimePassEdit.setKeyListener(DigitsKeyListener.getInstance("1234567890")); // Allow only Digits

        submitButton = findViewById(R.id.txtSubmit);
        submitButton.setTypeface(typeface);


        // The new-password field is shown only in the password-change flow; otherwise it keeps its
        // layout visibility.
        if (Common.ActivityName.equals("ChangePassword")) {
            passwordEdit.setVisibility(View.VISIBLE);
        }

        resendSmsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                sendSms();


            }
        });
        acceptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openURL = new Intent(Intent.ACTION_VIEW);
                openURL.setData(Uri.parse(Url.term));
                startActivity(openURL);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A blank entry shows an error. A wrong code falls through both branches with no
                // message.
                if (oneTimePassEdit.getText().toString().trim().length() == 0) {
                    Common.showMkError(RegisterSmsActivationActivity.this, getResources().getString(R.string.one_time_pass_val));
                } else if (oneTimePassEdit.getText().toString().equals(smsCode)) {
                    if (Common.isNetworkAvailable(RegisterSmsActivationActivity.this)) {
                        // The routing runs 50 ms later on the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // An ActivityName value not listed below matches no branch, so
                                // nothing happens.
                                if (Common.ActivityName.equals("SignUp")) {
                                    Intent intent = new Intent(RegisterSmsActivationActivity.this, NewRegisterActivity.class);
                                    startActivity(intent);

                                } else if (Common.ActivityName.equals("ChangeMobile")) {

                                    Intent intent = new Intent(RegisterSmsActivationActivity.this, NewRegisterActivity.class);
                                    startActivity(intent);

                                } else if (Common.ActivityName.equals("Login")) {
                                    Intent intentLogin = new Intent(RegisterSmsActivationActivity.this, NewRegisterActivity.class);
                                    startActivity(intentLogin);
                                } else if (Common.ActivityName.equals("ChangePassword")) {
                                    // The new password must be non-blank, but it is sent
                                    // untrimmed.
                                    if (passwordEdit.getText().toString().trim().length() == 0) {
                                        Common.showMkError(RegisterSmsActivationActivity.this, getResources().getString(R.string.please_enter_current_password));
                                    } else {
                                        changePassword(smsCode, passwordEdit.getText().toString());
                                    }
                                }
                            }
                        }, 50);
                    } else {
                        // With no network, the loading UI is closed and the connection notice is
                        // shown.
                        progressDialog.cancel();
                        loadingView.stop();
                        Common.showInternetInfo(RegisterSmsActivationActivity.this, "");
                    }
                }
            }
        });
        // Starts the countdown at once; the sendSms callback restarts it when the first send
        // succeeds.
        startCountdown();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks from updating views after the activity is gone.
        countDownTimer.cancel();
    }


}
