/*
 * Backs the forgot-password dialog on the login screen: once the dialog is shown it colors both
 * buttons and replaces their click handling, so the positive button validates the typed email,
 * sends it to the server and reports the result in a Snackbar. While the request runs it sets the
 * activity's loginInProgress flag, shows the dialog's progress bar and disables both buttons;
 * every outcome of the call clears the flag, hides the bar and closes the dialog. Views are looked
 * up in rootView, the layout the dialog was built with.
 */
package app.bridge;

import android.content.DialogInterface;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evvotec.avihzpay.LoginActivity;
import com.evvotec.avihzpay.R;
import com.evvotec.avihzpay.data.network.ApiService;
import com.evvotec.avihzpay.data.network.request.ForgetPassword;

import androidx.appcompat.app.AlertDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.json.JSONObject;

public class ForgetPasswordDialogListener implements DialogInterface.OnShowListener {
	public final LoginActivity activity;
	public final AlertDialog dialog;
	public final View rootView;

    public ForgetPasswordDialogListener(
        LoginActivity activity,
        AlertDialog dialog,
        View rootView
    ) {
    	this.activity = activity;
    	this.dialog = dialog;
    	this.rootView = rootView;
    }

    // this will prevent to close dialog
    @Override
    public void onShow(final DialogInterface dialogInterface) {
        // get dialog buttons
        final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // set color
        positive.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

        // set color
        negative.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

        // Listeners set directly on the buttons replace the ones AlertDialog installs, which
        // dismiss after every press; the dialog therefore closes only through the explicit dismiss
        // calls here and in the request callbacks.
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get progress bar
                final ProgressBar progressBar = rootView.findViewById(R.id.progress_bar_forget_password);

                // get dialog input layout
                final TextInputLayout inputLayout = rootView.findViewById(R.id.input_layout_forget_password);

                // get email from dialog input
                final TextInputEditText input = rootView.findViewById(R.id.input_forget_password);

                // Trimmed so that surrounding spaces neither fail the empty check nor break the
                // email pattern match.
                String email = input.getText().toString().trim();

                Boolean valid = true;

                // Only one error shows at a time: an empty field skips the pattern check, while
                // text such as "abc" passes the first test and fails only the second.
                if (email.equals("")) {
                    inputLayout.setError("Email harus diisi.");
                    valid = false;
                }
                // check if it is a email
                else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    inputLayout.setError("Email harus berupa alamat email yang benar.");
                    valid = false;
                }

                // On invalid input nothing else happens; the error stays on the field and the
                // dialog stays open for another try.
                if (valid) {
                    // set loginInProgress state
                    activity.loginInProgress = true;

                    // show progress bar
                    progressBar.setVisibility(View.VISIBLE);

                    // disable dialog button while call is running
                    negative.setEnabled(false);
                    // Both buttons are disabled so neither a second request nor a cancel can start
                    // while this call runs; they are not enabled again because every outcome
                    // closes the dialog.
                    positive.setEnabled(false);

                    // reset error dialog input layout
                    inputLayout.setError(null);

                    // A new Retrofit client is built on every valid press, with logging at level
                    // NONE, the base URL from the baseURL string resource and Gson for request and
                    // response bodies.
                    Retrofit.Builder retrofitBuilder = new Retrofit.Builder();

                    // create logger
                    HttpLoggingInterceptor logger = new HttpLoggingInterceptor();

                    logger.setLevel(HttpLoggingInterceptor.Level.NONE);

                    OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                    clientBuilder.addInterceptor(logger);

                    retrofitBuilder.client(clientBuilder.build());

                    retrofitBuilder.baseUrl(activity.getResources().getString(R.string.baseURL));

                    GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create();

                    retrofitBuilder.addConverterFactory(gsonConverterFactory);

                    // Retrofit builds the ApiService from the interface, setup retrofit with okhttp client
                    Retrofit retrofit = retrofitBuilder.build();

                    // The request body reads the field again rather than using email; both hold
                    // the same trimmed text.
                    Call<JsonElement> forgetPassword = retrofit.create(ApiService.class).forgetPassword(new ForgetPassword(input.getText().toString().trim()));
                    // enqueue runs the call off the main thread, and on Android Retrofit delivers
                    // both callbacks on the main thread, so they may touch views directly.
                    forgetPassword.enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onFailure(Call<JsonElement> call, Throwable t) {
                            // set loginInProgress state to false
                            activity.loginInProgress = false;

                            progressBar.setVisibility(View.INVISIBLE);

                            dialog.dismiss();

                            // The Snackbar goes on the activity's content view, because the dialog
                            // is gone by the time it shows.
                            Snackbar
                                .make(
                                    activity.findViewById(android.R.id.content),
                                    "Koneksi error, periksa koneksi internet",
                                    Snackbar.LENGTH_SHORT
                                )
                                .show();
                        }

                        @Override
                        public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                            // set loginInProgress state to false
                            activity.loginInProgress = false;

                            progressBar.setVisibility(View.INVISIBLE);

                            // A 2xx reply is expected to be a JSON object with a string message,
                            // which is shown as is.
                            if (response.isSuccessful()) {
                                // get response body
                                JsonObject body = response.body().getAsJsonObject();

                                // get message string
                                String message = body.get("message").getAsString();

                                // show message
                                Snackbar snackbar = Snackbar.make(
                                    activity.findViewById(android.R.id.content),
                                    message,
                                    Snackbar.LENGTH_SHORT
                                );

                                snackbar.show();
                            }
                            else {
                                // A non-2xx reply shows the server's message when its error body
                                // is a JSON object that has one; a body that is not JSON lands in
                                // the catch and shows a generic connection text instead.
                                try {
                                    JSONObject error = new JSONObject(response.errorBody().string());

                                    Log.i("ERRORS: ", error.toString());

                                    if (error.has("message")) {
                                        Snackbar.make(
                                            activity.findViewById(android.R.id.content),
                                            error.getString("message"),
                                            Snackbar.LENGTH_SHORT
                                        ).show();
                                    }
                                } catch (Exception e) {
                                    // something went server error
                                    Snackbar
                                        .make(
                                            activity.findViewById(android.R.id.content),
                                            "Koneksi error, gagal memperoleh response",
                                            Snackbar.LENGTH_SHORT
                                        )
                                        .show();
                                }
                            }

                            // Runs after either branch, including after the catch, so the dialog
                            // closes once any response arrives.
                            dialog.dismiss();
                        }
                    });

                }
            }
        });
    }
}
