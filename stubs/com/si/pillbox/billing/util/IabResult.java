// Stand-in for the in-app billing helper's result class, which the tree lacks (see IabHelper): a
// billing response code and its message; 0 is success.
package com.si.pillbox.billing.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message + " [" + response + "]";
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
