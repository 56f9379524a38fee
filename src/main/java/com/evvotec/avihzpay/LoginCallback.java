package com.evvotec.avihzpay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import f.c.c.n;
import f.c.c.q;

import l.a0;
import l.d_2;
import l.f_2;

import org.json.JSONObject;

public class LoginCallback implements f_2<n> {

    public final LoginClickListener listener;
    public final String email;

    public LoginCallback(LoginClickListener listener, String email){
        this.listener = listener;
        this.email = email;
    }
    @Override
    public void a(d_2<n> call, Throwable t) {
        listener.activity.loginInProgress = false;
        listener.progressBar.setVisibility(View.INVISIBLE);
        listener.registerButton.setEnabled(true);
        listener.loginButton.setEnabled(true);
        listener.forgetPasswordButton.setEnabled(true);
        listener.logger.info("Login-error: Error connection");
        Snackbar.i(listener.activity.findViewById(android.R.id.content), "Koneksi error, periksa koneksi internet", Snackbar.LENGTH_SHORT).j();
    }

    @Override
    public void b(d_2<n> call, a0<n> response) {
        listener.activity.loginInProgress = false;
        listener.progressBar.setVisibility(View.INVISIBLE);
        listener.registerButton.setEnabled(true);
        listener.loginButton.setEnabled(true);
        listener.forgetPasswordButton.setEnabled(true);

        if (response.a()) {
            q returned = response.b.c();
            Intent intent;

            listener.logger.info("Login: success");

            if(returned.i("token")){
                String token = returned.h("token").e();
                SharedPreferences pref = listener.activity.getSharedPreferences("Pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                editor.putString("token", token);
                editor.putString("email", email);
                editor.commit();

                intent = new Intent(listener.activity.getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }else if(returned.i("need_verification")) {
                intent = new Intent(listener.activity, VerifyEmailActivity.class);
                intent.putExtra("email", email);
            }
            else{
                return;
            }
            listener.activity.startActivity(intent);
            listener.activity.finish();
        } else {
            try {
                JSONObject jsonObj_ = new JSONObject(response.c.y());

                listener.logger.info("Login-error: " + jsonObj_.toString());
                Log.i("ERRORS: ", jsonObj_.toString());

                if (jsonObj_.has("errors")) {
                    JSONObject errors = jsonObj_.getJSONObject("errors");
                    Log.i("ERRORS: ", errors.toString());

                    if(errors.has("email")){
                        Log.i("ERRORS: ", errors.getJSONArray("email").get(0).toString());
                        listener.emailLayout.setError(errors.getJSONArray("email").get(0).toString());
                    }
                }

                if (jsonObj_.has("message")) {
                    Snackbar.i(listener.activity.findViewById(android.R.id.content), jsonObj_.getString("message"), Snackbar.LENGTH_SHORT).j();
                }
            } catch (Exception e) {
                listener.logger.info("Login-error: " + response.toString());
                Snackbar.i(listener.activity.findViewById(android.R.id.content), "Koneksi error, gagal memperoleh response", Snackbar.LENGTH_SHORT).j();
            }
        }
    }
}
