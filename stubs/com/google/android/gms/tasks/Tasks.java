// Stand-in for Play services Tasks (no Play services here): makes finished tasks and waits for them.
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    /** Not on the main thread. Every task here is already finished: returns its result or throws its failure. */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("await would block the main thread");
        if (!task.isSuccessful())
            throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
