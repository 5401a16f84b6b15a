package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase instance id, a push-token service that can't be had here. The token is
 * made once, at random, when first asked for, and kept for the life of the process.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
