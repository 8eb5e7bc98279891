/*
 * Builder ignores the name and URL here, whereas Play services keeps them in the Thing.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for an App Indexing thing, the object of an action (Play services are not served to
 * this build). It holds nothing.
 */
public class Thing {

    public static class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
