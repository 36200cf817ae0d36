// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which no Maven
// registry serves: only the members the app calls. Keeps the actions that are started and not ended.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static FirebaseUserActions instance;
    private final List<Action> started = new ArrayList<>();

    public static synchronized FirebaseUserActions getInstance() {
        if (instance == null) {
            instance = new FirebaseUserActions();
        }
        return instance;
    }

    public synchronized Task<Void> start(Action action) {
        started.add(action);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> end(Action action) {
        if (!started.remove(action)) {
            return Tasks.forException(new IllegalStateException("Action was not started"));
        }
        return Tasks.forResult(null);
    }
}
