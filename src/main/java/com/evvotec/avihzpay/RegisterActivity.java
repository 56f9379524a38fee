/*
 * Builds the sign-up screen and passes the form fields, their error layouts, the agreement
 * checkbox, the progress bar and both buttons to a RegisterClickListener, which validates and
 * submits the form. The public registering flag is state shared across three classes: the listener
 * sets it when a request starts, RegisterCallback clears it when the request ends, and while it is
 * true the back key does nothing. The agreement checkbox label is an HTML link made tappable
 * through LinkMovementMethod.
 */
package com.evvotec.avihzpay;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AppCompatActivity;

public class RegisterActivity extends AppCompatActivity {

    /**
     * True from the moment a register request is sent until RegisterCallback handles its success
     * or failure, so it marks exactly the in-flight period.
     */
    public boolean registering = false;
    @Override
    public void onBackPressed() {
        // Ignoring back while a request is in flight keeps this activity alive, so the callback
        // can still update its views and start the next screen from it.
        if(!this.registering)
            super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; once content is set, Android
        // throws on a feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_register);

        // ref registering button and loading
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Raises the spinner above sibling views that overlap it, so it stays visible over the
        // form when shown.
        progressBar.bringToFront();
        final Button registerButton = (Button) findViewById(R.id.btn_register);
        final Button loginButton = (Button) findViewById(R.id.btn_login);

        // ref register form data
        final TextInputEditText nameInput = (TextInputEditText) findViewById(R.id.input_name);
        final TextInputEditText emailInput = (TextInputEditText) findViewById(R.id.input_email);
        final TextInputEditText phoneInput = (TextInputEditText) findViewById(R.id.input_phone);
        final TextInputEditText passwordInput = (TextInputEditText) findViewById(R.id.input_password);
        final TextInputEditText confirmPasswordInput = (TextInputEditText) findViewById(R.id.input_confirm_password);
        final CheckBox agreementCheckBox = (CheckBox) findViewById(R.id.check_box_agreement);

        // Html.fromHtml turns the anchor into a link span, and the movement method set next is
        // what makes a tap on that span open the link instead of acting only as a checkbox tap.
        agreementCheckBox.setText(Html.fromHtml("Setuju dengan <a href='http://payments.example/help/syarat-ketentuan'>Syarat &amp; Ketentuan</a>?"));
        agreementCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

        // ref errors layout
        final TextInputLayout inputLayoutName = (TextInputLayout) findViewById(R.id.input_layout_name);
        final TextInputLayout inputLayoutEmail = (TextInputLayout) findViewById(R.id.input_layout_email);
        final TextInputLayout inputLayoutPhone = (TextInputLayout) findViewById(R.id.input_layout_phone);
        final TextInputLayout inputLayoutPassword = (TextInputLayout) findViewById(R.id.input_layout_password);
        final TextInputLayout inputLayoutConfirmPassword = (TextInputLayout) findViewById(R.id.input_layout_confirm_password);

        // go to login screen
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LoginActivity is pushed on top without finishing this screen, so back from login
                // returns to the filled-in form.
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            }
        });

        // on register button click
        registerButton.setOnClickListener(
            new RegisterClickListener(
                this,
                inputLayoutName,
                inputLayoutEmail,
                inputLayoutPhone,
                inputLayoutPassword,
                inputLayoutConfirmPassword,
                agreementCheckBox,
                nameInput,
                emailInput,
                phoneInput,
                passwordInput,
                confirmPasswordInput,
                progressBar,
                registerButton,
                loginButton
            )
        );

    }
}
