package com.norberen.onemarkdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Fixture.reset(false);
    }

    @Test
    public void startListsDefaultNotebookAndSection() {
        MainActivity main = Fixture.startMain();
        ListView list = main.findViewById(R.id.list_view_notebook);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Markdown Notebook", ((Section) list.getAdapter().getItem(0)).getName());
        assertEquals("Markdown Section", ((Section) list.getAdapter().getItem(1)).getName());
        assertEquals("        ", ((Section) list.getAdapter().getItem(1)).getIndent());
        String page = FileUtils.readTextFile(Fixture.path("Standard Markdown"));
        assertTrue(page.startsWith("# Standard Markdown"));
        assertTrue(new File(AppConfig.dbPath, "Markdown Notebook/Markdown.dbt").exists());
    }
}
