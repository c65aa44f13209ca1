package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of firebase-iid, Google's token
 * service, which needs Google's services. The token of this install is made once, at random, and
 * kept for as long as the process runs.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
