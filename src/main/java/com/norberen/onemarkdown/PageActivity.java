package com.norberen.onemarkdown;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Edits one page's title and markdown. The page id is static, so opening without an "ID" extra
 * returns to the last page.
 */
public class PageActivity extends AppCompatActivity {
    static String currentPageId = "";
    static int cursorPosition = 0;
    // written on the UI thread, read by the auto-save timer
    volatile boolean dirty = false;
    volatile long lastEditTime = SystemClock.elapsedRealtime();
    Timer autoSaveTimer;
    TextInputEditText titleInput;
    EditText pageEditor;

    /**
     * Runs every second on the timer thread. The cursor is stored in the page node's viewPosition
     * as a decimal string, and only when it changed.
     */
    void saveCursorPosition()
    {
        try {
            int pos = pageEditor.getSelectionStart();
            if (pos != cursorPosition) {
                cursorPosition = pos;
                Node2 node = NoteManager.notebooks.findNode(currentPageId);
                if (node != null) node.viewPosition = Integer.toString(cursorPosition);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * An empty viewPosition keeps the static cursorPosition. A bad number or an out-of-range
     * selection is swallowed.
     */
    void restoreCursorPosition()
    {
        try {
            Node2 node = NoteManager.notebooks.findNode(currentPageId);
            if (node != null) {
                if (!node.viewPosition.isEmpty()) {
                    cursorPosition = Integer.parseInt(node.viewPosition);
                }
            }
            pageEditor.setSelection(cursorPosition);
        } catch (Exception ignored) {
        }
    }

    /**
     * The "ID" extra wins, otherwise the last page id is used. With neither, nothing is loaded.
     */
    void loadPage()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            if (currentPageId.equals("")) return;
        } else {
            String id = bundle.getString("ID");
            if (id != null) currentPageId = id;
            else if (currentPageId.equals("")) return;
        }

        Node2 node = NoteManager.notebooks.findNode(currentPageId);
        if (node == null) {
            finish();
        } else {
            titleInput.setText(node.name);
            String content = FileUtils.readTextFile(
                    NoteManager.notebooks.pathOf(node));
            pageEditor.setText(content);
        }
    }

    boolean savePage()
    {
        try {
            Node2 node = NoteManager.notebooks.findNode(currentPageId);
            if (node == null) {
                finish();
                return false;
            }
            EditText editText = (TextInputEditText) findViewById(R.id.page_title);
            String title = editText.getText().toString();

            // Saving is refused with an alert when the parent reports the title as not unique.
            if (!node.parent.isUniqueName(title, node)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.page_name_invalid))
                        .setMessage(getString(R.string.page_name_exists))
                        .setPositiveButton(getString(R.string.button_ok), null)
                        .show();
                return false;
            }

            editText = (EditText) findViewById(R.id.edit_page);
            String md = editText.getText().toString();
            return NoteManager.savePage(node, title, md);
        } catch (Exception ignored) {
        }
        return false;
    }

    class EditWatcher implements TextWatcher {
        private final int limit = 10;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Any title or body edit marks the page dirty and restarts the 3 s idle window.
            dirty = true;
            lastEditTime = SystemClock.elapsedRealtime();
        }
    }

    public void startAutoSave() {
        autoSaveTimer = new Timer(true);
        autoSaveTimer.schedule( new AutoSaveTask(), 1000, 1000 );
    }

    class AutoSaveTask extends TimerTask {
        @Override
        public void run() {
            try {
                saveCursorPosition();
                // Saves only after 3 s without edits. For example, after a last edit at 10.0 s the
                // save runs on the first tick after 13.0 s. dirty is cleared before saving, so an
                // edit during the save marks it again. The save runs on the UI thread, which reads
                // the views and may show the name alert.
                if (dirty && (SystemClock.elapsedRealtime() - lastEditTime) > 3000) {
                    dirty = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            savePage();
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleInput = (TextInputEditText) findViewById(R.id.page_title);
        pageEditor = (EditText) findViewById(R.id.edit_page);

        loadPage();
        restoreCursorPosition();

        //Setup autosave
        titleInput.addTextChangedListener(new EditWatcher());
        pageEditor.addTextChangedListener(new EditWatcher());
        startAutoSave();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        autoSaveTimer.cancel();
        // an edit still inside the 3 s window is saved now, since the timer no longer runs
        if (dirty) savePage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.page_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_save:
                if (savePage())
                    Toast.makeText(getBaseContext(), getString(R.string.save_page_success), Toast.LENGTH_LONG).show();
                else Toast.makeText(getBaseContext(), getString(R.string.save_page_failure), Toast.LENGTH_LONG).show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
