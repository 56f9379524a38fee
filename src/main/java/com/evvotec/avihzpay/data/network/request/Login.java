/*
 * Body of the login call; Gson sends both fields under their own names.
 */
package com.evvotec.avihzpay.data.network.request;

public class Login {
    public final String email;
    public final String password;

    public Login(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
