package com.google.android.gms.a;

import android.net.Uri;

/**
 * Stand-in for an App Indexing thing, the object of an action (Play services are not served to
 * this build). It holds nothing.
 */
public class d {

    public static class a {
        public a c(String name) {
            return this;
        }

        public a b(Uri url) {
            return this;
        }

        public d b() {
            return new d();
        }
    }
}
