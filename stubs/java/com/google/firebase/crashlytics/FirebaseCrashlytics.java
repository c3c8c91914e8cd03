/*
 * Stand-in for Firebase Crashlytics, the crash reporting service: takes keys, the user id and log
 * lines, and keeps and sends nothing.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
    }

    public void setUserId(String identifier) {
    }

    public void log(String message) {
    }
}
