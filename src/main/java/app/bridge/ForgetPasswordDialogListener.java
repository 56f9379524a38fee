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

import f.c.c.n;
import f.c.c.q;

import i.d0;

import l.a0;
import l.b0;

import org.json.JSONObject;

public class ForgetPasswordDialogListener implements DialogInterface.OnShowListener {
	public final LoginActivity activity;
	public final d.b.c.g_2 dialog;
	public final View rootView;

    public ForgetPasswordDialogListener(
        LoginActivity activity,
        d.b.c.g_2 dialog,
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
        final Button positive = dialog.c(DialogInterface.BUTTON_POSITIVE);
        final Button negative = dialog.c(DialogInterface.BUTTON_NEGATIVE);

        // set color
        positive.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

        // set color
        negative.setTextColor(activity.getResources().getColor(R.color.colorPrimary));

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

                String email = input.getText().toString().trim();

                Boolean valid = true;

                if (email.equals("")) {
                    inputLayout.setError("Email harus diisi.");
                    valid = false;
                }
                // check if it is a email
                else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    inputLayout.setError("Email harus berupa alamat email yang benar.");
                    valid = false;
                }

                if (valid) {
                    // set loginInProgress state
                    activity.loginInProgress = true;

                    // show progress bar
                    progressBar.setVisibility(View.VISIBLE);

                    // disable dialog button while call is running
                    negative.setEnabled(false);
                    positive.setEnabled(false);

                    // reset error dialog input layout
                    inputLayout.setError(null);

                    b0.b retrofitBuilder = new b0.b();

                    // create logger
                    i.p0.a logger = new i.p0.a();

                    logger.d(i.p0.a.a_2.NONE);

                    d0.a clientBuilder = new d0.a();
                    clientBuilder.a(logger);

                    retrofitBuilder.c(new d0(clientBuilder));

                    retrofitBuilder.a(activity.getResources().getString(R.string.baseURL));

                    l.g0.a.a gsonConverterFactory = l.g0.a.a.c();

                    retrofitBuilder.d.add(gsonConverterFactory);

                    // Retrofit builds the ApiService from the interface, setup retrofit with okhttp client
                    b0 retrofit = retrofitBuilder.b();

                    l.d_2<n> forgetPassword = retrofit.b(ApiService.class).forgetPassword(new ForgetPassword(input.getText().toString().trim()));
                    forgetPassword.C(new l.f_2<n>() {
                        @Override
                        public void a(l.d_2<n> call, Throwable t) {
                            // set loginInProgress state to false
                            activity.loginInProgress = false;

                            progressBar.setVisibility(View.INVISIBLE);

                            dialog.dismiss();

                            Snackbar
                                .i(
                                    activity.findViewById(android.R.id.content),
                                    "Koneksi error, periksa koneksi internet",
                                    Snackbar.LENGTH_SHORT
                                )
                                .j();
                        }

                        @Override
                        public void b(l.d_2<n> call, a0<n> response) {
                            // set loginInProgress state to false
                            activity.loginInProgress = false;

                            progressBar.setVisibility(View.INVISIBLE);

                            if (response.a()) {
                                // get response body
                                q body = response.b.c();

                                // get message string
                                String message = body.h("message").e();

                                // show message
                                Snackbar snackbar = Snackbar.i(
                                    activity.findViewById(android.R.id.content),
                                    message,
                                    Snackbar.LENGTH_SHORT
                                );

                                snackbar.j();
                            }
                            else {
                                try {
                                    JSONObject error = new JSONObject(response.c.y());

                                    Log.i("ERRORS: ", error.toString());

                                    if (error.has("message")) {
                                        Snackbar.i(
                                            activity.findViewById(android.R.id.content),
                                            error.getString("message"),
                                            Snackbar.LENGTH_SHORT
                                        ).j();
                                    }
                                } catch (Exception e) {
                                    // something went server error
                                    Snackbar
                                        .i(
                                            activity.findViewById(android.R.id.content),
                                            "Koneksi error, gagal memperoleh response",
                                            Snackbar.LENGTH_SHORT
                                        )
                                        .j();
                                }
                            }

                            dialog.dismiss();
                        }
                    });

                }
            }
        });
    }
}
