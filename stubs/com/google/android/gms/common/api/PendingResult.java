// Stand-in for com.google.android.gms.common.api.PendingResult (play-services-base), which is not
// served. The stand-in's results are ready at once, so the callback runs straight away.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
