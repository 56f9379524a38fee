/*
 * Retrofit callback for the device-token update that only writes to the main activity's logger:
 * the response body on any HTTP reply, or the stored email on network failure.
 */
package app.bridge;

import com.evvotec.avihzpay.MainActivity;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateDeviceTokenCallback implements Callback<JsonElement> {
    public final MainActivity activity;
    public final String email;

    public UpdateDeviceTokenCallback(MainActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
        // Non-2xx replies also land here, where body() is null.
        activity.logger.info("UpdateAndroidDeviceToken: " + response.body());
    }

    @Override
    public void onFailure(Call<JsonElement> call, Throwable t) {
        activity.logger.info("UpdateAndroidDeviceToken-failed: email: " + email);
    }
}
