/*
 * Robolectric tests of the section page list, the page editor, and the NoteManager page rules
 * behind them. Each test resets to the default notebook and starts MainActivity so the tree
 * exists. It then opens SectionActivity or PageActivity with the node's title in the ID extra, as
 * the list screens do. The editor tests also drive the auto-save timer through the main looper.
 */
package com.norberen.onemarkdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PageScreensTest {
    Node2 section;

    @Before
    public void setUp() {
        Fixture.reset(false);
        Fixture.startMain();
        section = Fixture.node("Markdown Section");
    }

    <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Node2 node) {
        // Screens look up their node by title from the ID extra, the same key that the list taps
        // send.
        Intent intent = new Intent().putExtra("ID", node.title);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    SectionActivity openSection() {
        return open(SectionActivity.class, section).get();
    }

    String rows(SectionActivity screen) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < screen.listView.getAdapter().getCount(); i++)
            rows.append(((Section) screen.listView.getAdapter().getItem(i)).getName()).append(';');
        return rows.toString();
    }

    @Test
    public void listsVisiblePagesAndKeepsSelection() {
        // Thirty new pages are named Untitled through Untitled(29). Removing Untitled(3) leaves 30
        // rows including the sample page. Rows sort as text, so Untitled(10) comes before
        // Untitled(2).
        for (int i = 0; i < 30; i++) NoteManager.addPage(section);
        NoteManager.removeItem(Fixture.node("Untitled(3)"));
        SectionActivity screen = openSection();
        assertEquals("Markdown Section", screen.getTitle().toString());
        assertTrue(rows(screen).startsWith("Standard Markdown;Untitled;Untitled(1);Untitled(10);"));
        assertFalse(rows(screen).contains("Untitled(3);"));
        assertEquals(30, screen.listView.getAdapter().getCount());

        // A row click stores the first visible position, 20, as text in the section's
        // viewPosition, and reopening the section scrolls back there.
        screen.listView.setSelection(20);
        shadowOf(screen.listView).performItemClick(21);
        assertEquals("20", section.viewPosition);
        assertEquals(20, openSection().listView.getFirstVisiblePosition());
    }

    @Test
    public void newPageFromButtonMenuAndContextMenu() {
        SectionActivity screen = openSection();
        // The button, the options menu and the context menu each add one page and show one success
        // toast, three toasts in all.
        screen.findViewById(R.id.fab).performClick();
        assertEquals(screen.getString(R.string.new_success), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.action_new);
        screen.onContextItemSelected(Fixture.contextItem(R.id.action_new, 0));
        assertEquals("Standard Markdown;Untitled;Untitled(1);Untitled(2);", rows(screen));
        // A page is stored on disk as its name plus .md inside its section's folder.
        assertTrue(new File(Fixture.path("Markdown Section"), "Untitled(2).md").exists());
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void renamePageFromContextMenu() {
        SectionActivity screen = openSection();
        screen.onContextItemSelected(Fixture.contextItem(R.id.action_rename, 0));
        Fixture.answerDialog("Syntax");
        assertEquals("Syntax;", rows(screen));
        assertTrue(Fixture.text("Syntax").startsWith("# Standard Markdown"));
        assertFalse(new File(Fixture.path("Markdown Section"), "Standard Markdown.md").exists());
    }

    @Test
    public void deletePageFromContextMenu() {
        SectionActivity screen = openSection();
        String path = Fixture.path("Standard Markdown");
        screen.onContextItemSelected(Fixture.contextItem(R.id.action_delete, 0));
        // Deleting removes both the row and the page file at once.
        assertEquals("", rows(screen));
        assertFalse(new File(path).exists());
    }

    @Test
    public void restockPageFromContextMenu() {
        openSection().onContextItemSelected(Fixture.contextItem(R.id.action_restocktoserver, 0));
        assertEquals(16, Fixture.node("Standard Markdown").order);
    }

    @Test
    public void tapPageOpensEditor() {
        SectionActivity screen = openSection();
        shadowOf(screen.listView).performItemClick(0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Fixture.node("Standard Markdown").title, started.getStringExtra("ID"));
    }

    @Test
    public void editorShowsPageAndCursor() {
        Node2 page = Fixture.node("Standard Markdown");
        // A viewPosition set before opening becomes the editor's cursor offset.
        page.viewPosition = "5";
        PageActivity editor = open(PageActivity.class, page).get();
        assertEquals("Standard Markdown", editor.titleInput.getText().toString());
        assertEquals(Fixture.text("Standard Markdown"), editor.pageEditor.getText().toString());
        assertEquals(5, editor.pageEditor.getSelectionStart());
        Intent gone = new Intent().putExtra("ID", "gone");
        // An ID that matches no node makes the editor finish during setup.
        assertTrue(Robolectric.buildActivity(PageActivity.class, gone).setup().get().isFinishing());
    }

    @Test
    public void saveWritesTextAndRenamesOrRefuses() {
        NoteManager.addPage(section);
        PageActivity editor = open(PageActivity.class, Fixture.node("Standard Markdown")).get();
        // Saving under a new title rewrites the file under that name and gives order 4 | 1,
        // without the 8 that renameFolder adds.
        editor.pageEditor.setText("new text");
        editor.titleInput.setText("Renamed");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(editor.getString(R.string.save_page_success), ShadowToast.getTextOfLatestToast());
        assertEquals("new text", Fixture.text("Renamed"));
        assertEquals(4 | 1, Fixture.node("Renamed").order);

        // A sibling's name and a name containing ? are both refused with the page_name_invalid
        // alert. Nothing is written: neither the renamed file nor the sibling's empty file
        // changes.
        for (String bad : new String[]{"Untitled", "a?b"}) {
            editor.titleInput.setText(bad);
            editor.pageEditor.setText("lost");
            shadowOf(editor).clickMenuItem(R.id.action_save);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(editor.getString(R.string.page_name_invalid), shadowOf(alert).getTitle().toString());
            assertEquals("new text", Fixture.text("Renamed"));
            assertEquals("", Fixture.text("Untitled"));
            alert.dismiss();
        }
        editor.dirty = false;
    }

    /** Lets 4 s pass on the clock, then runs what the timer posts to the UI thread until done holds. */
    static void quietUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Advancing the shadow clock by 4 s covers the quiet period. The save may post back later
        // in real time, so the loop polls up to 30 times, 100 ms apart (about 3 s), running posted
        // work after each check.
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void autoSaveAfterThreeQuietSeconds() throws Exception {
        ActivityController<PageActivity> screen = open(PageActivity.class, Fixture.node("Standard Markdown"));
        PageActivity editor = screen.get();
        editor.pageEditor.setText("typed");
        // 1.5 s after typing is still inside the quiet period, so the file must still hold the
        // sample text.
        Thread.sleep(1500);
        assertTrue(Fixture.text("Standard Markdown").startsWith("# Standard Markdown"));
        quietUntil(() -> Fixture.text("Standard Markdown").equals("typed"));
        assertEquals("typed", Fixture.text("Standard Markdown"));
        assertFalse(editor.dirty);

        // a sibling's title: the alert shows
        NoteManager.addPage(section);
        // Typing a sibling's title makes the auto-save show the invalid-name alert instead of
        // saving.
        editor.titleInput.setText("Untitled");
        quietUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.page_name_invalid), shadowOf(alert).getTitle().toString());

        // leaving saves the pending edit and stops the timer
        editor.titleInput.setText("Standard Markdown");
        editor.pageEditor.setText("left");
        // Pausing through destroy saves the pending edit at once. Text typed afterwards is never
        // saved, even after the quiet period, so the timer has stopped.
        screen.pause().stop().destroy();
        assertEquals("left", Fixture.text("Standard Markdown"));
        editor.pageEditor.setText("stale");
        quietUntil(() -> Fixture.text("Standard Markdown").equals("stale"));
        assertEquals("left", Fixture.text("Standard Markdown"));
    }

    @Test
    public void appIndexingStartAndStopRunThroughStandIn() {
        ActivityController<SectionActivity> screen = open(SectionActivity.class, section);
        screen.pause().stop().start().resume().pause().stop().destroy();
        // Runs the lifecycle through stop and start twice; only reaching destroyed without
        // throwing is checked.
        assertTrue(screen.get().isDestroyed());
    }

    @Test
    public void noteManagerPageRules() {
        // The first new page is Untitled with order 1, and adding it sets bit 4 on the section.
        Node2 page = NoteManager.addPage(section);
        assertEquals("Untitled", page.name);
        assertEquals(1, page.order);
        assertEquals(4 | 1, section.order);
        // The next free file name in the section folder would be Untitled(1).
        assertEquals("Untitled(1)", FileUtils.uniqueFileName(Fixture.path("Markdown Section"), "Untitled", ".md"));

        // savePage writes under the new name and returns true. renameFolder on a page moves its
        // file too and adds bit 8.
        assertTrue(NoteManager.savePage(page, "Notes", "body"));
        assertEquals("body", Fixture.text("Notes"));
        assertEquals(4 | 1, page.order);
        assertTrue(NoteManager.renameFolder(page, "Final"));
        assertEquals("body", Fixture.text("Final"));
        assertEquals(8 | 4 | 1, page.order);
        NoteManager.addPage(section);
        // Renaming onto an existing sibling's name returns false and changes neither the node's
        // name nor the sibling's empty file.
        assertFalse(NoteManager.renameFolder(page, "Untitled"));
        assertEquals("Final", page.name);
        assertEquals("", Fixture.text("Untitled"));
        // A path with no folder part gives an empty string.
        assertEquals("/x/c.md", FileUtils.siblingPathWithName("/x/b.md", "c"));
        assertEquals("", FileUtils.siblingPathWithName("b.md", "c"));

        String path = Fixture.path("Final");
        // removeItem sets order to exactly 2 and deletes the file, and a store freshly loaded from
        // disk no longer finds the page by title.
        assertTrue(NoteManager.removeItem(page));
        assertEquals(2, page.order);
        assertFalse(new File(path).exists());
        NotebookStore loaded = new NotebookStore();
        loaded.setRoot(AppConfig.dbPath);
        assertNull(loaded.root.children.findByTitle(page.title));
    }
}
