// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which no Maven
// registry serves: only the members the app calls.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
    public static Action newView(String name, String url) {
        return new Action("ViewAction", name, url);
    }
}
