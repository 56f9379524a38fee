/*
 * Shows the landing layout without a title or action bar. Its login button opens LoginActivity,
 * and its register button opens RegisterActivity unless the regEnabled string resource reads
 * "disabled", in which case the button is removed from the layout.
 */
package com.evvotec.avihzpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The first screen of a user with no saved token: leads to login and registration.
 */
public class LandingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which would otherwise throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_landing);

        Button loginButton = findViewById(R.id.btn_login);
        Button registerButton = findViewById(R.id.btn_register);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            }
        });

        // Only the exact value "disabled" hides the button; any other value shows it with its
        // listener.
        if (getResources().getString(R.string.regEnabled).equals("disabled")) {
            registerButton.setVisibility(View.GONE);
        } else {
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
                }
            });
        }
    }
}
