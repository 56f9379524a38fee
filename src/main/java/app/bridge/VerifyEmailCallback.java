package app.bridge;

import android.view.View;
import android.widget.Toast;

import com.evvotec.avihzpay.VerifyEmailActivity;

import f.c.c.n;

import l.a0;
import l.d_2;
import l.f_2;

public class VerifyEmailCallback implements f_2<n> {
    public final VerifyEmailActivity activity;

    public VerifyEmailCallback(VerifyEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(d_2<n> call, Throwable t) {
        // hide the progress bar
        this.activity.progressBar.setVisibility(View.INVISIBLE);

        Toast.makeText(activity.getApplicationContext(), "Gagal mengirim email, silahkan cek koneksi anda", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void b(d_2<n> call, a0<n> response) {
        // hide the progress bar
        this.activity.progressBar.setVisibility(View.INVISIBLE);

        Toast.makeText(activity.getApplicationContext(), "Email telah berhasil dikirim", Toast.LENGTH_SHORT).show();
    }
}
