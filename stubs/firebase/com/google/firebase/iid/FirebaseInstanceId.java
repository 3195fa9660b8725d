/*
 * Stand-in for Firebase's FirebaseInstanceId (firebase-iid), which needs a Firebase project's keys
 * and Google's servers; neither can be had here. It makes no network call: this app instance gets a
 * token of its own, made at the first call and then kept for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
