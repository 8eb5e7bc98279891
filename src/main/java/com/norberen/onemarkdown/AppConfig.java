/*
 * Holds process-wide settings and file paths in static fields that the rest of the app reads
 * directly. init must run first with a Context: it stores the context, derives the documents,
 * database folder and hosts file paths under the app's external documents directory, creates the
 * database folder and then loads the stored settings. saveSettings writes computerName and
 * autoSync back to the same "OneMarkdown" preferences file that loadSettings reads.
 */
package com.norberen.onemarkdown;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class AppConfig {
    public static Context context = null;

    public static boolean busy = false;

    public static boolean autoSync = true;

    public static String documentsPath = "";
    public static String dbPath = "";
    public static String hostsFilePath = "";

    public static String computerName = "";

    /**
     * This dereferences context, so init (or another assignment of context) must come first. An
     * absent key yields an empty computer name and autoSync true.
     */
    public static void loadSettings(){
        SharedPreferences settings = context.getSharedPreferences("OneMarkdown", Context.MODE_PRIVATE);

        computerName = settings.getString("MDSComputerName", "");
        autoSync = settings.getBoolean("AutoSync", true);
    }

    public static void init(Context context) {
        AppConfig.context = context;

        AppConfig.documentsPath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString();

        AppConfig.dbPath =  AppConfig.documentsPath + File.separator + "MDDB";

        AppConfig.hostsFilePath = AppConfig.documentsPath + File.separator + "Hosts.dat";

        //create dbPath if it does not exist
        File f = new File(dbPath);
        // The check keeps repeated init calls from trying to create the folder again; mkdir
        // creates only this last folder level.
        if(!f.exists()){
            f.mkdir();
        }
        loadSettings();
    }

    public static void saveSettings(){
        SharedPreferences settings = context.getSharedPreferences("OneMarkdown", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("MDSComputerName", AppConfig.computerName);
        editor.putBoolean("AutoSync", AppConfig.autoSync);

        // commit writes synchronously and returns whether the write succeeded; that result is not
        // used here.
        editor.commit();
    }

}
