package com.evvotec.avihzpay;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evvotec.avihzpay.data.network.ApiService;
import com.evvotec.avihzpay.data.network.request.Login;

import f.c.c.n;

import i.d0;
import i.p0.a;

import k.a.b;

import l.b0;
import l.d_2;

public class LoginClickListener implements View.OnClickListener {

    public final LoginActivity activity;
    public final TextInputLayout emailLayout;
    public final TextInputLayout passwordLayout;
    public final TextInputEditText emailInput;
    public final TextInputEditText passwordInput;
    public final ProgressBar progressBar;
    public final Button registerButton;
    public final Button loginButton;
    public final Button forgetPasswordButton;
    public final b logger;

    public LoginClickListener(LoginActivity activity, TextInputLayout emailLayout,
                              TextInputLayout passwordLayout, TextInputEditText emailInput,
                              TextInputEditText passwordInput, ProgressBar progressBar,
                              Button registerButton, Button loginButton, Button forgetPasswordButton,
                              b logger){
        this.activity = activity;
        this.emailLayout = emailLayout;
        this.passwordLayout = passwordLayout;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.progressBar = progressBar;
        this.registerButton = registerButton;
        this.loginButton = loginButton;
        this.forgetPasswordButton = forgetPasswordButton;
        this.logger = logger;
    }

    @Override
    public void onClick(View v) {
        emailLayout.setError(null);
        passwordLayout.setError(null);

        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        if (email.equals("")) {
            emailLayout.setError(activity.getResources().getString(R.string.login_lable) + " harus diisi.");
            emailInput.clearFocus();
        }
        if (password.isEmpty()) {
            passwordLayout.setError("Password harus diisi.");
            passwordInput.clearFocus();
        }

        if (!email.equals("") && !password.equals("")) {
            activity.loginInProgress = true;
            progressBar.setVisibility(View.VISIBLE);
            registerButton.setEnabled(false);
            loginButton.setEnabled(false);
            forgetPasswordButton.setEnabled(false);

            b0.b builder = new b0.b();
            a logging = new a();

            logging.d(a.a_2.NONE);
            d0.a httpClient = new d0.a();
            httpClient.a(logging);
            builder.c(new d0(httpClient));

            builder.a(activity.getResources().getString(R.string.baseURL));
            builder.d.add(l.g0.a.a.c());

            b0 retrofit = builder.b();

            ApiService service = retrofit.b(ApiService.class);
            logger.info("Login: username:" + email + " url: " + retrofit.c + "login");
            d_2<n> call = service.login(new Login(email, password));

            call.C(new LoginCallback(this, email));
        }
    }
}
