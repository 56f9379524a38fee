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

import d.b.c.g_2;
import d.b.c.h_2;

import k.a.b;
import k.a.c_2;

public class LoginActivity extends h_2 {

    public final static int ZERO = 0;
    public boolean loginInProgress = false;

    @Override
    public void onBackPressed() {
        if(!loginInProgress){
            n.a();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.p().c();
        setContentView(R.layout.activity_login);

        ProgressBar progressBar = findViewById(R.id.progressBar);
        Button registerButton = findViewById(R.id.btn_register_login);
        Button loginButton = findViewById(R.id.btn_login_login);
        Button forgetPasswordButton = findViewById(R.id.btn_forget_password);
        TextInputEditText emailInput = findViewById(R.id.input_email);
        TextInputEditText passwordInput = findViewById(R.id.input_password);
        TextInputLayout emailLayout = findViewById(R.id.input_layout_email);
        TextInputLayout passwordLayout = findViewById(R.id.input_layout_password);
        b logger = c_2.d(LoginActivity.class);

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

        loginButton.setOnClickListener(new LoginClickListener(this, emailLayout,
                passwordLayout, emailInput, passwordInput, progressBar,
                registerButton, loginButton, forgetPasswordButton, logger));

        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LoginActivity activity = LoginActivity.this;
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_forget_password, null);
                g_2.a dialogBuilder = new g_2.a(activity);
                dialogBuilder.a.d = "Forget Password";
                dialogBuilder.a.g = "Reset Password";
                dialogBuilder.a.h = null;
                dialogBuilder.a.i = "Cancel";
                dialogBuilder.a.j = null;
                dialogBuilder.a.n = dialogView;
                g_2 alertDialog = dialogBuilder.a();
                alertDialog.setOnShowListener(new ForgetPasswordDialogListener(activity, alertDialog, dialogView));
                alertDialog.show();
            }
        });
    }
}
