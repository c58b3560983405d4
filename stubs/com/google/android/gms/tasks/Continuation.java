// Stand-in for Play services' Continuation: turns a completed task into the next task's result.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface Continuation<T, R> {
    R then(@NonNull Task<T> task) throws Exception;
}
