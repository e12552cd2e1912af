// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services tasks).
// Runs a piece of work on an executor and gives the Task that ends with its result or its error.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> call(Executor executor, final Callable<TResult> callable) {
        final Task<TResult> task = new Task<>();
        executor.execute(() -> {
            try {
                task.complete(callable.call(), null);
            } catch (Exception e) {
                task.complete(null, e);
            }
        });
        return task;
    }
}
