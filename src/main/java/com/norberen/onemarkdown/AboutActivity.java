/*
 * Screen that shows the installed package's versionName in the about layout, formatted through the
 * about_version string resource.
 */
package com.norberen.onemarkdown;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView version = (TextView) findViewById(R.id.about_version);
        try {
            // Looks up this app's own package with no extra flags; versionName comes from the
            // basic package info.
            String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version.setText(getString(R.string.about_version, name));
        } catch (Exception ignored) {
        }
    }
}
