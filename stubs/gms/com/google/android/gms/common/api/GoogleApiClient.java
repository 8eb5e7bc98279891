/*
 * connect and disconnect do nothing here, whereas Play services connects to the services process
 * asynchronously.
 */
package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in for the Play services API client that SectionActivity builds for App Indexing. Play
 * services are not served to this build; this keeps the names the app calls and connects to
 * nothing.
 */
public class GoogleApiClient {

    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
