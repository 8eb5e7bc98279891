/*
 * Settings screen built from preference headers, with an AppCompat action bar supplied by
 * DelegatingPreferenceActivity. Headers come from pref_headers, and each one opens one of the
 * nested fragments, which loads its own preference XML and binds selected preferences so their
 * summary shows the current value. isValidFragment limits which fragment classes may be launched,
 * and the two-pane layout is used only on extra-large screens. The Up button closes the activity
 * at the header level, while inside a fragment it starts the activity again.
 */
package com.norberen.onemarkdown;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import java.util.List;

public class SettingsActivity extends DelegatingPreferenceActivity {

    private static boolean isXLargeScreen(Context context) {
        // screenLayout packs several attributes into one int. The mask keeps only the size bits,
        // whose values rise from small through normal and large to xlarge, so the comparison is
        // true only for extra-large screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void setupActionBar(){
        // The bar can be null, for instance under a theme without an action bar, so the Up arrow
        // is enabled only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already set up the delegate, so the action bar can be fetched here.
        setupActionBar();
    }

    /**
     * One shared listener for every bound preference. It turns the new value into summary text and
     * returns true, so the change is always kept.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value with no matching entry, which clears the
                // summary; otherwise the summary shows the human-readable label at the same
                // position as the stored value.
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else if (preference instanceof RingtonePreference) {
                // An empty ringtone value means the user chose silence, so the summary shows the
                // silent label.
                if( TextUtils.isEmpty(stringValue)){
                preference.setSummary(R.string.pref_ringtone_silent);
            }else{

                Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
                // getRingtone gives null when the URI cannot be resolved, and the summary is then
                // cleared.
                if(ringtone == null) {

                    preference.setSummary(null);
                }else{

                    String name = ringtone.getTitle(preference.getContext());
                    preference.setSummary(name);
                }
            }
            } else {
                // Any other preference type shows its value as plain text.
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * The listener is attached and then called once with the stored value, so the summary is
     * correct as soon as the screen opens, before any change. The stored value is read with
     * getString, so it fits only preferences kept as strings; a missing key gives an empty string.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {

        preference.setOnPreferenceChangeListener(summaryUpdater);

        summaryUpdater.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = false;
        int id = item.getItemId();
        // android.R.id.home is the Up arrow in the action bar; other items go to the default
        // handling.
        if (id == android.R.id.home) {
            finish();
            rv = true;
        }
        else
            rv = super.onOptionsItemSelected(item);

        return rv;
    }

    @TargetApi(11)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Each header in pref_headers names the fragment it opens, and isValidFragment must accept
        // that class.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public boolean onIsMultiPane() {
        // A true result shows headers and the selected fragment side by side; that happens only on
        // extra-large screens.
        return isXLargeScreen(this);
    }

    @TargetApi(11)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // Without this the fragment would not receive onOptionsItemSelected, and Up presses
            // would not reach its handler.
            setHasOptionsMenu(true);

            // Both keys must exist in pref_general, because findPreference returns null for an
            // unknown key and binding would then throw.
            bindPreferenceSummaryToValue(findPreference("example_text"));
            bindPreferenceSummaryToValue(findPreference("example_list"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean rv = false;
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up from a fragment starts a fresh SettingsActivity, which returns the user to
                // the header list.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                rv = true;
            }
            else
                rv = super.onOptionsItemSelected(item);

            return rv;
        }
    }

    @TargetApi(11)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);
            setHasOptionsMenu(true);

            // The key must exist in pref_data_sync; a null result from findPreference would make
            // binding throw.
            bindPreferenceSummaryToValue(findPreference("sync_frequency"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean rv = false;
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                rv = true;
            }
            else
                rv = super.onOptionsItemSelected(item);

            return rv;
        }
    }

    @TargetApi(11)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each fragment loads only its own XML, so preference keys are looked up within that
            // screen.
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);

            // Bind the summary of the ringtone preference to its value.
            // When the value changes, the summary is updated to reflect it.
            bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean rv = false;
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                rv = true;
            }
            else
                rv = super.onOptionsItemSelected(item);

            return rv;
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity consults this before creating a fragment named by a header or an
        // incoming intent. Only these four class names are accepted, so any new fragment must be
        // added here too.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }
}
