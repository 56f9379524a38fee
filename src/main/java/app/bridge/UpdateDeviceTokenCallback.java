package app.bridge;

import com.evvotec.avihzpay.MainActivity;

import f.c.c.n;

import l.a0;

public class UpdateDeviceTokenCallback implements l.f_2<n> {
    public final MainActivity activity;
    public final String email;

    public UpdateDeviceTokenCallback(MainActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void b(l.d_2<n> call, a0<n> response) {
        activity.logger.info("UpdateAndroidDeviceToken: " + response.b);
    }

    @Override
    public void a(l.d_2<n> call, Throwable t) {
        activity.logger.info("UpdateAndroidDeviceToken-failed: email: " + email);
    }
}
