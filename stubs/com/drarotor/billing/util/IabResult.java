// Billing stand-in (no store here): the result of a billing call.
package com.drarotor.billing.util;

public class IabResult {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // Keeps the message as given, while the store version appends the response's description.
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (" + response + ")";
    }
}
