// Stand-in for Play services' OnCompleteListener: told when a task completes, either way.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<T> {
    void onComplete(@NonNull Task<T> task);
}
