/*
 * Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid): the app only creates one, and
 * tokens come from the FirebaseInstanceId stand-in beside it.
 */
package com.google.firebase.iid;

public class FirebaseInstanceIdService {
}
