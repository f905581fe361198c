/*
 * Stand-in for the Play services tasks library, used by the location stand-in, which hands on to the platform's
 * android.location.LocationManager. A task completes once, with a result; its listeners run on the main looper.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnCompleteListener<T> {
        void onComplete(Task<T> task);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> listener.onSuccess(result));
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    public synchronized void setResult(TResult result) {
        // A repeated result is ignored here, whereas Play services' TaskCompletionSource.setResult
        // throws IllegalStateException on a completed task.
        if (complete) return;
        this.result = result;
        complete = true;
        for (Runnable listener : waiting) mainHandler.post(listener);
        waiting.clear();
    }

    private synchronized Task<TResult> whenComplete(Runnable listener) {
        if (complete) mainHandler.post(listener);
        else waiting.add(listener);
        return this;
    }
}
