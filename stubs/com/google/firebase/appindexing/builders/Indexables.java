// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which no Maven
// registry serves: only the members the app calls.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public class Indexables {
    public static Builder digitalDocumentBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String name;
        private String url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Indexable build() {
            return new Indexable(name, url);
        }
    }
}
