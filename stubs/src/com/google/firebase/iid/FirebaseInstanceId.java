// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase): plain; the token is made once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** getToken() */
    public String d() {
        return token;
    }
}
