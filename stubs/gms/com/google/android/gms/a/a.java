package com.google.android.gms.a;

/**
 * Stand-in for an App Indexing action (Play services are not served to this build). It holds
 * nothing and is sent nowhere.
 */
public class a {

    public static class Builder {
        public Builder(String type) {
        }

        public Builder a(d object) {
            return this;
        }

        public Builder b(String status) {
            return this;
        }

        public a a() {
            return new a();
        }
    }
}
