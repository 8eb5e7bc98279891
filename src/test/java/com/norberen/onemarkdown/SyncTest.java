/*
 * Drives the app's sync client end to end against an in-process SyncServer, with Robolectric
 * supplying Android. Each test resets the app's static state, starts the server on a free HTTP
 * port with its UDP search on 18080, then edits the local tree through NoteManager or the server
 * tree directly. It then checks both sides after syncOnce. connect registers the server the way
 * discovery would, and syncUntil repeats forced passes until a condition holds. NoteManager,
 * AppConfig and ServerSearch are static and outlive a test, which is why setUp resets them and
 * some tests switch flags back off at their end.
 */
package com.norberen.onemarkdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.function.BooleanSupplier;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Set to null by discoveryStoresServerAsPeer once it stops the server itself, so tearDown does
     * not stop it twice.
     */
    SyncServer server;

    @Before
    public void setUp() throws Exception {
        Fixture.reset(false);
        server = new SyncServer("DESKTOP");
        // Port 0 gives a different free HTTP port per test, so peers must be taken from
        // server.record() rather than a fixed number.
        server.start(0, 18080);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** Starts the app with the server as its sync computer, stored as discovery stores it. */
    void connect() {
        Fixture.startMain();
        NoteManager.peers.addPeer(server.record());
        NoteManager.peers.saveToFile(AppConfig.hostsFilePath);
        AppConfig.computerName = "DESKTOP";
        AppConfig.saveSettings();
    }

    /** Syncs as the worker does until the condition holds, a bounded number of times. */
    void syncUntil(BooleanSupplier done) {
        for (int i = 0; i < 6; i++) {
            // forceSync is set before every pass so that a pass is not skipped while the server
            // index looks unchanged (see pollBacksOffWhileIndexIsUnchanged). Six passes cover
            // changes that take more than one round, such as a rename followed by its children.
            NoteManager.sync.forceSync = true;
            NoteManager.sync.syncOnce();
            if (done.getAsBoolean()) return;
        }
        // The failure message carries the server tree, to show how far it got.
        fail("not in sync: " + server.dump());
    }

    @Test
    public void firstSyncPushesDefaultTree() {
        connect();
        assertTrue(NoteManager.sync.syncOnce());
        assertTrue(server.dump(), server.dump().startsWith("notebook Markdown Notebook\n  section Markdown Section\n    page Standard Markdown: # Standard Markdown"));
        assertEquals(0, Fixture.node("Standard Markdown").order);
    }

    @Test
    public void restartMergesCachedIndex() {
        connect();
        assertTrue(NoteManager.sync.syncOnce());
        // a restart: MainActivity opens the folder again
        Fixture.newProcess();
        Fixture.startMain();
        server.rename(server.byName("Markdown Notebook"), "Allotment");
        assertTrue(NoteManager.sync.syncOnce());
        assertTrue(new File(AppConfig.dbPath, "Allotment/Markdown Section").isDirectory());
        assertNull(Fixture.node("Markdown Notebook"));
    }

    /** Waits up to 5 s for a background thread of the app to do its part. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 50 polls of 100 ms. The message shows the discovery state, to tell "nothing
        // found" from "found but not stored".
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue("found=" + ServerSearch.serverFound + " peers=" + NoteManager.peers.peers.size() + " name=" + AppConfig.computerName, done.getAsBoolean());
    }

    @Test
    public void discoveryStoresServerAsPeer() throws Exception {
        Fixture.startMain();
        AppConfig.autoSync = true; // after the start, which stops the timer task of an earlier test
        waitFor(() -> "DESKTOP".equals(AppConfig.computerName));
        assertTrue(ServerSearch.serverFound);
        // The peer keeps its port as a string, hence the concatenation with "".
        assertEquals(server.port() + "", NoteManager.peers.findPeer("DESKTOP").port);
        assertTrue(FileUtils.readTextFile(AppConfig.hostsFilePath).contains(server.record()));
        AppConfig.autoSync = false;

        // the server's own announcement on 18081
        NoteManager.peers.clear();
        // Cleared so that the wait below can only pass through the announcement, not the earlier
        // search.
        AppConfig.computerName = "";
        server.announce(18081);
        waitFor(() -> "DESKTOP".equals(AppConfig.computerName));
        assertEquals("127.0.0.1", NoteManager.peers.findPeer("DESKTOP").ip);

        // no server: nothing is stored
        server.stop();
        server = null;
        NoteManager.peers.clear();
        // The hosts file is deleted so that its absence afterwards shows the failed search wrote
        // nothing.
        new File(AppConfig.hostsFilePath).delete();
        new ServerSearch().searchServer();
        // A fixed wait, long enough for the search to give up without an answer.
        Thread.sleep(2500);
        assertTrue(NoteManager.peers.peers.isEmpty());
        assertFalse(new File(AppConfig.hostsFilePath).exists());
    }

    @Test
    public void localChangesReachServer() {
        connect();
        // The default tree must be on the server first, or the edits below would go up as part of
        // the first push.
        syncUntil(() -> server.byName("Standard Markdown") != null);
        NoteManager.savePage(Fixture.node("Standard Markdown"), "Standard Markdown", "edited");
        Node2 notebook = NoteManager.createNotebook("Work");
        Node2 group = NoteManager.newSectionGroup(notebook);
        Node2 section = NoteManager.addSection(group);
        Node2 page = NoteManager.addPage(section);
        assertTrue(NoteManager.sync.syncOnce());
        assertEquals("edited", server.byName("Standard Markdown").text);
        // The server tags a section group "sections". New items get the names Section Group,
        // Section and Untitled, and the new page's text is empty.
        assertTrue(server.dump(), server.dump().contains("notebook Work\n  sections Section Group\n    section Section\n      page Untitled: \n"));

        NoteManager.renameNotebook(notebook, "Job");
        NoteManager.renameSectionGroup(group, "Group");
        NoteManager.renameSection(section, "Part");
        NoteManager.renameFolder(page, "Note");
        syncUntil(() -> server.dump().contains("notebook Job\n  sections Group\n    section Part\n      page Note: \n"));

        // Deleted leaf first and synced one level at a time, so each delete reaches the server
        // while its parent still exists there.
        NoteManager.removeItem(page);
        syncUntil(() -> server.byName("Note") == null);
        NoteManager.deleteSection(section);
        syncUntil(() -> server.byName("Part") == null);
        NoteManager.deleteSectionGroup(group);
        syncUntil(() -> server.byName("Group") == null);
        NoteManager.deleteNotebook(notebook);
        syncUntil(() -> server.byName("Job") == null);
        assertNull(Fixture.node("Job"));
    }

    /** A server tree notebook > section group > section > pages, pulled onto a fresh device. */
    SyncServer.Item[] pullServerTree() {
        // Types 1 to 4 are the server's NOTEBOOK, SECTION_GROUP, SECTION and PAGE.
        SyncServer.Item notebook = server.add(server.root, 1, "Remote", "");
        SyncServer.Item group = server.add(notebook, 2, "Group", "");
        SyncServer.Item section = server.add(group, 3, "Section", "");
        // The order matters to callers: [0] group, [1] section, [2] A, [3] B, [4] C.
        SyncServer.Item[] items = {group, section, server.add(section, 4, "A", "text A"),
                server.add(section, 4, "B", "text B"), server.add(section, 4, "C", "text C")};
        connect();
        // C is added last, so its arrival locally means the whole tree has been pulled.
        syncUntil(() -> Fixture.node("C") != null);
        return items;
    }

    @Test
    public void freshDevicePullsServerTree() {
        pullServerTree();
        assertEquals(2, Fixture.node("Group").type);
        assertEquals(3, Fixture.node("Section").type);
        assertEquals(4, Fixture.node("A").type);
        // On disk a section group's folder carries a "+" before its name, while sections do not.
        assertTrue(new File(AppConfig.dbPath, "Remote/+Group/Section").isDirectory());
        assertEquals("text B", Fixture.text("B"));
        // Pulling does not replace the device's default tree: it is pushed alongside the remote
        // one.
        syncUntil(() -> server.byName("Standard Markdown") != null);
    }

    @Test
    public void serverChangesReachDevice() {
        SyncServer.Item[] items = pullServerTree();
        server.setText(items[2], "changed");
        server.rename(items[3], "B2");
        server.delete(items[4]);
        server.rename(items[1], "Part");
        server.rename(items[0], "Folder");
        // Both the rename and the delete have to land. Renaming the group to Folder moves the
        // section's path to Remote/+Folder/Part.
        syncUntil(() -> Fixture.node("B2") != null && Fixture.node("C") == null);
        assertEquals("changed", Fixture.text("A"));
        assertEquals("text B", Fixture.text("B2"));
        assertTrue(new File(AppConfig.dbPath, "Remote/+Folder/Part/B2.md").exists());
        assertFalse(new File(AppConfig.dbPath, "Remote/+Folder/Part/C.md").exists());
        // A further pass after applying server changes still succeeds.
        assertTrue(NoteManager.sync.syncOnce());
    }

    @Test
    public void newEditedPageAlreadyOnServerUploadsItsText() {
        SyncServer.Item[] items = pullServerTree();
        // The server already has a page named Untitled with other text, the same name the new
        // local page gets. The sync must upload "mine" rather than take "theirs".
        server.add(items[1], 4, "Untitled", "theirs");
        Node2 page = NoteManager.addPage(Fixture.node("Section"));
        NoteManager.savePage(page, "Untitled", "mine");
        assertTrue(NoteManager.sync.syncOnce());
        assertEquals("mine", server.byName("Untitled").text);
    }

    @Test
    public void pagesGoneHereLeaveServerInOneSync() {
        pullServerTree();
        // gone from the tree here, the section synced after the server's last change
        Node2 section = Fixture.node("Section");
        // The pages are taken out of the tree directly, not through removeItem. Their section is
        // dated a minute after now, later than any server change, so their absence counts as a
        // local delete and one forced pass removes both while C stays.
        section.children.items.remove(Fixture.node("A"));
        section.children.items.remove(Fixture.node("B"));
        section.syncedTime = new Date(System.currentTimeMillis() + 60000);
        NoteManager.sync.forceSync = true;
        assertTrue(NoteManager.sync.syncOnce());
        assertNull(server.byName("A"));
        assertNull(server.byName("B"));
        assertEquals("text C", server.byName("C").text);
    }

    @Test
    public void refusedDeleteIsSentAgain() {
        // Held in an array so the anonymous client below can see the flag flip after it is built.
        final boolean[] refuse = {true};
        NoteManager.sync = new OneNoteSync() {
            @Override
            SearchResult deletePage(String id, Date lastModified) {
                // An empty SearchResult stands for the server refusing the delete; otherwise the
                // real request is sent.
                return refuse[0] ? new SearchResult() : super.deletePage(id, lastModified);
            }
        };
        // The replacement client needs the host set again before connect.
        NoteManager.sync.host = "127.0.0.1";
        connect();
        syncUntil(() -> server.byName("Standard Markdown") != null);
        NoteManager.removeItem(Fixture.node("Standard Markdown"));
        // A refused delete makes the pass report failure, and the page comes back into the local
        // tree.
        assertFalse(NoteManager.sync.syncOnce());
        assertEquals(2, Fixture.node("Standard Markdown").order);
        refuse[0] = false;
        syncUntil(() -> server.byName("Standard Markdown") == null);
    }

    @Test
    public void restockRecreatesOnServer() {
        connect();
        syncUntil(() -> server.byName("Standard Markdown") != null);
        // The server loses the section while the device still has it. After refreshItem, the next
        // sync creates the section and page on the server again, with the default text.
        server.delete(server.byName("Markdown Section"));
        NoteManager.refreshItem(Fixture.node("Markdown Section"));
        assertEquals(16, Fixture.node("Standard Markdown").order);
        assertTrue(NoteManager.sync.syncOnce());
        assertTrue(server.byName("Standard Markdown").text.startsWith("# Standard Markdown"));
    }

    @Test
    public void unreachableServerKeepsLocalTree() {
        Fixture.startMain();
        // Nothing listens on port 1, so the sync fails, clears serverFound and leaves the local
        // page and its file alone.
        NoteManager.peers.addPeer("127.0.0.1:1/NOWHERE");
        AppConfig.computerName = "NOWHERE";
        ServerSearch.serverFound = true;
        assertFalse(NoteManager.sync.syncOnce());
        assertFalse(ServerSearch.serverFound);
        assertEquals(1, Fixture.node("Standard Markdown").order);
        assertTrue(new File(Fixture.path("Standard Markdown")).exists());
    }

    @Test
    public void pollBacksOffWhileIndexIsUnchanged() {
        connect();
        syncUntil(() -> server.byName("Standard Markdown") != null);
        // One more pass with nothing new, after which the poll has backed off.
        NoteManager.sync.syncOnce();
        NoteManager.savePage(Fixture.node("Standard Markdown"), "Standard Markdown", "later");
        assertTrue(NoteManager.sync.syncOnce());
        // The pass after the edit still reports success, but the server keeps the old text. Only
        // the following pass uploads "later".
        assertTrue(server.byName("Standard Markdown").text.startsWith("# "));
        assertTrue(NoteManager.sync.syncOnce());
        assertEquals("later", server.byName("Standard Markdown").text);
    }

    @Test
    public void refreshTreeAndExitApp() throws Exception {
        Fixture.startMain();
        // The file is removed behind the app's back. refreshTree drops the page's node and marks
        // the tree dirty.
        new File(Fixture.path("Standard Markdown")).delete();
        NoteManager.refreshTree();
        assertNull(Fixture.node("Standard Markdown"));
        assertEquals(16, Fixture.node("Markdown Section").order);
        assertTrue(NoteManager.dirty);

        NoteManager.exitApp();
        // exitApp removes the whole notes folder.
        assertFalse(new File(AppConfig.dbPath).exists());
        // The worker is given up to 3 s to end. It is then cleared and busy reset so later tests
        // start without it.
        NoteManager.worker.join(3000);
        assertFalse(NoteManager.worker.isAlive());
        NoteManager.worker = null;
        AppConfig.busy = false;
    }

    @Test
    public void httpHelperSuccessAndFailure() throws Exception {
        String base = "http://127.0.0.1:" + server.port() + "/v1/";
        server.add(server.root, 1, "N", "");
        // The server sends the index Base64-encoded, so the plain XML found in the body shows that
        // fetch decodes it.
        HttpResult index = HttpHelper.fetch(base + "all.m");
        assertTrue(index.success);
        assertTrue(index.body.contains("<notebook name=\"N\" ID=\"s1\""));

        ServerSearch.serverFound = true;
        // fetchLogged fails without touching serverFound. fetch, given the same 404, clears it and
        // returns an empty body.
        assertFalse(HttpHelper.fetchLogged(base + "page.m?id=none").success);
        assertTrue(ServerSearch.serverFound);
        HttpResult missing = HttpHelper.fetch(base + "page.m?id=none");
        assertFalse(missing.success);
        assertEquals("", missing.body);
        assertFalse(ServerSearch.serverFound);

        // The first delete of s1 succeeds. The second finds no such notebook and gets a 404.
        assertTrue(HttpHelper.delete(base + "notebook.m?id=s1&name=N").success);
        assertFalse(HttpHelper.delete(base + "notebook.m?id=s1&name=N").success);

        HttpURLConnection post = HttpHelper.openPostConnection(base + "notebook.m");
        // The empty pair between "&&" is skipped by the server, and "+" decodes to a space, so the
        // name is "A B".
        post.getOutputStream().write("op=create&&id=&name=A+B&dt=x".getBytes());
        // POST replies are not Base64, so the raw reply "rc=200&id=s2&dt=..." is read directly.
        // The id is s2 because N took s1.
        String reply = HttpHelper.readStream(post);
        assertEquals("200", HttpHelper.getQueryParam(reply, "rc"));
        assertEquals("A B", server.find(HttpHelper.getQueryParam(reply, "id")).name);
        assertNull(HttpHelper.getQueryParam(reply, "none"));
        // An unknown endpoint answers 404 with no body, which readStream returns as "".
        assertEquals("", HttpHelper.readStream(HttpHelper.openPostConnection(base + "none.m")));
    }

    @Test
    public void multipartBodyForm() {
        MultipartBuilder builder = new MultipartBuilder();
        builder.addTextField("file", "abc");
        String boundary = builder.getBoundary();
        assertEquals(30, boundary.length());
        // One part, opened by "--" and the boundary, with three header lines and a blank line
        // before the value, and closed by the boundary followed by "--".
        assertEquals("--" + boundary + "\r\nContent-Type: text/plain; charset=UTF8\r\n"
                + "Content-Disposition: form-data; name=\"file\"\r\nContent-Transfer-Encoding: 8bit\r\n\r\n"
                + "abc\r\n--" + boundary + "--\r\n", builder.finish());
    }
}
