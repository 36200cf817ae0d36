// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which no Maven
// registry serves: only the members the app calls. A document with a name and a url.
package com.google.firebase.appindexing;

public class Indexable {
    private final String name;
    private final String url;

    public Indexable(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
