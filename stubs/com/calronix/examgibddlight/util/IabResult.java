/*
 * Stand-in for the in-app billing result (see IabHelper): a response code, 0 meaning success.
 */
package com.calronix.examgibddlight.util;

public class IabResult {
    public int response;
    public String message;

    public IabResult(int response, String message) {
        this.response = response;
        // Kept as given, while the real class appends a response description.
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
