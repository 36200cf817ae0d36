// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which no Maven
// registry serves: only the members the app calls. The index is kept in this process, by url.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {
    private static FirebaseAppIndex instance;
    private final Map<String, Indexable> index = new LinkedHashMap<>();

    public static synchronized FirebaseAppIndex getInstance() {
        if (instance == null) {
            instance = new FirebaseAppIndex();
        }
        return instance;
    }

    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            if (indexable.getUrl() == null) {
                return Tasks.forException(new IllegalArgumentException("Indexable url is missing"));
            }
            index.put(indexable.getUrl(), indexable);
        }
        return Tasks.forResult(null);
    }
}
