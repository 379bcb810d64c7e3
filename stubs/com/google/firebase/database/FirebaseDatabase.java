// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database), which is
// not served. It is the server as well as the client: one tree in the process, shared by every user
// who signs in. Values are String, Boolean, Long, Double or a map of them, kept in key order.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    private Object mRoot;
    private final List<Registration> mRegistrations = new ArrayList<>();
    private long mLastPushTime, mPushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    // Everything is kept in memory for the life of the process, so there is nothing to switch on.
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    // The time and a running count in fixed-width digits, so keys sort in creation order.
    String pushKey() {
        mLastPushTime = Math.max(mLastPushTime, System.currentTimeMillis());
        return String.format(Locale.US, "%013d%07d", mLastPushTime, mPushCount++);
    }

    Object read(String path) {
        return valueAt(mRoot, path);
    }

    // Copy-on-write: the maps along the path are copied, so a value handed out in a snapshot never
    // changes. Then every value listener whose value changed hears of it.
    void write(String path, Object value) {
        mRoot = with(mRoot, path.isEmpty() ? new String[0] : path.split("/"), 0, toStored(value));
        for (Registration registration : mRegistrations) {
            Object now = read(registration.mPath);
            if (now != registration.mLast && (now == null || !now.equals(registration.mLast))) {
                registration.mLast = now;
                deliver(registration, now);
            }
        }
    }

    void addListener(String path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, listener, read(path), once);
        if (!once) {
            mRegistrations.add(registration);
        }
        deliver(registration, registration.mLast);
    }

    void removeListener(String path, ValueEventListener listener) {
        for (Iterator<Registration> it = mRegistrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.mListener == listener && registration.mPath.equals(path)) {
                it.remove();
            }
        }
    }

    // Like the real client, the listener hears on the main thread, after the call that caused it.
    private void deliver(final Registration registration, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.mOnce || mRegistrations.contains(registration)) {
                    registration.mListener.onDataChange(new DataSnapshot(
                            new DatabaseReference(FirebaseDatabase.this, registration.mPath), value));
                }
            }
        });
    }

    static Object valueAt(Object node, String path) {
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] path, int depth, Object value) {
        if (depth == path.length) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        Object child = with(map.get(path[depth]), path, depth + 1, value);
        if (child == null) {
            map.remove(path[depth]);
        } else {
            map.put(path[depth], child);
        }
        return map.isEmpty() ? null : map;
    }

    // Whole numbers are kept as Long, others as Double; a map drops its null and empty children.
    private static Object toStored(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toStored(entry.getValue());
                if (child != null) {
                    map.put((String) entry.getKey(), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
    }

    private static class Registration {
        final String mPath;
        final ValueEventListener mListener;
        final boolean mOnce;
        Object mLast;

        Registration(String path, ValueEventListener listener, Object last, boolean once) {
            mPath = path;
            mListener = listener;
            mLast = last;
            mOnce = once;
        }
    }
}
