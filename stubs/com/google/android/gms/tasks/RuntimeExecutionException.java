// Stand-in for Play services' RuntimeExecutionException: Task.getResult() of a failed task throws it,
// carrying the failure as its cause.
package com.google.android.gms.tasks;

public final class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
