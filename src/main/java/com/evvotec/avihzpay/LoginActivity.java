/*
 * Shows the login screen and wires up its controls. The register button opens a separate screen
 * unless a string resource turns registration off. The login button is handed to
 * LoginClickListener along with every view it must update, and the forgotten-password button opens
 * a dialog. The public loginInProgress flag is set by that listener and cleared by LoginCallback,
 * and while it is true the back button does nothing.
 */
package com.evvotec.avihzpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.bridge.ForgetPasswordDialogListener;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends AppCompatActivity {

    public final static int ZERO = 0;
    /**
     * Set to true by LoginClickListener when a request is sent and back to false by LoginCallback
     * on either outcome. It is public because both of them write it directly.
     */
    public boolean loginInProgress = false;

    @Override
    public void onBackPressed() {
        // Back is ignored during a login request so the activity stays open while the pending
        // callback still updates its views.
        if(!loginInProgress){
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, because the framework throws if
        // a feature is requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_login);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        Button registerButton = findViewById(R.id.btn_register_login);
        Button loginButton = findViewById(R.id.btn_login_login);
        Button forgetPasswordButton = findViewById(R.id.btn_forget_password);
        TextInputEditText emailInput = findViewById(R.id.input_email);
        TextInputEditText passwordInput = findViewById(R.id.input_password);
        TextInputLayout emailLayout = findViewById(R.id.input_layout_email);
        TextInputLayout passwordLayout = findViewById(R.id.input_layout_password);
        Logger logger = LoggerFactory.getLogger(LoginActivity.class);

        // Registration is turned off only when the regEnabled string is exactly "disabled". Any
        // other value keeps the button and its click handler.
        if(getResources().getString(R.string.regEnabled).equals("disabled")){
            registerButton.setVisibility(View.GONE);
        }else{
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(LoginActivity.this.getApplicationContext(), RegisterActivity.class);
                    startActivity(intent);
                }
            });
        }

        // The listener gets the activity, both layouts, both inputs, the progress bar, all three
        // buttons and the logger, because it and its LoginCallback disable, re-enable and mark
        // errors on them.
        loginButton.setOnClickListener(new LoginClickListener(this, emailLayout,
                passwordLayout, emailInput, passwordInput, progressBar,
                registerButton, loginButton, forgetPasswordButton, logger));

        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LoginActivity activity = LoginActivity.this;
                // Inflated with a null parent because the dialog, not the activity layout, will
                // host this view.
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_forget_password, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle("Forget Password");
                // Neither button gets a click handler here. The dialog and its view go to
                // ForgetPasswordDialogListener, which runs once the dialog is shown, the point at
                // which AlertDialog's buttons can be fetched.
                dialogBuilder.setPositiveButton("Reset Password", null);
                dialogBuilder.setNegativeButton("Cancel", null);
                dialogBuilder.setView(dialogView);
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.setOnShowListener(new ForgetPasswordDialogListener(activity, alertDialog, dialogView));
                alertDialog.show();
            }
        });
    }
}
