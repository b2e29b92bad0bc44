// Stand-in for com.google.firebase.appindexing.FirebaseUserActions of Firebase App Indexing, which
// no package registry serves. Only the members the app calls. The real library reports the action
// to Google's assistant through Play services; this stand-in has no such service to report to, so
// it writes the ended action to the log and completes at once.
package com.google.firebase.appindexing;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public abstract class FirebaseUserActions {
    private static FirebaseUserActions instance;

    public static synchronized FirebaseUserActions getInstance(Context context) {
        if (instance == null) {
            instance = new LoggingUserActions();
        }
        return instance;
    }

    public abstract Task<Void> end(Action action);

    private static final class LoggingUserActions extends FirebaseUserActions {
        @Override
        public Task<Void> end(Action action) {
            Log.i("FirebaseUserActions", "end " + action);
            return Tasks.forResult(null);
        }
    }
}
