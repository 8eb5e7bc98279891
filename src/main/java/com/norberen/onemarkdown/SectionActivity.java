/*
 * Lists the pages of one section and lets the user open, create, rename, delete or refresh them.
 * loadPages takes the section key from the intent's ID extra, or keeps the static currentSectionId
 * from an earlier visit. It finds that node and fills pages with its visible children, each keyed
 * by node.title for later findNode lookups. Taps open PageActivity with that key, while the
 * context menu, floating button and action bar act on the same list and reload it. The list
 * position is stored in the section node's viewPosition, and a GoogleApiClient for app indexing is
 * connected in onStart and released in onStop.
 */
package com.norberen.onemarkdown;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class SectionActivity extends AppCompatActivity {
    ListView listView;
    AdapterView.AdapterContextMenuInfo contextMenuInfo;
    /**
     * Built in onCreate and connected only between onStart and onStop.
     */
    private GoogleApiClient client;
    /**
     * Rows in list order, so a list position indexes this list directly.
     */
    private List<Section> pages = new ArrayList<>();
    /**
     * Static, so the last position and section key survive the activity being recreated and serve
     * as fallbacks when no extra or stored value is present.
     */
    static int selectedPosition = 0;
    static String currentSectionId = "";

    void saveSelectedPosition()
    {
        try {
            // In touch mode there is usually no selected item and this returns a negative value,
            // so anything at or below 0 falls back to the first visible row. For example, with
            // nothing selected and row 7 at the top, 7 is saved.
            int pos = listView.getSelectedItemPosition();
            if (pos <= 0) pos = listView.getFirstVisiblePosition();
            if (pos != selectedPosition)
            {
                selectedPosition = pos;
                if (selectedPosition >= 0) {
                    if (!currentSectionId.isEmpty()) {
                        Node2 node = NoteManager.notebooks.findNode(currentSectionId);
                        // The position is stored in the section node's viewPosition as a decimal
                        // string, and only when it changed.
                        if (node != null) node.viewPosition = Integer.toString(selectedPosition);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * An empty viewPosition starts the section at the top. Parse failures are swallowed.
     */
    void restoreSelectedPosition()
    {
        try {
            Node2 node;
            if (!currentSectionId.isEmpty()) {
                node = NoteManager.notebooks.findNode(currentSectionId);
                if (node != null)
                    selectedPosition = node.viewPosition.isEmpty() ? 0 : Integer.parseInt(node.viewPosition);
            }
            // Runs even with an empty section key or a missing node, using the static value from
            // the last save. If parsing throws, the selection is not applied.
            listView.setSelection(selectedPosition);
        } catch (Exception ignored) {
        }
    }

    void loadPages()
    {
        // A failure anywhere in this method is swallowed, and the previous adapter stays in place.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String id = bundle.getString("ID");
                // A missing extra keeps the previous static key, so the same section reloads when
                // the activity is created without one.
                if (id != null) currentSectionId = id;
            }

            // With no key at all there is nothing to show, so the activity closes.
            if (currentSectionId.equals("")) {
                finish();
                return;
            }
            Node2 node = NoteManager.notebooks.findNode(currentSectionId);
            if (node == null) {
                finish();
                return;
            } else setTitle(node.name);
            // Cleared before refilling so a reload after rename, delete or create does not repeat
            // rows.
            pages.clear();
            // The whole tree is sorted before the section's children are read, so the rows follow
            // the sorted order.
            NoteManager.notebooks.root.sortTree(true);
            // Children with bit 2 of order set are hidden and left out. Every row gets indent 0
            // and image 0, so pages appear as a flat list.
            for (int i = 0; i < node.children.items.size(); i++) {
                Node2 item = node.children.items.get(i);
                // skip hidden items
                if ((item.order & 2) == 0)
                    pages.add(new Section(0, item.name, 0, item.title));
            }

            PageAdapter adapter =
                    new PageAdapter(this, R.layout.list_page_item, pages);
            listView.setAdapter(adapter);
        } catch (Exception ignored) {
        }
    }

    void setupListeners()
    {
        try {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                    try {
                        // Saved before leaving so the list comes back at this row when the section
                        // is shown again.
                        saveSelectedPosition();
                        Section page = pages.get(position);
                        Node2 node = NoteManager.notebooks.findNode(page.getKey());
                        Intent page_intent = new Intent(SectionActivity.this, PageActivity.class);
                        // node.title is the key PageActivity looks up with findNode.
                        page_intent.putExtra("ID", node.title);
                        startActivity(page_intent);
                    } catch (Exception ignored) {
                    }
                }
            });

            listView.setOnCreateContextMenuListener(
                    new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v,
                                                        ContextMenu.ContextMenuInfo menuInfo) {
                            MenuInflater inflater = getMenuInflater();
                            // One menu serves all rows; the pressed row arrives later through
                            // item.getMenuInfo in onContextItemSelected.
                            inflater.inflate(R.menu.listview_section_popup, menu);
                        }
                    }
            );
        } catch (Exception ignored) {
        }
    }

    private void showRenameDialog(final Context context)
    {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_rename, null);
        final EditText input = (EditText) dialogView.findViewById( R.id.edit_input);
        // Prefills the name of the row chosen in the context menu, read through the stored
        // contextMenuInfo.
        input.setText(pages.get(contextMenuInfo.position).getName());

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
                            Section item = pages.get(contextMenuInfo.position);
                            Node2 node = NoteManager.notebooks.findNode(item.getKey());
                            // The new name goes straight to renameFolder. Any failure is dropped,
                            // and the list reloads either way.
                            NoteManager.renameFolder(node, newName);
                        } catch (Exception ignored) {
                        }
                        loadPages();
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

    void createPage()
    {
        Node2 node = NoteManager.notebooks.findNode(currentSectionId);
        if (node == null) {
            finish();
            return;
        }
        // A null result means creation failed, and then only the failure toast shows.
        Node2 created = NoteManager.addPage(node);
        if (created != null) {
            loadPages();
            // After the reload, the list jumps to its last row.
            listView.setSelection(pages.size() - 1);
            Toast.makeText(this, getString(R.string.new_success), Toast.LENGTH_SHORT).show();
        }
        else Toast.makeText(this, getString(R.string.new_failure), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The position is saved and contextMenuInfo is stored before any dialog opens, since
        // showRenameDialog reads the row from the field.
        saveSelectedPosition();
        contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Section page = pages.get(contextMenuInfo.position);
        switch (item.getItemId()) {
            case R.id.action_rename:
                showRenameDialog(this);
                break;
            case R.id.action_delete:
                try {
                    Node2 node = NoteManager.notebooks.findNode(page.getKey());
                    // removeItem is used for every row, whatever its node type. The list reloads
                    // even when the removal threw.
                    NoteManager.removeItem(node);
                } catch (Exception ignored) {}
                loadPages();
                break;
            case R.id.action_restocktoserver:
                try {
                    Node2 node = NoteManager.notebooks.findNode(page.getKey());
                    // Refresh leaves the list as it is and does not reload it.
                    NoteManager.refreshItem(node);
                } catch (Exception ignored) {}
                    break;
            // Creating a page from the context menu does not depend on the pressed row; it adds to
            // the current section, as the floating button does.
            case R.id.action_new:
                createPage();
                break;
            default:
                break;
        }
        // Returns the superclass result whichever branch ran.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Setup page list
        listView = (ListView) findViewById(R.id.list_view_section);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button adds a page to the current section.
                createPage();
            }
        });

        // Pages are loaded before restoreSelectedPosition so that the selection is applied to a
        // filled list.
        loadPages();
        setupListeners();
        restoreSelectedPosition();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.section, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_new:
                saveSelectedPosition();
                createPage();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the view action starts. onStop ends the action before
        // disconnecting, so start and end bracket the time the activity is visible.
        client.connect();
        AppIndex.AppIndexApi.start(client, buildPageAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, buildPageAction());
        client.disconnect();
    }

    /**
     * Builds the schema.org view action for this screen. A fresh but equal action is built for
     * both start and end.
     */
    public Action buildPageAction() {
        Thing object = new Thing.Builder()
                .setName("Section Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(object)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }
}
