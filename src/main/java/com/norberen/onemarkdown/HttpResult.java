package com.norberen.onemarkdown;

/**
 * Request outcome: body holds the decoded reply, and success stays false on failure.
 */
public class HttpResult {
    public boolean success = false;

    public String body = "";

}
