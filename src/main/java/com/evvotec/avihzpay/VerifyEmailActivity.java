package com.evvotec.avihzpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bridge.VerifyEmailCallback;

import com.evvotec.avihzpay.data.network.ApiService;
import com.evvotec.avihzpay.data.network.request.ResendVerificationEmail;

import d.b.c.h_2;

import f.c.c.n;

import i.d0;

import l.b0;
import l.d_2;

/**
 * Opened when registration returns no token. It shows the address and offers resending the
 * verification mail or going to login.
 */
public class VerifyEmailActivity extends h_2 {

    /**
     * Public so VerifyEmailCallback, which is given this activity, can reach them.
     */
    public String email;
    public ProgressBar progressBar;
    public Button resendButton;
    public Button loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        p().c();
        setContentView(R.layout.activity_verify_email);

        // Requires the "email" extra that RegisterCallback puts in the bundle.
        email = getIntent().getExtras().getString("email");
        progressBar = (ProgressBar) findViewById(R.id.progressbar_verify_email);

        // populate email
        ((TextView) findViewById(R.id.txt_email)).setText(email);

        // resend button
        resendButton = (Button) findViewById(R.id.btn_kirim_ulang);
        // Each tap builds a new client and sends another request. The button stays enabled.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String emailReq = email;
                progressBar.setVisibility(View.VISIBLE);

                // call api to resend verification email
                b0.b builder = new b0.b();
                i.p0.a loggingInterceptor = new i.p0.a();
                loggingInterceptor.d(i.p0.a.a_2.BODY);
                d0.a httpClient = new d0.a();
                httpClient.a(loggingInterceptor);
                d0 client = new d0(httpClient);
                builder.c(client);
                builder.a(getResources().getString(R.string.baseApiURL));
                l.g0.a.a converterFactory = l.g0.a.a.c();
                builder.d.add(converterFactory);
                b0 retrofit = builder.b();
                ApiService apiService = retrofit.b(ApiService.class);
                ResendVerificationEmail params = new ResendVerificationEmail(emailReq);
                d_2<n> callResult = apiService.resendVerificationEmail(params);
                callResult.C(new VerifyEmailCallback(VerifyEmailActivity.this));
            }
        });

        // login button
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VerifyEmailActivity.this, LoginActivity.class);
                startActivity(intent);
                // Finished so back from login does not reopen this screen.
                finish();
            }
        });
    }
}
