/*
 * Runs under Robolectric, so the real activity, discovery and sync code run on the JVM against a
 * server in the same process. Both static host fields are set before the activity is built, so
 * discovery and the first sync already aim at the loopback server. The server runs on fixed ports
 * rather than a free one because the app has to find it by searching, not through a stored peer.
 */
package com.norberen.onemarkdown;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

/**
 * The start command's launcher (README), left out of the default test run: starts the stand-in
 * sync server on 127.0.0.1, then the app's launcher activity as a fresh install with AutoSync on,
 * discovery pointed at 127.0.0.1. Prints the main screen's rows, lets discovery and the first
 * syncs run, then prints what the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        SyncServer server = new SyncServer("DESKTOP");
        server.start(18080, 18080);
        ServerSearch.searchAddress = "127.0.0.1";
        NoteManager.sync.host = "127.0.0.1";

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list_view_notebook);
        System.out.println("Main screen:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Section row = (Section) list.getAdapter().getItem(i);
            System.out.println("  " + row.getIndent() + row.getName());
        }

        System.out.println("Waiting for discovery and the first syncs (every 10 s)...");
        // Polls once a second for up to 60 s. The default page showing up on the server means the
        // first push has finished. After 60 s it goes on and prints whatever is there.
        for (int i = 0; i < 60 && server.byName("Standard Markdown") == null; i++) Thread.sleep(1000);
        System.out.println("Sync computer: " + AppConfig.computerName);
        System.out.println("The sync server holds:");
        // Multiline mode makes ^ match at every line start, so each line of the dump is indented
        // by two spaces.
        System.out.print(server.dump().replaceAll("(?m)^", "  "));
        AppConfig.autoSync = false;
        server.stop();
    }
}
