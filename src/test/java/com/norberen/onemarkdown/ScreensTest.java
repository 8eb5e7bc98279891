/*
 * Robolectric tests of the remaining screens and the stores behind them: MainActivity's navigation
 * drawer, the hosts list, the about screen, the settings headers and fragments, PeerList parsing
 * and its file, and AppConfig persistence. Every test starts from a reset, so preferences begin
 * empty, auto sync is off and computerName is empty.
 */
package com.norberen.onemarkdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() {
        Fixture.reset(false);
    }

    @Test
    public void drawerItemsAndBack() {
        MainActivity main = Fixture.startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        MenuItem autoSync = nav.getMenu().findItem(R.id.nav_autosync);

        // Each auto sync selection flips AppConfig.autoSync, writes it to the OneMarkdown
        // preferences at once, and toasts the new state.
        main.onNavigationItemSelected(autoSync);
        assertTrue(AppConfig.autoSync);
        assertTrue(main.getSharedPreferences("OneMarkdown", 0).getBoolean("AutoSync", false));
        assertEquals(main.getString(R.string.autosync_enable), ShadowToast.getTextOfLatestToast());
        main.onNavigationItemSelected(autoSync);
        assertFalse(main.getSharedPreferences("OneMarkdown", 0).getBoolean("AutoSync", true));
        assertEquals(main.getString(R.string.autosync_disable), ShadowToast.getTextOfLatestToast());
        // The icon is checked after the drawer opens; with auto sync now off, it is the system
        // close icon.
        drawer.openDrawer(Gravity.START, false);
        ShadowLooper.idleMainLooper();
        assertEquals(android.R.drawable.ic_menu_close_clear_cancel, shadowOf(autoSync.getIcon()).getCreatedFromResId());

        // The hosts and about items each start their screen, identified by class name.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_hosts));
        assertEquals(HostsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_about));
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        drawer.openDrawer(Gravity.START, false);
        // Back with the drawer open closes the drawer instead of finishing the activity.
        main.onBackPressed();
        for (int i = 0; i < 20; i++) { // the closing slide, frame by frame
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            // computeScroll advances the drawer's slide after each 50 ms step; twenty steps cover
            // one second.
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());
    }

    TextView cell(ListView list, int row, int id) {
        // Builds the row's view fresh from the adapter, so its colors reflect the adapter's
        // current data rather than what is on screen.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    @Test
    public void hostsListsPeersAndPicksSyncComputer() {
        // The color the adapter gives the current sync computer's row.
        int orange = Color.rgb(255, 119, 25);
        ListView empty = Robolectric.buildActivity(HostsActivity.class).setup().get().findViewById(R.id.list_view_hosts);
        assertEquals(0, empty.getAdapter().getCount());

        // The peers file and the settings are written before startMain, and the hosts screen
        // opened afterwards lists both peers; the first screen, opened with no peers, had none.
        NoteManager.peers.addPeer("127.0.0.1:18080/DESKTOP");
        NoteManager.peers.addPeer("127.0.0.2:18080/LAPTOP");
        NoteManager.peers.saveToFile(AppConfig.hostsFilePath);
        AppConfig.computerName = "DESKTOP";
        AppConfig.saveSettings();
        Fixture.startMain();
        ListView list = Robolectric.buildActivity(HostsActivity.class).setup().get().findViewById(R.id.list_view_hosts);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("LAPTOP", cell(list, 1, R.id.host_name).getText().toString());
        assertEquals("127.0.0.2", cell(list, 1, R.id.host_ip).getText().toString());
        // Only the row whose name equals computerName is colored, on both its name and its ip.
        assertEquals(orange, cell(list, 0, R.id.host_name).getCurrentTextColor());
        assertFalse(orange == cell(list, 1, R.id.host_name).getCurrentTextColor());

        // A tap changes computerName and saves it at once, since reloading the settings returns
        // the same name. The list is then rebuilt, which moves the color to row 1.
        shadowOf(list).performItemClick(1);
        assertEquals("LAPTOP", AppConfig.computerName);
        AppConfig.loadSettings();
        assertEquals("LAPTOP", AppConfig.computerName);
        assertEquals(orange, cell(list, 1, R.id.host_ip).getCurrentTextColor());
        assertFalse(orange == cell(list, 0, R.id.host_ip).getCurrentTextColor());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("OneMarkdown", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    PreferenceFragment openSettings(Class<?> fragment) {
        // EXTRA_SHOW_FRAGMENT opens the activity straight on the named fragment. The loop returns
        // the shown fragment of that class, or null.
        Intent intent = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        for (Fragment shown : settings.getFragmentManager().getFragments())
            if (fragment.isInstance(shown)) return (PreferenceFragment) shown;
        return null;
    }

    CharSequence summary(PreferenceFragment fragment, String key) {
        return fragment.findPreference(key).getSummary();
    }

    @Test
    public void settingsHeadersFragmentsAndUp() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // There are three headers. The home item finishes the activity, and an unknown fragment
        // class name is refused.
        assertEquals(3, settings.getListAdapter().getCount());
        assertEquals("Data & sync", ((PreferenceActivity.Header) settings.getListAdapter().getItem(1)).getTitle(settings.getResources()));
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        assertFalse(settings.isValidFragment("android.preference.Other"));

        PreferenceFragment general = openSettings(SettingsActivity.GeneralPreferenceFragment.class);
        assertEquals("John Smith", summary(general, "example_text"));
        assertEquals("Never", summary(general, "example_list"));
        // Calling the list's change listener with value 1 updates its summary to the matching
        // entry.
        general.findPreference("example_list").getOnPreferenceChangeListener()
                .onPreferenceChange(general.findPreference("example_list"), "1");
        assertEquals("Always", summary(general, "example_list"));
        assertEquals("1 hour", summary(openSettings(SettingsActivity.DataSyncPreferenceFragment.class), "sync_frequency"));
        assertEquals("Silent", summary(openSettings(SettingsActivity.NotificationPreferenceFragment.class),
                "notifications_new_message_ringtone"));
    }

    @Test
    public void peerListRecordsAndFile() {
        // addPeer parses ip:port/name and returns null when the port is missing or empty.
        PeerList list = new PeerList();
        assertNull(list.addPeer("no-port"));
        assertNull(list.addPeer("10.0.0.1:/NAME"));
        PeerInfo first = list.addPeer("127.0.0.1:18080/DESKTOP");
        list.addPeer("127.0.0.2:18090/LAPTOP");
        // A record with a known name updates that peer in place with the new ip and returns the
        // same object, so the list stays at two.
        assertEquals(first, list.addPeer("127.0.0.3:18081/DESKTOP"));
        assertEquals("127.0.0.3", list.findPeer("DESKTOP").ip);
        assertEquals(2, list.peers.size());

        list.saveToFile(AppConfig.hostsFilePath);
        PeerList loaded = new PeerList();
        // The file keeps the ip and port for each name; a name not in it gives null.
        loaded.loadFromFile(AppConfig.hostsFilePath);
        assertEquals("127.0.0.2", loaded.findPeer("LAPTOP").ip);
        assertEquals("18090", loaded.findPeer("LAPTOP").port);
        assertNull(loaded.findPeer("OTHER"));
    }

    @Test
    public void appConfigSaveAndLoad() {
        // Defaults after a reset: an empty computer name and the database folder under
        // Documents/MDDB.
        assertEquals("", AppConfig.computerName);
        assertTrue(AppConfig.dbPath.endsWith("/Documents/MDDB"));
        AppConfig.computerName = "DESKTOP";
        AppConfig.autoSync = true;
        // The values are cleared in memory before loadSettings, so the asserts can only pass if
        // the values came back from the stored settings.
        AppConfig.saveSettings();
        AppConfig.computerName = "";
        AppConfig.autoSync = false;
        AppConfig.loadSettings();
        assertEquals("DESKTOP", AppConfig.computerName);
        assertTrue(AppConfig.autoSync);
    }
}
