package syvovex.lowbatteryalertremover.billing;

/**
 * Outcome of a billing operation: the billing service's response code (0 is success) or one of
 * BillingHelper's own negative codes, with a message
 */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }
    public boolean isSuccess() {
        return response == BillingHelper.RESULT_OK;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
