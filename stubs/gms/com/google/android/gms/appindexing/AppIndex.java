/*
 * start and end do nothing here, whereas Play services reports the action.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the App Indexing entry points (Play services are not served to this build): the
 * API token and the start/end calls, which report nothing anywhere.
 */
public class AppIndex {
    public static final Object API = new Object();
    public static final Index AppIndexApi = new Index();

    public static class Index {
        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}
