// Stand-in for Play services' ApiException: a failed call, with the service's status code
// (4 sign-in required, 12501 sign-in cancelled, 4000 snapshot not found, 65xx match errors).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
