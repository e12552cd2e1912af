// Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks).
// The result of work that ends later. Each listener is called once, on the main thread, after the
// work has ended: the success listeners with the result, or the failure listeners with the error.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenComplete(() -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
        return this;
    }

    private synchronized void whenComplete(Runnable call) {
        if (complete) {
            mainHandler.post(call);
        } else {
            waiting.add(call);
        }
    }

    /**
     * A second completion overwrites the first here; the real Task throws.
     */
    synchronized void complete(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable call : waiting) {
            mainHandler.post(call);
        }
        waiting.clear();
    }
}
