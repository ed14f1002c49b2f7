// Stand-in for the Firebase Realtime Database client: an unchanging copy of the value at a path
// of the in-memory database.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** An empty snapshot where nothing is stored. */
    public DataSnapshot child(String path) {
        return new DataSnapshot(walk(value, path));
    }

    /** The children in key order, as the real service gives them. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object child : ((Map<?, ?>) value).values()) children.add(new DataSnapshot(child));
        }
        return children;
    }

    /** Null where nothing is stored. */
    public <T> T getValue(Class<T> valueType) {
        // This only casts, so reading a node as a bean class throws ClassCastException, where
        // Firebase maps the node onto the class.
        return valueType.cast(value);
    }

    static Object walk(Object node, String path) {
        if (path.isEmpty()) return node;
        for (String key : path.split("/")) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }
}
