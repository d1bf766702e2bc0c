// Stand-in for Firebase Crashlytics (not on the registry): takes the reports and sends nothing.
package com.google.firebase.crashlytics;

import androidx.annotation.NonNull;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(@NonNull Throwable throwable) {
    }
}
