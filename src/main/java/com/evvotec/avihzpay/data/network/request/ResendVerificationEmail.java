/*
 * Body of the resendVerificationEmail call, holding only the email.
 */
package com.evvotec.avihzpay.data.network.request;

public class ResendVerificationEmail {
    public final String email;

    public ResendVerificationEmail(String email) {
        this.email = email;
    }
}
