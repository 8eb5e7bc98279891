/*
 * Builds a multipart/form-data body in memory. The constructor picks a random 30-character
 * boundary; each addTextField appends a part opened by that boundary with Content-Type,
 * Content-Disposition and transfer-encoding headers, followed by the value. finish appends the
 * closing delimiter and returns the whole body as a String. The caller has to put getBoundary's
 * value in the request's Content-Type header so the receiver can split the parts, and should call
 * finish once, after the last field.
 */
package com.norberen.onemarkdown;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

public class MultipartBuilder
{
    /**
     * There are 64 symbols, none of which need quoting inside a boundary parameter.
     */
    private static final char[] ALPHABET = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final String lineEnd = "\r\n";
    private final String contentTypeHeader = "Content-Type: ";
    private final String contentDispositionHeader = "Content-Disposition: ";
    private final String textContentType = "text/plain; charset=UTF8";
    private final String binaryContentType = "application/octet-stream";
    /**
     * Each of these headers ends with an empty line (CRLF CRLF), which separates a part's headers
     * from its contents.
     */
    private final byte[] binaryHeader = "Content-Transfer-Encoding: binary\r\n\r\n".getBytes();
    private final byte[] eightBitHeader = "Content-Transfer-Encoding: 8bit\r\n\r\n".getBytes();

    private String boundary = null;

    ByteArrayOutputStream output;

    public MultipartBuilder()
    {
        output = new ByteArrayOutputStream();
        boundary = generateBoundary();
    }

    /**
     * A part is written as the boundary line, Content-Type, Content-Disposition, the extra headers
     * with their empty line, the contents and a closing CRLF. For name "title" and value "Hi" the
     * contents section reads "8bit", an empty line, then "Hi".
     */
    private void writePart(String partName, byte[] partContents, String contentType, byte[] partHeaders, String fileName)
    {
        try
        {
            writeBoundary();
            output.write(new String(contentTypeHeader + contentType + lineEnd).getBytes());
            output.write(buildDisposition(partName, fileName));
            output.write(partHeaders);
            output.write(partContents);
            output.write(lineEnd.getBytes());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private byte[] buildDisposition(String name, String fileName)
    {
        StringBuilder dsb = new StringBuilder();
        dsb.append(contentDispositionHeader + "form-data; name=\"" + name + "\"");

        // An empty or null fileName adds no filename attribute, as happens for text fields.
        if (!TextUtils.isEmpty(fileName))
        {
            dsb.append("; filename=\"" + fileName + "\"");
        }

        dsb.append(lineEnd);

        return dsb.toString().getBytes();
    }

    private final String generateBoundary()
    {
        StringBuffer buf = new StringBuffer();

        Random rand = new Random();
        // Thirty draws from 64 symbols give 64^30 possible boundaries. The boundary is not checked
        // against field contents.
        for (int i = 0; i < 30; i++)
            buf.append(ALPHABET[rand.nextInt(ALPHABET.length)]);

        return buf.toString();
    }

    private void writeBoundary() throws IOException
    {
        byte[] boundaryBytes = new String("--" + boundary + lineEnd).getBytes();

        output.write(boundaryBytes);
    }

    public String finish()
    {
        try
        {
            // The closing delimiter is the boundary with "--" appended, which tells the receiver
            // that no parts follow.
            final String endingString = "--" + boundary + "--" + lineEnd;

            output.write(endingString.getBytes());
        }
        catch (Exception e)
        {
        }

        // getBytes and new String both use the platform default charset, so the text round-trips.
        return new String(output.toByteArray());
    }

    public void addTextField(String name, String value)
    {
        // A null value throws NullPointerException here.
        byte[] bytes = value.getBytes();

        writePart(name, bytes, textContentType, eightBitHeader, "");
    }

    public String getBoundary()
    {
        return boundary;
    }

}
