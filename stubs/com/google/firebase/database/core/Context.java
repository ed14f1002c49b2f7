// Stand-in for the Firebase Realtime Database client's internal context: the app only names it
// as a type.
package com.google.firebase.database.core;

public class Context {
}
