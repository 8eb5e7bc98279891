/*
 * Coordinates every edit of the notebook tree: each operation changes files under the root folder,
 * updates the node in the shared NotebookStore, flags its ancestors, saves the XML indexes and
 * sets dirty. One worker thread, started by openFolder, polls once a second. It calls
 * sync.syncOnce after an edit or every ten seconds, until AppConfig.busy is set. openFolder must
 * run first, since it sets the store's root and attaches the store to sync.
 */
package com.norberen.onemarkdown;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Date;

public class NoteManager {
	public static NotebookStore notebooks = new NotebookStore();
	public static OneNoteSync sync = new OneNoteSync();
	public static PeerList peers = new PeerList();
	static Thread worker = null;
	/**
	 * Set by every edit; the worker clears it and syncs on its next tick.
	 */
	public static boolean dirty = false;

	static Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	static Runnable syncTask = new Runnable() {

		@Override
		public void run() {							
			// Seconds since the last sync: with no edits, i reaches 10 after ten sleeps and a sync
			// runs.
			int i = 0;			
			try {		
				// sync every 10 seconds, or right away when something changed
				while (!AppConfig.busy){
					if (AppConfig.autoSync && (i >= 10 || dirty)) {
						// True when an edit triggered this tick, false for a plain timer sync.
						sync.forceSync = dirty;
						// cleared before the sync, so a change made during it starts the next one
						dirty = false;
						sync.syncOnce();
						i = 0;
					}
					Thread.sleep(1000);
					i++;
				}
			} catch (Exception e) {
				// Any exception ends the thread, and worker stays non-null, so openFolder never
				// starts another.
				e.printStackTrace();
			}
		}
	};		
	
	
	/**
	 * Drops nodes whose files vanished, sets order 16 on every node outside bit-2 subtrees, and
	 * requests a sync.
	 */
	public static void refreshTree() {
		notebooks.prune();
		notebooks.setAllFlags(16);
		dirty = true;
	}

	public static void openFolder(String root) {		
		peers.loadFromFile(AppConfig.hostsFilePath);
		notebooks.setRoot(root);
		sync.attachStore(notebooks);
		if(worker == null) {
			worker = new Thread(syncTask);				 
			worker.start();						
		}
		// ensureDefaults still does nothing if the folder already has a subdirectory.
		if(notebooks.notebookCount() == 0)
			notebooks.ensureDefaults();
	}

	/**
	 * The node stays in the tree with bit 2 set instead of being removed, and true is returned
	 * whatever the deletion did.
	 */
	public static boolean deleteNotebook(Node2 item) {
		String path = notebooks.pathOf(item);
		FileUtils.deleteRecursively(new File(path));
		item.order |= 2;
		notebooks.markParentsDirty(item);
		notebooks.save();
		dirty = true;
		return true;
	}

	/**
	 * rootDir already ends with a separator; on a failed rename the node is untouched and false is
	 * returned.
	 */
	public static boolean renameNotebook(Node2 item, String newName) {
		String originPath = notebooks.pathOf(item);
		String targetPath = notebooks.rootDir + File.separator + newName;
		if (new File(originPath).renameTo(new File(targetPath))) {
			item.order |= 8;
			item.name = newName;
			item.newName = newName;
			item.modifiedTime = new Date();
			notebooks.markParentsDirty(item);
			notebooks.save();
			dirty = true;
			return true;
		}

		return false;
	}

	/**
	 * Text is written to the current file before any rename, so a failed rename returns false with
	 * the new text saved under the old name and the node unchanged.
	 */
	public static boolean savePage(Node2 item, String title, String text) {
		String path = notebooks.pathOf(item);
		if (FileUtils.writeTextFile(path, text)) {
			if (!item.name.equals(title)) {
				String newPath = FileUtils.siblingPathWithName(path, title);
				if (!new File(path).renameTo(new File(newPath)))
					return false;
			}

			item.name = title;
			item.order |= 4;
			item.modifiedTime = new Date();
			notebooks.markParentsDirty(item);
			notebooks.save();
			dirty = true;
			return true;
		}

		return false;
	}

	public static Node2 newSectionGroup(Node2 group) {
		String parentPath = notebooks.pathOf(group);
		String newName = "+Section Group";
		// stripPrefix drops the first character of this name, and addSectionGroup prepends "+"
		// again when it creates the directory.
		String targetPath = FileUtils.uniqueChildName(parentPath, newName);
		String targetName = notebooks.stripPrefix(targetPath);
		Node2 newItem = notebooks.addSectionGroup(group, targetName, "", new Date(0));
		if (newItem != null) {
			notebooks.markParentsDirty(newItem);
			notebooks.save();
			dirty = true;
		}

		return newItem;
	}

