/*
 * Static helpers for HttpURLConnection requests to a server whose response bodies are Base64 text.
 * fetch, fetchLogged and delete read the whole response line by line, decode it with
 * FileUtils.base64Decode and return an HttpResult; success is set only once every step finished,
 * otherwise success stays false and the body stays empty. fetch also clears
 * ServerSearch.serverFound on any failure. openPostConnection only prepares a form-encoded POST
 * for the caller to write to and read from, and readStream reads such a reply. Timeouts come from
 * the shared static fields.
 */
package com.norberen.onemarkdown;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
    /**
     * Both timeouts are in milliseconds and shared by every request, so a change applies to all
     * later calls: five seconds to connect and thirty seconds of silence while reading.
     */
    public static int connectTimeoutMs = 5000;
    public static int readTimeoutMs = 30000;

    public static HttpResult fetch(String uri) {
        String response = "";
        HttpResult rv = new HttpResult();
        HttpURLConnection httpConnection = null;
        try {

            URL url = new URL(uri);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(connectTimeoutMs);
            httpConnection.setReadTimeout(readTimeoutMs);
            // getInputStream sends the request and throws for an HTTP status of 400 or above, so
            // error responses end in the catch block with success false.
            InputStreamReader inputStream = new InputStreamReader(httpConnection.getInputStream());
            BufferedReader reader = new BufferedReader(inputStream);

            String line;
            // readLine drops line breaks, so Base64 text split across lines joins back into one
            // string: "ab" then "cd" gives "abcd".
            while ((line = reader.readLine()) != null) {
                response += line;
            }
            // close the stream.
            inputStream.close();

            rv.body = FileUtils.base64Decode(response);
            // Set only after decoding returned without throwing.
            rv.success = true;

        } catch (Exception ex) {
            // Any failure here, whether a malformed URL, a timeout, an error status or a bad body,
            // marks the server as not found.
            ServerSearch.serverFound = false;
            ex.printStackTrace();
        } finally {
            // on success, a failed read or an HTTP error status alike
            if (httpConnection != null)
                httpConnection.disconnect();
        }

        return rv;
    }

    public static String getQueryParam(String query, String key) {
        // A dummy host is prefixed so that Uri can split a bare query string. For "a=1&b=x%20y"
        // with key "b" the decoded result is "x y"; a missing key gives null.
        Uri u = Uri.parse("http://a.com?" + query);

        return u.getQueryParameter(key);
    }

    /**
     * Returns the raw text without Base64 decoding. An exception part way returns whatever was
     * read so far, possibly empty, with no error signal.
     */
    public static String readStream(HttpURLConnection httpConnection) {
        String response = "";
        try {
            String line;
            InputStreamReader inputStream = new InputStreamReader(httpConnection.getInputStream());
            BufferedReader reader = new BufferedReader(inputStream);
            while ((line = reader.readLine()) != null) {
                response += line;
            }
            // close the stream.
            inputStream.close();
            return response;
        }catch (Exception e){
        }
        return response;
    }

    /**
     * Works like fetch, except that failures leave ServerSearch.serverFound unchanged.
     */
    public static HttpResult fetchLogged(String uri) {
        String response = "";
        HttpResult rv = new HttpResult();
        HttpURLConnection httpConnection = null;
        try {

            URL url = new URL(uri);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(connectTimeoutMs);
            httpConnection.setReadTimeout(readTimeoutMs);
            InputStreamReader inputStream = new InputStreamReader(httpConnection.getInputStream());
            BufferedReader reader = new BufferedReader(inputStream);

            String line;
            while ((line = reader.readLine()) != null) {
                response += line;
            }
            // close the stream.
            inputStream.close();

            rv.body = FileUtils.base64Decode(response);
            rv.success = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // on success, a failed read or an HTTP error status alike
            if (httpConnection != null)
                httpConnection.disconnect();
        }

        return rv;
    }

    public static HttpResult delete(String uri) {
        String response = "";
        HttpResult rv = new HttpResult();
        HttpURLConnection httpConnection = null;
        try {

            URL url = new URL(uri);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(connectTimeoutMs);
            httpConnection.setReadTimeout(readTimeoutMs);

            // Must be set before getInputStream, which is the call that sends the request.
            httpConnection.setRequestMethod("DELETE");

            InputStreamReader inputStream = new InputStreamReader(httpConnection.getInputStream());
            BufferedReader reader = new BufferedReader(inputStream);

            String line;
            while ((line = reader.readLine()) != null) {
                response += line;
            }
            // close the stream.
            inputStream.close();

            // The DELETE reply is Base64-decoded like the other responses.
            rv.body = FileUtils.base64Decode(response);
            rv.success = true;

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // on success, a failed read or an HTTP error status alike
            if (httpConnection != null)
                httpConnection.disconnect();
        }

        return rv;
    }

    /**
     * Returns a configured connection that has not yet connected, so the caller still writes the
     * form and reads the reply. A malformed URL or a failure to open gives null; a failure after
     * opening returns the connection with its settings only partly applied.
     */
    public static HttpURLConnection openPostConnection(String uri) {
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(uri);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(connectTimeoutMs);
            httpConnection.setReadTimeout(readTimeoutMs);
            httpConnection.setRequestMethod("POST");
            // the form is written to the body (the JDK's connection refuses that without doOutput)
            httpConnection.setDoOutput(true);

            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        } catch (Exception ex) {

        }
        return httpConnection;
    }

    /**
     * Reads the file at path through FileUtils and returns its text as Base64, the same encoding
     * in which the fetch methods receive bodies.
     */
    public static String encode(String path){
        return FileUtils.base64Encode(FileUtils.readTextFile(path));
    }

}
