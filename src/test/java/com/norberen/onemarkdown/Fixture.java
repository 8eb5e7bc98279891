/*
 * Test helpers shared by the screen tests. reset must run before any activity starts: it clears
 * the preferences, rewinds static state, re-reads the config and empties the documents folder. The
 * lookup helpers find tree nodes by name through NoteManager.notebooks, and the menu and dialog
 * helpers drive the UI as a user would.
 */
package com.norberen.onemarkdown;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Shared set-up: every test starts on an empty folder with the app's static state reset, auto sync
 * off and every address the app could reach pointed at this machine.
 */
class Fixture {
    static void reset(boolean autoSync) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, unlike apply, so the cleared settings are stored before
        // AppConfig.init reads them.
        context.getSharedPreferences("OneMarkdown", 0).edit().clear()
                .putBoolean("AutoSync", autoSync).commit();
        newProcess();
        AppConfig.init(context);
        // Only the db folder is recreated, and it is empty, so each test starts with no tree; the
        // app then builds its default notebook on its first start.
        FileUtils.deleteRecursively(new File(AppConfig.documentsPath));
        new File(AppConfig.dbPath).mkdirs();
    }

    /** The app's static state as a new process finds it; the files and settings stay. */
    static void newProcess() {
        MainActivity.syncStarted = false;
        MainActivity.scrollPosition = 0;
        SectionActivity.currentSectionId = "";
        SectionActivity.selectedPosition = 0;
        PageActivity.currentPageId = "";
        PageActivity.cursorPosition = 0;
        ServerSearch.serverFound = false;
        ServerSearch.searchAddress = "127.0.0.1";
        NoteManager.notebooks = new NotebookStore();
        NoteManager.sync = new OneNoteSync();
        NoteManager.sync.host = "127.0.0.1";
        NoteManager.peers.clear();
        NoteManager.dirty = false;
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Node2 node(String name) {
        return find(NoteManager.notebooks.root, name);
    }

    private static Node2 find(Node2 parent, String name) {
        for (Node2 child : parent.children.items) {
            // Depth-first search: a child with a matching name wins, otherwise its subtree is
            // searched. The first match in list order is returned, or null when no node carries
            // the name.
            Node2 found = child.name.equals(name) ? child : find(child, name);
            if (found != null) return found;
        }
        return null;
    }

    static String path(String name) {
        return NoteManager.notebooks.pathOf(node(name));
    }

    /** The text of the named page's file. */
    static String text(String page) {
        return FileUtils.readTextFile(path(page));
    }

    /** A row's context menu item, as the list hands it to onContextItemSelected. */
    static MenuItem contextItem(int id, final int position) {
        // Overrides getMenuInfo because the activity reads the row position from
        // AdapterContextMenuInfo. The view is null and the id is 0, so only the position is
        // meaningful.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /** Types the text into the open name dialog and presses OK. */
    static void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_input)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK click posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
