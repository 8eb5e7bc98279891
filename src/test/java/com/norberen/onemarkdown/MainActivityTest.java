/*
 * Robolectric tests of the notebook list screen and the store beneath it. Each test starts from a
 * reset with auto sync off and a freshly started MainActivity. It then drives menus and dialogs
 * and checks the listed rows, the folders and database files on disk, and the order bits of the
 * nodes involved.
 */
package com.norberen.onemarkdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity main;
    ListView list;

    @Before
    public void setUp() {
        Fixture.reset(false);
        main = Fixture.startMain();
        list = main.findViewById(R.id.list_view_notebook);
    }

    /** The rows as the list shows them: indent and name. */
    String rows() {
        // Builds one line per row as indent plus name, so a section under a notebook appears with
        // eight leading spaces in the expected strings.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Section row = (Section) list.getAdapter().getItem(i);
            rows.append(row.getIndent()).append(row.getName()).append('\n');
        }
        return rows.toString();
    }

    int row(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Section) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        return -1;
    }

    /**
     * Sends the action as if chosen from the named row's long-press menu, finding the row by its
     * current list position.
     */
    void context(int action, String name) {
        main.onContextItemSelected(Fixture.contextItem(action, row(name)));
    }

    File folder(String path) {
        return new File(AppConfig.dbPath, path);
    }

    @Test
    public void startCreatesAndListsDefaultNotebook() {
        // A new install yields one notebook holding one section, the sample page file, the
        // notebook's Markdown.dbt and the top-level MDDBNotebooks.db.
        assertEquals("Markdown Notebook\n        Markdown Section\n", rows());
        assertTrue(FileUtils.readTextFile(Fixture.path("Standard Markdown")).startsWith("# Standard Markdown"));
        assertTrue(folder("Markdown Notebook/Markdown.dbt").exists());
        assertTrue(folder("MDDBNotebooks.db").exists());
    }

    @Test
    public void newNotebookFromOptionsAndContextMenu() {
        shadowOf(main).clickMenuItem(R.id.action_newnotebook);
        Fixture.answerDialog("Work");
        context(R.id.action_newnotebook, "Markdown Section");
        Fixture.answerDialog("Home");
        shadowOf(main).clickMenuItem(R.id.action_newnotebook);
        // Creating a second Work adds nothing: the notebook count stays at three.
        Fixture.answerDialog("Work");
        // Rows are sorted by name, not creation order, so Home is listed before Work although it
        // was made later.
        assertEquals("Home\nMarkdown Notebook\n        Markdown Section\nWork\n", rows());
        assertTrue(folder("Home").isDirectory());
        assertEquals(3, NoteManager.notebooks.notebookCount());
    }

    @Test
    public void newSectionGroupUnderNotebookOrSectionsParent() {
        context(R.id.action_newsectiongroup, "Markdown Notebook");
        assertEquals(main.getString(R.string.new_success), ShadowToast.getTextOfLatestToast());
        // From a section, the new group goes into the section's parent notebook. That name is
        // taken, so (1) is appended.
        context(R.id.action_newsectiongroup, "Markdown Section");
        // On disk a section group folder carries a leading plus, while the node name does not.
        assertTrue(folder("Markdown Notebook/+Section Group").isDirectory());
        assertTrue(folder("Markdown Notebook/+Section Group(1)").isDirectory());
        assertEquals(2, Fixture.node("Section Group").type);
        assertTrue(rows().contains("        Section Group(1)\n"));
    }

    @Test
    public void newSectionNumbersItsName() {
        context(R.id.action_newsection, "Markdown Notebook");
        context(R.id.action_newsection, "Markdown Notebook");
        assertTrue(folder("Markdown Notebook/Section").isDirectory());
        assertTrue(folder("Markdown Notebook/Section(1)").isDirectory());
        assertEquals(3, Fixture.node("Section(1)").type);
        assertEquals(1, Fixture.node("Section(1)").order);
    }

    @Test
    public void renameNotebookGroupAndSection() {
        context(R.id.action_newsectiongroup, "Markdown Notebook");
        context(R.id.action_rename, "Markdown Notebook");
        Fixture.answerDialog("Notes");
        context(R.id.action_rename, "Section Group");
        Fixture.answerDialog("Group");
        context(R.id.action_rename, "Markdown Section");
        Fixture.answerDialog("Part");
        // Renaming the notebook moves its whole folder, so the later renames land under Notes and
        // the page file moves with its section.
        assertTrue(folder("Notes/+Group").isDirectory());
        assertTrue(folder("Notes/Part/Standard Markdown.md").exists());
        assertEquals("Notes\n        Part\n        Group\n", rows());
        // After a rename the node's order has bit 8 set alongside bit 1, and newName holds the new
        // name.
        assertEquals(8 | 1, Fixture.node("Group").order);
        assertEquals("Group", Fixture.node("Group").newName);

        // Each bad name is refused with the same name_exists toast and leaves the rows unchanged:
        // an existing sibling, a leading plus, a single character, and a path separator.
        for (String bad : new String[]{"Group", "+Plus", "x", "a/b"}) {
            context(R.id.action_rename, "Part");
            Fixture.answerDialog(bad);
            assertEquals(main.getString(R.string.name_exists), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("Notes\n        Part\n        Group\n", rows());
    }

    @Test
    public void deleteNotebookGroupAndSection() {
        context(R.id.action_newsectiongroup, "Markdown Notebook");
        // Deleting removes the folder and the row, but the node stays in the tree with bit 2 set
        // in its order, and the saved section file still lists the deleted group.
        context(R.id.action_delete, "Section Group");
        context(R.id.action_delete, "Markdown Section");
        assertFalse(folder("Markdown Notebook/Markdown Section").exists());
        assertEquals("Markdown Notebook\n", rows());
        assertEquals(2, Fixture.node("Markdown Section").order & 2);
        String saved = FileUtils.readTextFile(folder("Markdown Notebook/Markdown.dbt").getPath());
        assertTrue(saved, saved.contains("OP=\"3\" name=\"Section Group\""));

        // Deleting the notebook removes its folder and every row, while MDDBNotebooks.db keeps an
        // entry with OP 7.
        context(R.id.action_delete, "Markdown Notebook");
        assertFalse(folder("Markdown Notebook").exists());
        assertEquals("", rows());
        assertTrue(FileUtils.readTextFile(folder("MDDBNotebooks.db").getPath()).contains("OP=\"7\""));
    }

    @Test
    public void restockFlagsItemAndAllBelow() {
        // Restock sets order to exactly 16 on the item and on every item below it; the parent
        // notebook keeps order 1.
        context(R.id.action_restocktoserver, "Markdown Section");
        assertEquals(16, Fixture.node("Markdown Section").order);
        assertEquals(16, Fixture.node("Standard Markdown").order);
        assertEquals(1, Fixture.node("Markdown Notebook").order);
    }

    @Test
    public void tapSectionOpensItAndScrollComesBack() {
        // Forty extra notebooks make the list long enough to scroll to row 20. The static
        // scrollPosition set before start is what the new screen restores.
        for (int i = 0; i < 40; i++) NoteManager.createNotebook("N" + (10 + i));
        MainActivity.scrollPosition = 20;
        main = Fixture.startMain();
        list = main.findViewById(R.id.list_view_notebook);
        // Tapping a section starts SectionActivity with the node's title in the ID extra; tapping
        // a notebook row starts nothing.
        shadowOf(list).performItemClick(row("Markdown Section"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Fixture.node("Markdown Section").title, started.getStringExtra("ID"));
        shadowOf(list).performItemClick(row("N10"));
        assertNull(shadowOf(main).getNextStartedActivity());

        // A second start still opens at row 20, so the position survives leaving for another
        // screen.
        ListView back = Fixture.startMain().findViewById(R.id.list_view_notebook);
        assertEquals(20, back.getFirstVisiblePosition());
    }

    @Test
    public void storeSavesAndLoadsTree() {
        Node2 section = Fixture.node("Markdown Section");
        // Adding and then removing a page sets bit 4 on the section. The reloaded section has only
        // one child, so the removed Untitled is not read back.
        NoteManager.addPage(section);
        NoteManager.removeItem(Fixture.node("Untitled"));
        Node2 page = Fixture.node("Standard Markdown");
        page.id = "s9";
        page.viewPosition = "12";
        // Parsing drops fractions of a second, so this time survives a save and load unchanged.
        // modifiedTime is compared through formatIsoDate because only whole seconds are kept.
        page.syncedTime = FileUtils.parseIsoDate("2026-01-02T03:04:05.00Z");
        NoteManager.notebooks.save();

        NotebookStore loaded = new NotebookStore();
        loaded.setRoot(AppConfig.dbPath);
        Node2 copy = loaded.root.children.items.get(0).children.items.get(0);
        assertEquals(3, copy.type);
        assertEquals(4 | 1, copy.order);
        assertEquals(1, copy.children.items.size());
        Node2 pageCopy = copy.children.items.get(0);
        assertEquals(page.title, pageCopy.title);
        assertEquals("s9", pageCopy.id);
        assertEquals("12", pageCopy.viewPosition);
        assertEquals(4, pageCopy.type);
        assertEquals(page.syncedTime, pageCopy.syncedTime);
        assertEquals(FileUtils.formatIsoDate(page.modifiedTime), FileUtils.formatIsoDate(pageCopy.modifiedTime));

        // a section file that can't be read is left as it is
        String sections = Fixture.path("Markdown Notebook") + "/Markdown.dbt";
        // The store is loaded again after the write, so it meets the unreadable file before
        // saving.
        FileUtils.writeTextFile(sections, "<notebooks><notebook");
        loaded.setRoot(AppConfig.dbPath);
        loaded.save();
        assertEquals("<notebooks><notebook", FileUtils.readTextFile(sections));
    }

    @Test
    public void pruneDropsMissingItemsButKeepsDeleted() {
        // Before prune the section holds Standard Markdown, the removed page and a live new page.
        // Only the page whose file vanished goes; the removed page is kept even though its file is
        // gone too, so two remain.
        NoteManager.addPage(Fixture.node("Markdown Section"));
        NoteManager.removeItem(Fixture.node("Untitled"));
        NoteManager.addPage(Fixture.node("Markdown Section"));
        new File(Fixture.path("Standard Markdown")).delete();
        NoteManager.notebooks.prune();
        assertNull(Fixture.node("Standard Markdown"));
        assertEquals(2, Fixture.node("Markdown Section").children.items.size());
    }

    @Test
    public void uniqueNameRules() {
        Node2 notebook = Fixture.node("Markdown Notebook");
        Node2 section = Fixture.node("Markdown Section");
        // Passing the node itself as the second argument leaves it out of the clash check, so a
        // section can keep its own name.
        assertTrue(notebook.isUniqueName("Markdown Section", section));
        assertFalse(notebook.isUniqueName("Markdown Section", null));
        // Names refused besides clashes: a leading plus, one character, a trailing dot and a
        // colon. A space inside a name is allowed.
        assertFalse(notebook.isUniqueName("+Group", null));
        assertFalse(notebook.isUniqueName("a", null));
        assertFalse(notebook.isUniqueName("ab.", null));
        assertTrue(notebook.isUniqueName("a b", null));
        assertFalse(notebook.isUniqueName("a:b", null));
    }

    @Test
    public void fileUtilsHelpers() {
        // An empty start marker means from the beginning and an empty end marker means to the end.
        // A marker that is not found gives an empty string.
        assertEquals("b", FileUtils.substringBetween("a[b]c", "[", "]"));
        assertEquals("", FileUtils.substringBetween("abc", "[", "]"));
        assertEquals("a", FileUtils.substringBetween("a:1/n", "", ":"));
        assertEquals("n", FileUtils.substringBetween("a:1/n", "/", ""));
        Date date = FileUtils.parseIsoDate("2026-12-16T01:02:03.45Z");
        // Parsing already drops the .45 fraction, since reparsing the formatted text, which ends
        // in .00, gives back the same date.
        assertEquals("2026-12-16T01:02:03.00Z", FileUtils.formatIsoDate(date));
        assertEquals(date, FileUtils.parseIsoDate(FileUtils.formatIsoDate(date)));
        String parent = Fixture.path("Markdown Notebook");
        // A .00 suffix aside, uniqueChildName appends (1) when the parent folder already holds the
        // name, and returns a free name unchanged.
        assertEquals("Markdown Section(1)", FileUtils.uniqueChildName(parent, "Markdown Section"));
        assertEquals("Other", FileUtils.uniqueChildName(parent, "Other"));
        assertEquals("/x/", FileUtils.withTrailingSeparator("/x"));
        assertEquals("/x/", FileUtils.withTrailingSeparator("/x/"));
    }
}
