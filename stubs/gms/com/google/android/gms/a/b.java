package com.google.android.gms.a;

/**
 * Stand-in for the App Indexing entry points (Play services are not served to this build): the
 * API token and the start/end calls, which report nothing anywhere.
 */
public class b {
    public static final Object a = new Object();
    public static final Index c = new Index();

    public static class Index {
        public void a(com.google.android.gms.common.api.c client, com.google.android.gms.a.a action) {
        }

        public void b(com.google.android.gms.common.api.c client, com.google.android.gms.a.a action) {
        }
    }
}
