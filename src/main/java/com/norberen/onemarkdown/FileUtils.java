/*
 * Stateless static helpers that read and write UTF-8 text and XML DOM files, pick free sibling or
 * child names by probing the disk, convert dates to and from a fixed GMT timestamp text, and
 * Base64-encode strings. Calls share no state. Most methods swallow failures and report them as
 * false, an empty string or null, so callers must check those returns. uniqueChildName relies on
 * withTrailingSeparator to join parent and child.
 */
package com.norberen.onemarkdown;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class FileUtils {

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the text after the first occurrence of open, up to the next close after it. An empty
     * close takes the rest, and a missing delimiter gives an empty string. Example: for "a[bc]d"
     * with "[" and "]", start becomes 1+1=2 and end 4, giving "bc".
     */
    public static String substringBetween(String str, String open, String close) {
        int start = 0; // 如果 open 为空则从起始位置搜索
        int end;

        if (open.length() != 0) {
            start = str.indexOf(open);
            if (start < 0)
                return "";

            start += open.length();
        }

        if (close.length() == 0)
            return str.substring(start);

        end = str.indexOf(close, start);
        if (end < 0)
            return "";

        return str.substring(start, end);
    }

    /**
     * Writes GMT wall-clock time as yyyy-MM-ddTHH:mm:ss followed by the literal ".00Z", so
     * milliseconds are dropped and the fraction is fixed text.
     */
    public static String formatIsoDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(date).replace(" ", "T") + ".00Z";
    }

    /**
     * Reads fixed character positions, so the input needs at least 19 characters in the
     * yyyy-MM-ddTHH:mm:ss layout. Separators are not checked, and any fraction or zone suffix is
     * ignored, with GMT assumed. Shorter input throws StringIndexOutOfBoundsException and
     * non-digits throw NumberFormatException.
     */
    public static Date parseIsoDate(String isoDateTime) {
        int year = Integer.parseInt(isoDateTime.substring(0, 4));
        int month = Integer.parseInt(isoDateTime.substring(5, 7));
        int day = Integer.parseInt(isoDateTime.substring(8, 10));

        int hour = Integer.parseInt(isoDateTime.substring(11, 13));
        int minute = Integer.parseInt(isoDateTime.substring(14, 16));
        int second = Integer.parseInt(isoDateTime.substring(17, 19));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
        // Calendar months are zero-based, hence month - 1. Milliseconds are cleared next because
        // set leaves the value taken from the current time.
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Deletes children depth-first before the directory itself, because a directory must be empty
     * to be removed. listFiles is null for a plain file or an unreadable directory, so then only
     * rootFile is deleted. Failures are ignored.
     */
    public static void deleteRecursively(File rootFile) {
        File[] files = rootFile.listFiles();
        if (files != null) {
            for (File item : files) {
                if (item.isDirectory())
                    deleteRecursively(item);
                else {
                    try {
                        item.delete();
                    } catch (Exception e) {
                    }
                }
            }
        }

        try {
            rootFile.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Creates or overwrites the file as UTF-8 and returns true only if the write and flush
     * succeed.
     */
    public static boolean writeTextFile(String filePath, String content) {
        boolean isOk = false;

        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8")) {
            out.write(content.toCharArray());

            out.flush();
            out.close();

            isOk = true;
        } catch (Exception e) {
        }

        return isOk;
    }

    /**
     * Serializes with a default identity transformer, so no indentation or output properties are
     * set.
     */
    public static boolean writeXmlDocument(Document xmlDoc, String filePath) {
        boolean isOk = false;

        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            DOMSource xmlSource = new DOMSource(xmlDoc);
            StreamResult result = new StreamResult(filePath);
            transformer.transform(xmlSource, result);
            isOk = true;
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOk;
    }

    /**
     * Sizes the buffer from available() and does a single read. On error it returns "", which
     * looks the same as an empty file.
     */
    public static String readTextFile(String filePath) {
        String fileContent = "";

        try (FileInputStream fin = new FileInputStream(filePath)) {
            byte[] bytes = new byte[fin.available()];
            fin.read(bytes);
            fileContent = new String(bytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileContent;
    }

    /**
     * Keeps the directory and the old extension but swaps the base name: "dir/a.md" with "b" gives
     * "dir/b.md". A path without a separator yields "".
     */
    public static String siblingPathWithName(String oldPath, String newName) {
        String newPath = "";
        int slashPos = oldPath.lastIndexOf(File.separator);
        if (slashPos >= 0) {
            String oldName = oldPath.substring(slashPos + 1);
            String ext = "";
            int dotPos = oldName.lastIndexOf(".");
            if (dotPos >= 0)
                ext = oldName.substring(dotPos);
            newPath = oldPath.substring(0, slashPos) + File.separator + newName + ext;
        }

        return newPath;
    }

    /**
     * Returns the name if nameWithoutExt+ext is free, else the first free name(1), name(2), and so
     * on. Example: with a.md and a(1).md present, it returns "a(2)", without the extension.
     */
    public static String uniqueFileName(String parent, String nameWithoutExt, String ext) {
        if (!new File(parent, nameWithoutExt + ext).exists())
            return nameWithoutExt;

        int i = 1;
        while (true) {
            String tryName = String.format("%s(%d)", nameWithoutExt, i);
            if (new File(parent, tryName + ext).exists())
                i++;
            else
                return tryName;
        }
    }

    /**
     * Same probing as uniqueFileName but without an extension, so the parent may end with a
     * separator or not.
     */
    public static String uniqueChildName(String parent, String section) {
        String parentRoot = withTrailingSeparator(parent);
        if (!new File(parentRoot + section).exists())
            return section;

        int i = 1;
        while (true) {
            String tryName = String.format("%s(%d)", section, i);
            if (new File(parentRoot + tryName).exists())
                i++;
            else
                return tryName;
        }
    }

    /**
     * Returns null if the file can't be opened or parsed, and the error is discarded.
     */
    public static Document parseXmlFile(String filePath) {
        Document doc = null;
        try (FileInputStream fis = new FileInputStream(filePath)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(fis);
        } catch (Exception e) {
        }

        return doc;
    }

    public static Document parseXmlString(String xmlString) {
        Document doc = null;
        try {
            StringReader strReader = new StringReader(xmlString);
            InputSource inSource = new InputSource(strReader);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(inSource);
        } catch (Exception e) {
        }

        return doc;
    }

    /**
     * Uses the platform default charset, and Base64.DEFAULT wraps long output with line breaks.
     */
    public static String base64Encode(String str) {
        return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
    }

    public static String base64Decode(String str) {
        return new String(Base64.decode(str.getBytes(), Base64.DEFAULT));
    }

    public static boolean isValidFileName(String fileName) {
        if (fileName == null || fileName.length() > 255)
            return false;

        // Needs at least two characters. The first and last can't be whitespace or \ / : * ? " < >
        // |, the last also can't be a dot, and inner positions also allow plain spaces. So "a b"
        // matches, while "a." and "a" fail.
        return fileName.matches("[^\\s\\\\/:\\*\\?\\\"<>\\|](\\x20|[^\\s\\\\/:\\*\\?\\\"<>\\|])*[^\\s\\\\/:\\*\\?\\\"<>\\|\\.]$");
    }

    public static String withTrailingSeparator(String path) {
        // An empty path stays empty, because both sides of the comparison are -1.
        return (path.lastIndexOf(File.separator) != (path.length() - 1) ? path + File.separator : path);
    }
}
