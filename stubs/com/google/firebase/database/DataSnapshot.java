// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database), which is not
// served: a location and the value it held when the snapshot was taken.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference mRef;
    private final Object mValue;

    DataSnapshot(DatabaseReference ref, Object value) {
        mRef = ref;
        mValue = value;
    }

    public boolean exists() {
        return mValue != null;
    }

    // A String, Boolean, Long, Double or Map, or null when nothing is stored here.
    public Object getValue() {
        return mValue;
    }

    // A value that is not a map is cast. A map fills a model class through its public setters: setO
    // fills child "o", setEmail child "email". Children without a setter are skipped; a setter whose
    // type does not fit throws.
    public <T> T getValue(Class<T> valueType) {
        if (!(mValue instanceof Map) || valueType.isInstance(mValue)) {
            return valueType.cast(mValue);
        }
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            for (Method method : valueType.getMethods()) {
                String name = method.getName();
                if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1) {
                    Object child = ((Map<?, ?>) mValue).get(propertyName(name.substring(3)));
                    if (child != null) {
                        method.invoke(model, child);
                    }
                }
            }
            return model;
        } catch (Exception e) {
            throw new RuntimeException("Cannot read " + mRef.getKey() + " as " + valueType.getName(), e);
        }
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(mRef.child(path), FirebaseDatabase.valueAt(mValue, path));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public DatabaseReference getRef() {
        return mRef;
    }

    // In key order.
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot(mRef.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    // The first letter goes lower case: "O" is "o", "Email" is "email".
    private static String propertyName(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
