// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID), which is not
// served: a Service told of a new token. Starting it delivers onTokenRefresh, as the real service
// does on its token event.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
