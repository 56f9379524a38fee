/*
 * Body of the forgetPassword call, holding only the account's email.
 */
package com.evvotec.avihzpay.data.network.request;

public class ForgetPassword {
    public final String email;

    public ForgetPassword(String email) {
        this.email = email;
    }
}
