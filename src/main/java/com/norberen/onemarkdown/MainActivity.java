/*
 * Shows the notebook tree as one flat, indented list and drives its editing. refreshNotebookList
 * sorts the tree held by NoteManager, walks it depth first through addChildNotebooks into the
 * notebooks list, and binds that list to the ListView. Each row keeps node.title as its key, which
 * the click, context-menu and rename handlers pass back to findNode. onCreate runs AppConfig.init
 * before startSyncTimer, which opens the folder at AppConfig.dbPath before the first list build.
 * Static fields keep the scroll position, the sync timer and its task for the whole process, so a
 * recreated activity reuses them instead of starting a second timer.
 */
package com.norberen.onemarkdown;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static so that scheduleSyncTask can cancel a task made by an earlier instance of this
     * activity, which keeps at most one task scheduled on syncTimer.
     */
    private static MainActivity.SyncTask syncTask = null;
    /**
     * Rows in display order, so a ListView position indexes this list directly; that is how click
     * and context-menu positions are mapped back to nodes.
     */
    private List<Section> notebooks = new ArrayList<>();
    ListView listView;
    NavigationView navigationView;
    /**
     * Kept from the last context-menu pick so that showRenameDialog and its OK listener can read
     * the chosen position after onContextItemSelected has returned.
     */
    AdapterView.AdapterContextMenuInfo contextMenuInfo;
    /**
     * Static guard: only the first onCreate in the process opens the folder and starts the timer,
     * and later ones skip both.
     */
    static boolean syncStarted = false;
    /**
     * Index of the first visible row and its pixel offset from the list top, saved before leaving
     * the list and reapplied after a rebuild; static so they survive the activity being recreated.
     */
    static int scrollPosition = 0;
    static int scrollOffset = 0;
    /**
     * Created once by startSyncTimer and null until then; while it is null, scheduleSyncTask does
     * nothing.
     */
    private static Timer syncTimer = null;

    /**
     * Navigation drawer item selected handler
     *
     * @param item the selected navigation menu item
     * @return always true
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch(item.getItemId()) {
            case R.id.nav_hosts:
                // Saved before leaving so the list comes back at the same spot when this activity
                // is created again.
                saveScrollPosition();
                startActivity(new Intent(MainActivity.this, HostsActivity.class));
                break;
            case R.id.nav_autosync:
                // The toggle is persisted at once; SyncTask reads AppConfig.autoSync on each tick,
                // so the change takes effect from the next run without rescheduling.
                AppConfig.autoSync = !AppConfig.autoSync;
                AppConfig.saveSettings();
                Toast.makeText(this,
                        AppConfig.autoSync ?
                                getResources().getString(R.string.autosync_enable) :
                                getResources().getString(R.string.autosync_disable),
                        Toast.LENGTH_SHORT).show();
                break;
            case R.id.nav_about:
                saveScrollPosition();
                startActivity(new Intent(
                        MainActivity.this, AboutActivity.class));
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        return true;
    }

    void startSyncTimer() {
        //auto-scanner for server
        if (!syncStarted) {
            syncStarted = true;
            // Opens the notes folder before the first refreshNotebookList in onCreate reads
            // NoteManager.notebooks.
            NoteManager.openFolder(AppConfig.dbPath);
            // true makes the timer thread a daemon, so it does not keep the process alive.
            syncTimer = new Timer(true);
            scheduleSyncTask();
        }
    }

    public void refreshNotebookList()
    {
        // Cleared first because addChildNotebooks only appends; without this, a rebuild would list
        // every row twice.
        notebooks.clear();
        // The tree is sorted before the walk so the rows come out in sorted order.
        NoteManager.notebooks.root.sortTree(true);
        addChildNotebooks(NoteManager.notebooks.root);
        SectionAdapter adapter =
                new SectionAdapter(this, R.layout.list_notebook_item, notebooks);
        // A new adapter on each refresh replaces all rows, which is why callers save the scroll
        // position beforehand.
        listView.setAdapter(adapter);
    }

    void saveScrollPosition()
    {
        scrollPosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // getChildAt(0) is null when the list shows no rows, and the offset then falls back to 0.
        // For example, if row 5 is first visible with its top 20 px above the list edge, this
        // saves 5 and -20, and setSelectionFromTop(5, -20) restores that view.
        scrollOffset = (v == null) ? 0 : v.getTop();
    }

    void restoreScrollPosition()
    {
        listView.setSelectionFromTop(scrollPosition, scrollOffset);
    }

    void setupListeners()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick (AdapterView<?> av, View v, int position, long id){
                try {
                    saveScrollPosition();
                    // The position indexes notebooks directly, because rows are added in the same
                    // order the adapter shows them.
                    Section section = notebooks.get(position);
                    Node2 node = NoteManager.notebooks.findNode(section.getKey());
                    // Only type 3 rows, which get the section icon, open SectionActivity; notebook
                    // and section-group rows do nothing on a tap.
                    switch (node.type) {
                        case 3:
                            Intent page_intent = new Intent(MainActivity.this, SectionActivity.class);
                            // node.title is the key SectionActivity passes to findNode.
                            page_intent.putExtra("ID", node.title);
                            startActivity(page_intent);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ignored) {
                    // Any failure, such as a null node from a stale key making node.type throw,
                    // rebuilds the list from the current tree so the rows match it again.
                    refreshNotebookList();
                }
            }
        });

        listView.setOnCreateContextMenuListener(
                new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu (ContextMenu menu, View v,
                                                     ContextMenu.ContextMenuInfo menuInfo) {
                        MenuInflater inflater = getMenuInflater();
                        // The menu is the same for every row; which row was pressed arrives later
                        // through item.getMenuInfo in onContextItemSelected.
                        inflater.inflate(R.menu.listview_notebook_popup, menu);
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first, so Back leaves the activity only when the drawer is
        // shut.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    private void showNewNotebookDialog(final Context context)
    {
        // Reuses the rename layout, with its input left empty for the new name.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename, null);
        final EditText input = (EditText) dialogView.findViewById( R.id.edit_input);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // Not cancelable, so only OK or Cancel closes the dialog.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(getResources().getString(R.string.action_newnotebook));
        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setPositiveButton(
                getResources().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        // The typed name is passed as it is, and the list is rebuilt so that the
                        // new notebook appears.
                        NoteManager.createNotebook(input.getText().toString());
                        refreshNotebookList();
                    }
                });

        alertDialogBuilder.setNegativeButton(
                getResources().getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });

        alertDialogBuilder.show();
    }

    private void showRenameDialog(final Context context)
    {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename, null);
        final EditText input = (EditText) dialogView.findViewById( R.id.edit_input);
        // Prefills the current name of the row chosen in the context menu.
        input.setText(notebooks.get(contextMenuInfo.position).getName());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(getResources().getString(R.string.action_rename));
        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setPositiveButton(
                getResources().getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        try {
                            String newName = input.getText().toString();
                            Section item = notebooks.get(contextMenuInfo.position);
                            Node2 node = NoteManager.notebooks.findNode(item.getKey());
                            // Siblings under one parent may not share a name. On a clash a toast
                            // shows, the dialog closes, nothing is renamed and the list is not
                            // refreshed.
                            if (!node.parent.isUniqueName(newName, node)) {
                                Toast.makeText(MainActivity.this, getString(R.string.name_exists), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The rename call is chosen by node type: 1 for notebook, 2 for
                            // section group and 3 for section, matching the icons
                            // addChildNotebooks gives those types. Any other type is left
                            // unchanged.
                            switch (node.type) {
                                case 1:
                                    NoteManager.renameNotebook(node, newName);
                                    break;
                                case 2:
                                    NoteManager.renameSectionGroup(node, newName);
                                    break;
                                case 3:
                                    NoteManager.renameSection(node, newName);
                                    break;
                            }
                        } catch (Exception ignored) {
                        }
                        // Runs even after a swallowed failure, so the list reflects the tree as it
                        // now is.
                        refreshNotebookList();
                    }
                });

        alertDialogBuilder.setNegativeButton(
                getResources().getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });

        alertDialogBuilder.show();
    }

    public void addChildNotebooks(Node2 parent)
    {
        int imageId = 0;
        // Depth-first, pre-order walk: each node is added just before its descendants. For
        // example, notebook A holding section S lists A, then S one indent level deeper.
        for (int i=0; i<parent.children.items.size(); i++) {
            Node2 node = parent.children.items.get(i);
            // skip pages and hidden items
            if (node.type == 4) continue;
            // Bit 2 of order marks a hidden node. Continuing here also skips that node's whole
            // subtree, because the recursive call below is never reached for it.
            if ((node.order & 2) != 0) continue;
            switch (node.type) {
                case 1:
                    imageId = R.drawable.notebook;
                    break;
                case 2:
                    imageId = R.drawable.sectiongroup;
                    break;
                case 3:
                    imageId = R.drawable.section;
                    break;
                default:
                    break;
            }
            // The key is node.title; click and context-menu handlers pass it back to findNode.
            notebooks.add(new Section(node.depth()-1, node.name, imageId, node.title));
            addChildNotebooks(node);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            saveScrollPosition();
            // Stored in the field before any dialog opens, because showRenameDialog and its OK
            // listener read the position from it.
            contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Section notebook = notebooks.get(contextMenuInfo.position);
            switch (item.getItemId()) {
                case R.id.action_newnotebook:
                    showNewNotebookDialog(this);
                    break;
                case R.id.action_newsectiongroup:
                    try {
                        Node2 node = NoteManager.notebooks.findNode(notebook.getKey());
                        // When the row is a section (type 3), the new group is created under that
                        // section's parent, beside it.
                        if (node.type == 3) node = node.parent;
                        Node2 created = NoteManager.newSectionGroup(node);
                        // A null result means creation failed. The toast reports either outcome,
                        // and the list is rebuilt in both cases.
                        if (created != null)
                            Toast.makeText(this, getString(R.string.new_success), Toast.LENGTH_SHORT).show();
                        else Toast.makeText(this, getString(R.string.new_failure), Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                    refreshNotebookList();
                    break;
                case R.id.action_newsection:
                    try {
                        Node2 node = NoteManager.notebooks.findNode(notebook.getKey());
                        // The same redirect as for section groups: a section row adds the new
                        // section next to itself.
                        if (node.type == 3) node = node.parent;
                        Node2 created = NoteManager.addSection(node);
                        if (created != null)
                            Toast.makeText(this, getString(R.string.new_success), Toast.LENGTH_SHORT).show();
                        else Toast.makeText(this, getString(R.string.new_failure), Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                    }
                    refreshNotebookList();
                    break;
                case R.id.action_rename:
                    showRenameDialog(this);
                    break;
                case R.id.action_delete:
                    try {
                        Node2 node = NoteManager.notebooks.findNode(notebook.getKey());
                        // Delete chooses the NoteManager call by type, as rename does; types other
                        // than 1 to 3 are left alone.
                        switch (node.type) {
                            case 1:
                                NoteManager.deleteNotebook(node);
                                break;
                            case 2:
                                NoteManager.deleteSectionGroup(node);
                                break;
                            case 3:
                                NoteManager.deleteSection(node);
                                break;
                        }
                    } catch (Exception ignored) {
                    }
                    refreshNotebookList();
                    break;
                case R.id.action_restocktoserver:
                    // Not in its own try, so a failure here falls to the outer catch; the list is
                    // not rebuilt after this action.
                    Node2 node = NoteManager.notebooks.findNode(notebook.getKey());
                    NoteManager.refreshItem(node);
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {

        }
        // Returns the superclass result whichever branch ran.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Load global settings
        AppConfig.init(this);

        //Setup note list
        listView = (ListView) findViewById(R.id.list_view_notebook);

        //setup navigation drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's menu button to the drawer and reacts to the drawer
        // opening.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The autosync icon is set on every opening, so it shows any change made the last
                // time the drawer was used.
                try {
                    NavigationView navigationView = (NavigationView) drawerView.findViewById(R.id.nav_view);
                    MenuItem item = navigationView.getMenu().findItem(R.id.nav_autosync);
                    if (AppConfig.autoSync)
                        item.setIcon(android.R.drawable.ic_popup_sync);
                    else
                        item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawer.setDrawerListener(toggle);
        // Draws the toolbar indicator to match the drawer's current open or closed state.
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //start auto scanner timer
        startSyncTimer();
        // The order matters: the timer start has opened the folder, the list must be filled next,
        // and only then can the saved scroll be applied to it.
        refreshNotebookList();
        setupListeners();
        restoreScrollPosition();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_newnotebook:
                // Saved because the dialog's OK rebuilds the list and resets its scroll.
                saveScrollPosition();
                showNewNotebookDialog(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Runs on the timer thread. It starts a server search only while autosync is on and no server
     * has been found yet. Errors are caught so that an exception cannot end the Timer's thread and
     * stop later runs.
     */
    class SyncTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (AppConfig.autoSync && !ServerSearch.serverFound) {
                    ServerSearch serverSearch = new ServerSearch();
                    serverSearch.searchServer();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void scheduleSyncTask() {
        if (syncTimer != null) {
            // The previous task is cancelled first, so repeated calls leave one task running. The
            // first run comes after 1 s, and later runs are spaced 10 s apart.
            if (syncTask != null) syncTask.cancel();
            syncTask = new SyncTask();
            syncTimer.schedule(syncTask, 1000, 10000);
        }
    }
}
