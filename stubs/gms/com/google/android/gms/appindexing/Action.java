/*
 * Builder ignores its arguments and build gives an empty Action, unlike Play services, which keeps
 * the object and status.
 */
package com.google.android.gms.appindexing;

/**
 * Stand-in for an App Indexing action (Play services are not served to this build). It holds
 * nothing and is sent nowhere.
 */
public class Action {

    public static class Builder {
        public Builder(String type) {
        }

        public Builder setObject(Thing object) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
