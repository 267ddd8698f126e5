/*
 * Checked exception that carries an IabResult. Every constructor funnels into the last one, which
 * uses the result's message as the exception message and keeps the result for getResult.
 */
package com.si.pillbox.billing.util;

public class BillingException extends Exception {
    IabResult result;

    public BillingException(int response, String message) {
        this(new IabResult(response, message));
    }

    public BillingException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public BillingException(IabResult result) {
        this(result, null);
    }

    public BillingException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabResult getResult() {
        return result;
    }
}
