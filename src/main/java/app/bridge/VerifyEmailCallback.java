/*
 * Retrofit callback for the verification-email request: both outcomes hide the activity's progress
 * bar and show a toast, with the text chosen by whether the call reached the server and got a 2xx
 * status.
 */
package app.bridge;

import android.view.View;
import android.widget.Toast;

import com.evvotec.avihzpay.VerifyEmailActivity;

import com.google.gson.JsonElement;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

public class VerifyEmailCallback implements Callback<JsonElement> {
    public final VerifyEmailActivity activity;

    public VerifyEmailCallback(VerifyEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call<JsonElement> call, Throwable t) {
        // hide the progress bar
        this.activity.progressBar.setVisibility(View.INVISIBLE);

        Toast.makeText(activity.getApplicationContext(), "Gagal mengirim email, silahkan cek koneksi anda", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
        // hide the progress bar
        this.activity.progressBar.setVisibility(View.INVISIBLE);

        // isSuccessful is true only for 2xx codes, so a 4xx or 5xx reply shows the failure text
        // too.
        Toast.makeText(activity.getApplicationContext(), response.isSuccessful() ? "Email telah berhasil dikirim" : "Gagal mengirim email", Toast.LENGTH_SHORT).show();
    }
}
