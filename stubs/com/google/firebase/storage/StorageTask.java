// Stand-in for com.google.firebase.storage.StorageTask (Firebase Storage), which is not served. A real
// com.google.android.gms.tasks.Task whose work is already done when it is made: on the main thread,
// after the call that made it returns, its progress listeners hear once and then it completes.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Keeps its result in a TaskCompletionSource that a posted main-thread runnable fills in, so
 * listeners added in the same call chain still hear of it. Unlike the library's StorageTask,
 * nothing is transferred, there is no pause, resume or cancel, and progress is reported only once,
 * just before success.
 */
public abstract class StorageTask<TResult> extends Task<TResult> {

    private final TaskCompletionSource<TResult> mSource = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TResult>> mProgressListeners = new ArrayList<>();

    // The snapshot is the result on success; error is null then.
    StorageTask(final TResult snapshot, final Exception error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    mSource.setException(error);
                    return;
                }
                for (OnProgressListener<? super TResult> listener : mProgressListeners) {
                    listener.onProgress(snapshot);
                }
                mSource.setResult(snapshot);
            }
        });
    }

    public StorageTask<TResult> addOnProgressListener(OnProgressListener<? super TResult> listener) {
        mProgressListeners.add(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        mSource.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        mSource.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        mSource.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        mSource.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return mSource.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mSource.getTask().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return mSource.getTask().isCanceled();
    }

    @Override
    public TResult getResult() {
        return mSource.getTask().getResult();
    }

    @Override
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        return mSource.getTask().getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return mSource.getTask().getException();
    }
}
