/*
 * Shows the address that RegisterCallback passed under the "email" extra and offers two actions:
 * resend the verification mail, or go to login. Resend shows the spinner, builds a Retrofit client
 * on the baseApiURL resource, sends a ResendVerificationEmail request for that address and hands
 * the result to VerifyEmailCallback along with this activity. The email, spinner and buttons are
 * public fields rather than locals, so code holding the activity can reach them. Login opens
 * LoginActivity and finishes this screen.
 */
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

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class VerifyEmailActivity extends AppCompatActivity {

    public String email;
    public ProgressBar progressBar;
    public Button resendButton;
    public Button loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_verify_email);

        // Reads the same "email" key that RegisterCallback puts into its bundle.
        email = getIntent().getExtras().getString("email");
        progressBar = (ProgressBar) findViewById(R.id.progressbar_verify_email);

        // populate email
        ((TextView) findViewById(R.id.txt_email)).setText(email);

        // resend button
        resendButton = (Button) findViewById(R.id.btn_kirim_ulang);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is shown before the request is built; hiding it again is left to
                // whatever handles the response.
                progressBar.setVisibility(View.VISIBLE);

                // call api to resend verification email
                Retrofit.Builder builder = new Retrofit.Builder();
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                httpClient.addInterceptor(loggingInterceptor);
                OkHttpClient client = httpClient.build();
                builder.client(client);
                // The resend request uses the baseApiURL resource as its base, which Retrofit
                // requires to end with "/".
                builder.baseUrl(getResources().getString(R.string.baseApiURL));
                GsonConverterFactory converterFactory = GsonConverterFactory.create();
                builder.addConverterFactory(converterFactory);
                Retrofit retrofit = builder.build();
                ApiService apiService = retrofit.create(ApiService.class);
                ResendVerificationEmail params = new ResendVerificationEmail(email);
                Call<JsonElement> callResult = apiService.resendVerificationEmail(params);
                // VerifyEmailActivity.this is needed because a plain this here would be the
                // anonymous click listener, not the activity.
                callResult.enqueue(new VerifyEmailCallback(VerifyEmailActivity.this));
            }
        });

        // login button
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing after starting LoginActivity means back from login does not return to
                // this screen.
                Intent intent = new Intent(VerifyEmailActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
