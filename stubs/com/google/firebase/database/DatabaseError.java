// Stand-in for the Firebase Realtime Database client: the in-memory database refuses no read,
// so it never makes one of these.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public RuntimeException toException() {
        // This gives a plain RuntimeException, where Firebase gives a DatabaseException.
        return new RuntimeException(message);
    }
}
