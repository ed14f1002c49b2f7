// Stand-in for the Firebase Realtime Database client: a path into the in-memory database that
// FirebaseDatabase holds in place of the server.
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path.replaceAll("^/+|/+$", "");
    }

    /** Tells the listener the value now, then after each change at, above or below this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    /** Stores the value (a map becomes a node, null removes it), making missing parent nodes. */
    public void setValue(Object value) {
        // Beans are kept as given and nothing is returned, where Firebase stores a bean's fields
        // as child nodes and returns a Task.
        database.write(path, value);
    }
}
