/*
 * Body of updateAndroidDeviceToken; Gson sends the token under the JSON key device_token.
 */
package com.evvotec.avihzpay.data.network.request;

import com.google.gson.annotations.SerializedName;

public class UpdateAndroidDeviceToken {
    @SerializedName("device_token")
    public final String deviceToken;

    public UpdateAndroidDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
