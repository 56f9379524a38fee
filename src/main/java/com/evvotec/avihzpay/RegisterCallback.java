/*
 * Receives the outcome of the register request sent by RegisterClickListener, and reaches the
 * activity and every form view through that listener's public fields. Both outcomes first undo the
 * busy state: registering is cleared, the spinner is hidden and both buttons are re-enabled. A
 * successful response carrying a token stores it in the private "Pref" preferences and opens
 * MainActivity in a fresh task, while one without a token opens VerifyEmailActivity with the
 * submitted email. An unsuccessful response is parsed as JSON, and the first message for each
 * known field is written to that field's error layout, with any top-level message shown in a
 * snackbar.
 */
package com.evvotec.avihzpay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import org.json.JSONObject;

public class RegisterCallback implements Callback<JsonElement> {

    /**
     * Holds the activity and all form views, so the callback writes server errors into the same
     * layouts that client-side validation uses.
     */
    public final RegisterClickListener clickListener;
    /**
     * Trimmed address as it was sent, forwarded to VerifyEmailActivity as the "email" extra.
     */
    public final String email;

    public RegisterCallback(RegisterClickListener cl, String em){
        clickListener = cl;
        email = em;
    }

    @Override
    public void onFailure(Call<JsonElement> call, Throwable t) {
        // Retrofit calls onFailure when no HTTP response was obtained or the request or response
        // could not be processed, so only a generic connection message can be shown.
        clickListener.activity.registering = false;
        clickListener.progressBar.setVisibility(View.INVISIBLE);
        clickListener.registerButton.setEnabled(true);
        clickListener.loginButton.setEnabled(true);
        Snackbar.make(
                clickListener.activity.findViewById(android.R.id.content),
                "Koneksi error, periksa koneksi internet",
                Snackbar.LENGTH_SHORT
        ).show();
    }

    @Override
    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
        clickListener.activity.registering = false;
        clickListener.progressBar.setVisibility(View.INVISIBLE);
        clickListener.registerButton.setEnabled(true);
        clickListener.loginButton.setEnabled(true);

        // get response
        if(response.isSuccessful()){
            // register success get tokens
            Intent intent;
            // The Gson converter already parsed the body into a JsonElement; getAsJsonObject
            // expects a JSON object at the top level.
            JsonObject responseBody = response.body().getAsJsonObject();
            if(responseBody.has("token")) {
                // got tokens
                // save auth token in shared pref
                String token = responseBody.get("token").getAsString();
                // "Pref" and the "token" key match what SplashActivity reads, so a saved token
                // makes later launches go straight to MainActivity.
                SharedPreferences pref = clickListener.activity.getSharedPreferences("Pref", Context.MODE_PRIVATE);
                // commit writes synchronously, so the token is stored before MainActivity starts.
                pref.edit().putString("token", token).commit();
                // go to home
                intent = new Intent(clickListener.activity.getApplicationContext(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so back from
                // MainActivity leaves the app instead of returning to registration.
                intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                );
            } else {
                // Without a token the user is sent to VerifyEmailActivity, which reads the "email"
                // extra to display the address and to resend the mail.
                intent = new Intent(clickListener.activity, VerifyEmailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("email", email);
                intent.putExtras(bundle);
            }
            clickListener.activity.startActivity(intent);
            // Finishing in both branches removes the register screen, so it cannot be returned to
            // after a successful sign-up.
            clickListener.activity.finish();
        }else{
            // register failed get errors
            try {
                // Example: {"errors":{"email":["taken"]},"message":"invalid"} sets "taken" on the
                // email layout and shows "invalid". A non-JSON body, or a field entry that is not
                // a non-empty array, throws and falls through to the generic snackbar in the
                // catch.
                JSONObject jObjError = new JSONObject(response.errorBody().string());
                if(jObjError.has("errors")){
                    JSONObject errors =jObjError.getJSONObject("errors");
                    if(errors.has("name")){
                        // Only the first message of each field's array is shown.
                        clickListener.nameLayout.setError(errors.getJSONArray("name").get(0).toString());
                    }
                    if(errors.has("email")){
                        clickListener.emailLayout.setError(errors.getJSONArray("email").get(0).toString());
                    }
                    if(errors.has("phone")){
                        clickListener.phoneLayout.setError(errors.getJSONArray("phone").get(0).toString());
                    }
                    if(errors.has("password")){
                        clickListener.passwordLayout.setError(errors.getJSONArray("password").get(0).toString());
                    }
                    if(errors.has("password_confirmation")){
                        clickListener.confirmPasswordLayout.setError(
                            errors.getJSONArray("password_confirmation").get(0).toString()
                        );
                    }
                }
                // The top-level message is shown independently of the errors object, so it can
                // appear with field errors or on its own.
                if(jObjError.has("message")){
                    Snackbar.make(
                            clickListener.activity.findViewById(android.R.id.content),
                            jObjError.getString("message"),
                            Snackbar.LENGTH_SHORT
                    ).show();
                }
            } catch (Exception e) {
                // Also reached when reading the error body fails, since string() can throw an
                // IOException.
                Snackbar.make(
                        clickListener.activity.findViewById(android.R.id.content),
                        "Koneksi error, gagal memperoleh response",
                        Snackbar.LENGTH_SHORT
                ).show();
            }
        }
    }
}
