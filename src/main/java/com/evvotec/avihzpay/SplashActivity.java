/*
 * Shows the splash layout, tags crash reports with the app name and frontend URL, then after 2000
 * ms opens MainActivity if a non-empty token is stored under "token" in "Pref", the same entry
 * RegisterCallback writes, and LandingActivity otherwise. The delayed runnable is posted through a
 * Handler field so that onDestroy can remove it before it fires.
 */
package com.evvotec.avihzpay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SplashActivity extends AppCompatActivity {
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so the runnable can start activities.
     */
    public final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // set app name and frontend url values
        FirebaseCrashlytics.getInstance().setCustomKey("app_name", getString(R.string.app_name));
        FirebaseCrashlytics.getInstance().setCustomKey("frontend_url", getString(R.string.frontendURL));

        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                Intent intent;
                // check auth token
                SharedPreferences pref = getSharedPreferences("Pref", MODE_PRIVATE);
                // A missing key returns "", so on a first launch the user goes to LandingActivity.
                String token = pref.getString("token", "");
                if(!token.isEmpty()){
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                }else {
                    intent = new Intent(getApplicationContext(), LandingActivity.class);
                }
                startActivity(intent);
                // Finishing the splash keeps back from the next screen from returning to it.
                finish();
            }
        }, 2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the splash before the delay ends opens no screen afterwards.
        handler.removeCallbacksAndMessages(null);
    }
}
