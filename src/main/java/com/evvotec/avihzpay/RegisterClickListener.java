/*
 * Handles a tap on the register button. It clears earlier errors, validates the five trimmed
 * inputs and the agreement checkbox, and sends an asynchronous Register request only when every
 * check passes. All checks run even after one fails, so every field error appears at once. Before
 * sending, it sets the activity's registering flag, shows the spinner and disables both buttons;
 * RegisterCallback, which receives this listener and the email, reverses those steps when the
 * request ends. The views are public final fields so that callback can write server errors back
 * into them.
 */
package com.evvotec.avihzpay;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evvotec.avihzpay.data.network.ApiService;
import com.evvotec.avihzpay.data.network.request.Register;

import com.google.gson.JsonElement;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RegisterClickListener implements View.OnClickListener {

    public final TextInputLayout nameLayout;
    public final TextInputLayout emailLayout;
    public final TextInputLayout phoneLayout;
    public final TextInputLayout passwordLayout;
    public final TextInputLayout confirmPasswordLayout;
    public final CheckBox checkBox;
    public final TextInputEditText nameInput;
    public final TextInputEditText emailInput;
    public final TextInputEditText phoneInput;
    public final TextInputEditText passwordInput;
    public final TextInputEditText confirmPasswordInput;
    public final ProgressBar progressBar;
    public final Button registerButton;
    public final Button loginButton;
    /**
     * Typed as RegisterActivity rather than a plain Activity so the listener and its callback can
     * set the registering flag.
     */
    public final RegisterActivity activity;

    public RegisterClickListener(
            RegisterActivity act,
            TextInputLayout nl,
            TextInputLayout el,
            TextInputLayout pl,
            TextInputLayout pwl,
            TextInputLayout cpwl,
            CheckBox cb,
            TextInputEditText nm,
            TextInputEditText em,
            TextInputEditText ph,
            TextInputEditText pw,
            TextInputEditText cpw,
            ProgressBar pb,
            Button rb,
            Button lb
    ){
        activity = act;

        // errors layout
        nameLayout = nl;
        emailLayout = el;
        phoneLayout = pl;
        passwordLayout = pwl;
        confirmPasswordLayout = cpwl;

        // checkBox agreement
        checkBox = cb;

        // form data
        nameInput = nm;
        emailInput = em;
        phoneInput = ph;
        passwordInput = pw;
        confirmPasswordInput = cpw;

        // interface utility
        progressBar = pb;
        registerButton = rb;
        loginButton = lb;
    }

    @Override
    public void onClick(View view) {
        // Starts true; any failing check below sets it to false without stopping the remaining
        // checks.
        Boolean formValid = true;

        // clear form errors
        nameLayout.setError(null);
        emailLayout.setError(null);
        phoneLayout.setError(null);
        passwordLayout.setError(null);
        confirmPasswordLayout.setError(null);
        // Re-applies the same linked agreement label and movement method that RegisterActivity
        // sets at startup.
        checkBox.setText(Html.fromHtml("Setuju dengan <a href='http://payments.example/help/syarat-ketentuan'>Syarat &amp; Ketentuan</a>?"));
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());

        // get future params
        String name = nameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String confirmPassword = confirmPasswordInput.getText().toString().trim();

        // check is valid form
        if(name.equals("")) {
            formValid = false;
            nameLayout.setError("Nama harus diisi.");
        }else if(name.length() < 3){
            formValid = false;
            nameLayout.setError("Nama minimal mengandung 3 karakter");
        }
        if(email.equals("")) {
            formValid = false;
            emailLayout.setError("Email harus diisi.");
        }else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            formValid = false;
            emailLayout.setError("Email harus berupa alamat email yang benar.");
        }
        if(phone.equals("")) {
            formValid = false;
            phoneLayout.setError("Handphone harus diisi.");
        }else if(!Patterns.PHONE.matcher(phone).matches()){
            formValid = false;
            phoneLayout.setError("Handphone harus berupa angka.");
        }else if(phone.length() < 9){
            formValid = false;
            phoneLayout.setError("Handphone minimal 9 digit.");
        }
        if(password.equals("")) {
            formValid = false;
            passwordLayout.setError("Password harus diisi.");
        }else if(password.length() < 6){
            formValid = false;
            passwordLayout.setError("Password panjang minimal 6.");
        }
        // Compared against the trimmed password; if both are empty, each field gets its own
        // required message.
        if(confirmPassword.equals("")){
            formValid = false;
            confirmPasswordLayout.setError("Konfirmasi Password harus diisi.");
        }else if(!password.equals(confirmPassword)){
            formValid = false;
            confirmPasswordLayout.setError("Konfirmasi Password tidak cocok dengan Password.");
        }
        // The checkbox has no error layout, so its failure is reported in a snackbar on the
        // content view.
        if(!checkBox.isChecked()) {
            formValid = false;
            Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    "Syarat & Ketentuan harus dicentang.",
                    Snackbar.LENGTH_SHORT
            ).show();
        }

        // Returning here leaves the busy state untouched, so the form stays usable for another
        // try.
        if(!formValid)
            return;

        // Set before the request starts so the back key is blocked for the whole time the request
        // is in flight.
        activity.registering = true;
        progressBar.setVisibility(View.VISIBLE);
        registerButton.setEnabled(false);
        loginButton.setEnabled(false);

        // call api for register
        Retrofit.Builder builder = new Retrofit.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Level.NONE makes the interceptor log nothing.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(loggingInterceptor);
        OkHttpClient client = httpClient.build();
        builder.client(client);
        builder.baseUrl(activity.getResources().getString(R.string.baseURL));
        // The Gson converter turns the response body into the JsonElement that RegisterCallback
        // reads.
        GsonConverterFactory converterFactory = GsonConverterFactory.create();
        builder.addConverterFactory(converterFactory);
        Retrofit retrofit = builder.build();
        ApiService apiService = retrofit.create(ApiService.class);
        Register params = new Register(
                name,
                email,
                phone,
                password,
                confirmPassword
        );
        Call<JsonElement> callResult = apiService.register(params);
        // enqueue runs the request off the main thread, and on Android Retrofit delivers the
        // callback on the main thread, so it can touch views directly.
        callResult.enqueue(new RegisterCallback(this, email));

    }

}