	public static Node2 createNotebook(String name) {
		// Notebooks sit directly under root, so there are no ancestors to flag; null means mkdir
		// failed and nothing is saved.
		Node2 newItem = notebooks.addNotebook(name, "", new Date(0));
		if (newItem != null) {
			notebooks.save();
			dirty = true;
		}

		return newItem;
	}

	public static void exitApp() {
		// Setting busy first lets the sync loop and the listener thread stop.
		AppConfig.busy = true;
		File dbFile = new File(AppConfig.dbPath);
		FileUtils.deleteRecursively(dbFile);  //for close app
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static boolean renameSectionGroup(Node2 item, String newName) {
		// Holds the group's own path; the directory gets the "+" prefix while the node name stays
		// without it.
		String parentPath = notebooks.pathOf(item);
		String targetName = "+" + newName;
		String targetPath = FileUtils.withTrailingSeparator(notebooks.pathOf(item.parent)) + targetName;
		if (new File(parentPath).renameTo(new File(targetPath))) {
			item.order |= 8;
			item.name = newName;
			item.newName = newName;
			item.modifiedTime = new Date();
			notebooks.markParentsDirty(item);
			notebooks.save();
			dirty = true;
			return true;
		}

		return false;
	}

	public static boolean deleteSectionGroup(Node2 argItem) {
		String path = notebooks.pathOf(argItem);
		FileUtils.deleteRecursively(new File(path));
		argItem.order |= 2;
		notebooks.markParentsDirty(argItem);
		notebooks.save();
		dirty = true;
		return true;
	}

	public static boolean renameSection(Node2 item, String newName) {
		String originPath = notebooks.pathOf(item);
		String targetPath = notebooks.pathOf(item.parent) + File.separator + newName;
		if (new File(originPath).renameTo(new File(targetPath))) {
			item.order |= 8;
			item.name = newName;
			item.newName = newName;
			item.modifiedTime = new Date();
			notebooks.markParentsDirty(item);
			notebooks.save();
			dirty = true;
			return true;
		}

		return false;
	}

	public static Node2 addSection(Node2 parentNotebook) {
		String baseName = notebooks.pathOf(parentNotebook);
		String sectionName = FileUtils.uniqueChildName(baseName, "Section");
		Node2 section = notebooks.addSection(parentNotebook, sectionName, "", new Date(0));
		if (section != null) {
			notebooks.markParentsDirty(section);
			notebooks.save();
			dirty = true;
		}

		return section;
	}

	/**
	 * Unlike the other renames, newName is left unchanged here.
	 */
	public static boolean renameFolder(Node2 argItem, String newName) {
		String originPath = notebooks.pathOf(argItem);
		String targetPath = FileUtils.siblingPathWithName(originPath, newName);
		File file = new File(originPath);
		// renameTo replaces an existing file here, which would lose that page
		if (new File(targetPath).exists() || !file.renameTo(new File(targetPath)))
			return false;
		argItem.order |= 8;
		argItem.name = newName;
		argItem.modifiedTime = new Date();
		notebooks.markParentsDirty(argItem);
		notebooks.save();
		dirty = true;
		return true;
	}

	public static boolean deleteSection(Node2 argItem) {
		String path = notebooks.pathOf(argItem);
		FileUtils.deleteRecursively(new File(path));
		argItem.order |= 2;
		notebooks.markParentsDirty(argItem);
		notebooks.save();
		dirty = true;
		return true;
	}

	/**
	 * The empty .md is written first because NotebookStore.addPage returns null unless the file
	 * exists.
	 */
	public static Node2 addPage(Node2 argItem) {
		String sectionPath = notebooks.pathOf(argItem);
		String name = FileUtils.uniqueFileName(sectionPath, "Untitled", ".md");
		String path = name + ".md";
		FileUtils.writeTextFile(FileUtils.withTrailingSeparator(sectionPath) + path, "");
		Node2 sectionPageNode = notebooks.addPage(argItem, name, "", new Date(), new Date(0));
		if (sectionPageNode != null) {
			notebooks.markParentsDirty(sectionPageNode);
			notebooks.save();
			dirty = true;
		}

		return sectionPageNode;
	}

	public static boolean removeItem(Node2 argItem) {
		String path = notebooks.pathOf(argItem);
		File file = new File(path);
		file.delete();
		// Assigns exactly 2, clearing the other flag bits rather than adding to them.
		argItem.order = 2;
		notebooks.markParentsDirty(argItem);
		notebooks.save();
		dirty = true;
		return true;
	}

	/**
	 * Unlike refreshTree, touches only the selected subtree and leaves dirty unset, so no sync is
	 * requested.
	 */
	public static void refreshItem(Node2 selectedNode) {
		notebooks.prune();
		notebooks.setFlags(selectedNode, 16);
	}
}
