/*
 * Validates the login form and, when both fields are filled, locks the screen and sends the
 * credentials asynchronously, handing the reply to LoginCallback. Its fields are public and final
 * because that callback reads the activity, views and logger through this listener to undo the
 * lock and report errors. Each click builds its own Retrofit client from the baseURL string
 * resource.
 */
package com.evvotec.avihzpay;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evvotec.avihzpay.data.network.ApiService;
import com.evvotec.avihzpay.data.network.request.Login;

import com.google.gson.JsonElement;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginClickListener implements View.OnClickListener {

    /**
     * The activity whose loginInProgress flag this listener sets and LoginCallback clears.
     */
    public final LoginActivity activity;
    public final TextInputLayout emailLayout;
    public final TextInputLayout passwordLayout;
    public final TextInputEditText emailInput;
    public final TextInputEditText passwordInput;
    public final ProgressBar progressBar;
    public final Button registerButton;
    public final Button loginButton;
    public final Button forgetPasswordButton;
    public final Logger logger;

    public LoginClickListener(LoginActivity activity, TextInputLayout emailLayout,
                              TextInputLayout passwordLayout, TextInputEditText emailInput,
                              TextInputEditText passwordInput, ProgressBar progressBar,
                              Button registerButton, Button loginButton, Button forgetPasswordButton,
                              Logger logger){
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
        // Old errors are cleared first so that only the problems of this attempt stay visible.
        emailLayout.setError(null);
        passwordLayout.setError(null);

        // Both fields are trimmed, so "  user  " is sent as "user", and a field holding only
        // spaces counts as empty.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        // The two checks are independent, so a single click can show errors on both fields at
        // once.
        if (email.equals("")) {
            emailLayout.setError(activity.getResources().getString(R.string.login_lable) + " harus diisi.");
            emailInput.clearFocus();
        }
        if (password.isEmpty()) {
            passwordLayout.setError("Password harus diisi.");
            passwordInput.clearFocus();
        }

        if (!email.equals("") && !password.equals("")) {
            // The flag and the disabled buttons block back presses and repeat clicks until
            // LoginCallback restores them. Without this, a second click could send a second
            // request.
            activity.loginInProgress = true;
            progressBar.setVisibility(View.VISIBLE);
            registerButton.setEnabled(false);
            loginButton.setEnabled(false);
            forgetPasswordButton.setEnabled(false);

            Retrofit.Builder builder = new Retrofit.Builder();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

            // Level NONE means the interceptor logs neither requests nor bodies.
            logging.setLevel(HttpLoggingInterceptor.Level.NONE);
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(logging);
            builder.client(httpClient.build());

            // Retrofit rejects a base URL whose path does not end in a slash, so the baseURL
            // resource must end with one or this call throws.
            builder.baseUrl(activity.getResources().getString(R.string.baseURL));
            builder.addConverterFactory(GsonConverterFactory.create());

            Retrofit retrofit = builder.build();

            ApiService service = retrofit.create(ApiService.class);
            logger.info("Login: username:" + email + " url: " + retrofit.baseUrl() + "login");
            // ApiService and Login define the request itself. Only the trimmed email and password
            // are passed in.
            Call<JsonElement> call = service.login(new Login(email, password));

            // enqueue returns at once. Retrofit runs the call in the background and, on Android,
            // delivers LoginCallback on the main thread, where it may touch views.
            call.enqueue(new LoginCallback(this, email));
        }
    }
}
