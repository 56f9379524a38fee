/*
 * Handles the server's answer to a login request sent by LoginClickListener. Both outcomes first
 * undo what the click did: the in-progress flag is cleared, the spinner hidden and the three
 * buttons re-enabled. A successful reply either stores the token and email and opens the main
 * screen in a fresh task, or sends the user to email verification. An error reply is read as JSON
 * to show a field error and a message.
 */
package com.evvotec.avihzpay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import org.json.JSONObject;

public class LoginCallback implements Callback<JsonElement> {

    /**
     * The callback reaches the activity, views and logger captured by the click through this
     * object's public fields.
     */
    public final LoginClickListener listener;
    /**
     * The trimmed email that was sent, kept so it can be saved or forwarded without reading the
     * input field again.
     */
    public final String email;

    public LoginCallback(LoginClickListener listener, String email){
        this.listener = listener;
        this.email = email;
    }
    @Override
    public void onFailure(Call<JsonElement> call, Throwable t) {
        listener.activity.loginInProgress = false;
        listener.progressBar.setVisibility(View.INVISIBLE);
        listener.registerButton.setEnabled(true);
        listener.loginButton.setEnabled(true);
        listener.forgetPasswordButton.setEnabled(true);
        listener.logger.info("Login-error: Error connection");
        Snackbar.make(listener.activity.findViewById(android.R.id.content), "Koneksi error, periksa koneksi internet", Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
        listener.activity.loginInProgress = false;
        listener.progressBar.setVisibility(View.INVISIBLE);
        listener.registerButton.setEnabled(true);
        listener.loginButton.setEnabled(true);
        listener.forgetPasswordButton.setEnabled(true);

        // isSuccessful covers HTTP codes 200 to 299. Any other code goes to the error branch, even
        // when its body holds JSON.
        if (response.isSuccessful()) {
            JsonObject returned = response.body().getAsJsonObject();
            Intent intent;

            listener.logger.info("Login: success");

            // If a reply carries both keys, the token wins over need_verification.
            if(returned.has("token")){
                String token = returned.get("token").getAsString();
                SharedPreferences pref = listener.activity.getSharedPreferences("Pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                editor.putString("token", token);
                editor.putString("email", email);
                // commit writes to storage before returning, so the token and email are in place
                // when MainActivity reads them in onCreate.
                editor.commit();

                intent = new Intent(listener.activity.getApplicationContext(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the login screen and anything under it
                // from the back stack, so back from the main screen cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }else if(returned.has("need_verification")) {
                intent = new Intent(listener.activity, VerifyEmailActivity.class);
                intent.putExtra("email", email);
            }
            else{
                // A success body with neither key leaves the user on the login screen, with the
                // controls already re-enabled and no message shown.
                return;
            }
            listener.activity.startActivity(intent);
            listener.activity.finish();
        } else {
            try {
                // The error body is read once as a string and parsed with org.json. A null body or
                // non-JSON text throws and falls to the catch.
                JSONObject errorBody = new JSONObject(response.errorBody().string());

                listener.logger.info("Login-error: " + errorBody.toString());
                Log.i("ERRORS: ", errorBody.toString());

                if (errorBody.has("errors")) {
                    JSONObject errors = errorBody.getJSONObject("errors");
                    Log.i("ERRORS: ", errors.toString());

                    // Only the first message of the email array is shown. For example,
                    // {"errors":{"email":["taken","invalid"]}} puts "taken" under the email field.
                    if(errors.has("email")){
                        Log.i("ERRORS: ", errors.getJSONArray("email").get(0).toString());
                        listener.emailLayout.setError(errors.getJSONArray("email").get(0).toString());
                    }
                }

                // A top-level message is shown as a snackbar in addition to any field error set
                // above.
                if (errorBody.has("message")) {
                    Snackbar.make(listener.activity.findViewById(android.R.id.content), errorBody.getString("message"), Snackbar.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                listener.logger.info("Login-error: " + response.toString());
                Snackbar.make(listener.activity.findViewById(android.R.id.content), "Koneksi error, gagal memperoleh response", Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
