// Stand-in for the Firebase Realtime Database client and its server: one in-memory tree per
// process, started from the JSON file named by the system property firebase.database.json
// (objects are nodes, other values leaves), or empty without it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new TreeMap<>();
    /** Each lasting listener with the path it watches. */
    private final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private FirebaseDatabase(String jsonFile) {
        if (jsonFile == null) return;
        try {
            root.putAll((Map<String, Object>) copy(new JSONObject(new String(Files.readAllBytes(Paths.get(jsonFile)), StandardCharsets.UTF_8))));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the database file " + jsonFile, e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        // Needs no FirebaseApp, where Firebase's getInstance throws IllegalStateException unless
        // the default FirebaseApp has been initialized.
        if (instance == null) instance = new FirebaseDatabase(System.getProperty("firebase.database.json"));
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized void listen(String path, ValueEventListener listener, boolean once) {
        if (!once) listeners.put(listener, path);
        tell(listener, path, once);
    }

    synchronized void unlisten(ValueEventListener listener) {
        listeners.remove(listener);
    }

    synchronized void write(String path, Object value) {
        // Any key is accepted, where Firebase throws a DatabaseException for paths that contain
        // '.', '#', '$', '[' or ']'.
        String[] keys = path.split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) node.put(keys[i], child = new TreeMap<String, Object>());
            node = (Map<String, Object>) child;
        }
        if (value == null) node.remove(keys[keys.length - 1]);
        else node.put(keys[keys.length - 1], copy(value));
        for (Map.Entry<ValueEventListener, String> watched : listeners.entrySet()) {
            if (within(path, watched.getValue()) || within(watched.getValue(), path)) tell(watched.getKey(), watched.getValue(), false);
        }
    }

    private synchronized boolean isListening(ValueEventListener listener) {
        return listeners.containsKey(listener);
    }

    /** Like the real client, tells the listener on the main thread, after the current call returns. */
    private void tell(ValueEventListener listener, String path, boolean once) {
        DataSnapshot snapshot = new DataSnapshot(copy(DataSnapshot.walk(root, path)));
        mainThread.post(() -> {
            if (once || isListening(listener)) listener.onDataChange(snapshot);
        });
    }

    private static boolean within(String path, String outer) {
        return outer.isEmpty() || path.equals(outer) || path.startsWith(outer + "/");
    }

    /** A deep copy in which every node is a map in key order, so snapshots never change. */
    private static Object copy(Object value) {
        Map<String, Object> node = new TreeMap<>();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                node.put(key, copy(object.opt(key)));
            }
            return node;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) node.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            return node;
        }
        return value;
    }
}
