/*
 * Body of the register call. Gson writes four fields under their Java names and
 * passwordConfirmation as password_confirmation. All five constructor arguments are Strings, so
 * only the caller keeps them in the right order.
 */
package com.evvotec.avihzpay.data.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * The fields are named as RegisterCallback reads the server's errors back.
 */
public class Register {
    public final String name;
    public final String email;
    public final String phone;
    public final String password;
    @SerializedName("password_confirmation")
    public final String passwordConfirmation;

    public Register(String name, String email, String phone, String password, String passwordConfirmation) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
    }
}
