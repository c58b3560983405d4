// Stand-in for the Chartboost SDK's CBError (no ad network here): the error kinds handed to the
// delegate.
package com.chartboost.sdk.Model;

public final class CBError {

    private CBError() {
    }

    public enum CBImpressionError {
        SESSION_NOT_STARTED,
        NO_AD_FOUND,
        IMPRESSION_ALREADY_VISIBLE
    }

    // No clicks happen here, so none fails.
    public enum CBClickError {
        INTERNAL
    }
}
