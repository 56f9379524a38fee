/*
 * Declares the app's Retrofit calls. Each one POSTs its request object, serialised by Gson, and
 * returns the response undecoded as a JsonElement for the caller to read. A Call sends nothing
 * until it is executed or enqueued.
 */
package com.evvotec.avihzpay.data.network;

import com.evvotec.avihzpay.data.network.request.ForgetPassword;
import com.evvotec.avihzpay.data.network.request.Login;
import com.evvotec.avihzpay.data.network.request.Register;
import com.evvotec.avihzpay.data.network.request.ResendVerificationEmail;
import com.evvotec.avihzpay.data.network.request.UpdateAndroidDeviceToken;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The app's API server. Paths are relative to baseURL (login, register, forgetPassword) and
 * baseApiURL (resendVerificationEmail, updateAndroidDeviceToken).
 */
public interface ApiService {
    @POST("login")
    Call<JsonElement> login(@Body Login body);

    @POST("register")
    Call<JsonElement> register(@Body Register body);

    @POST("forgetPassword")
    Call<JsonElement> forgetPassword(@Body ForgetPassword body);

    @POST("resendVerificationEmail")
    Call<JsonElement> resendVerificationEmail(@Body ResendVerificationEmail body);

    /**
     * This is the only call that sends a header, and the caller supplies the complete
     * Authorization value.
     */
    @POST("updateAndroidDeviceToken")
    Call<JsonElement> updateAndroidDeviceToken(@Header("Authorization") String authorization, @Body UpdateAndroidDeviceToken body);
}
