package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for the Play services API client that SectionActivity builds for App Indexing. Play
 * services are not served to this build; this keeps the names the app calls and connects to
 * nothing.
 */
public class c {

    public void c() {
    }

    public void d() {
    }

    /**
     * Builder of the client.
     */
    public static class a {
        public a(Context context) {
        }

        public a a(Object api) {
            return this;
        }

        public c b() {
            return new c();
        }
    }
}
