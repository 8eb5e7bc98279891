/*
 * Keeps the in-memory tree that mirrors directories and .md files under rootDir and persists it as
 * XML. The tree holds notebooks (type 1), section groups (type 2), sections (type 3) and pages
 * (type 4). load first reads the notebook list from the database file, then merges each notebook
 * directory's own section file with its full subtree; save writes both back in the same split.
 * Each node's order holds bit flags: bit 2 marks entries that readers skip, and markParentsDirty
 * pushes bit 4 up to ancestors.
 */
package com.norberen.onemarkdown;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NotebookStore {
	/**
	 * Sentinel whose direct children are the notebooks; pathName stops before reaching it, so it
	 * adds nothing to paths.
	 */
	public Node2 root = new Node2();
	/**
	 * Ends with a separator once setRoot runs, so callers append names directly.
	 */
	public String rootDir;
	String emptyXml = "<?xml version=\"1.0\" ?><notebooks></notebooks>";
	String sectionFileName = "Markdown.dbt"; // XML
	String notebookDbName = "MDDBNotebooks.db"; // XML
	// section files that exist but failed to load; save leaves them as they are
	ArrayList<String> unreadable = new ArrayList<String>();
	
	public int notebookCount() {
		return root.children.items.size();
	}

	/**
	 * mkdir fails if the directory exists or its parent is missing, and then no node is added. New
	 * nodes get order 1 and a random UUID in the slot that load fills from the ID attribute.
	 */
	public Node2 addSectionGroup(Node2 parent, String name, String id, Date timeR) {
		String dirPath = pathOf(parent) + File.separator + "+" + name;		
		File dir = new File(dirPath);
		if(!dir.mkdir())
			return null;
		return parent.children.addChild(parent, 2, 1, FileUtils.randomUuid(), id, name, new Date(0), new Date(), timeR);
	}

	/**
	 * The .md file must already exist; this only registers it.
	 */
	public Node2 addPage(Node2 argItem, String name, String id, Date timeC, Date timeR) {
		String mdFilePath = pathOf(argItem) + File.separator + name + ".md";
		if(!new File(mdFilePath).exists())
			return null;		
		return argItem.children.addChild(argItem, 4, 1, FileUtils.randomUuid(), id, name, timeC, new Date(), timeR);
	}

	public Node2 addNotebook(String name, String id, Date timeR) {
		String notebookPath = rootDir + name;
		File dir = new File(notebookPath);
		if(!dir.mkdir())
			return null;
		return root.children.addChild(root, 1, 1, FileUtils.randomUuid(), id, name, new Date(), new Date(), timeR);
	}

	public String pathOf(Node2 item) {
		String path = pathName(item);
		if (item.type == 4)
			return rootDir + path + ".md";
		else
			return rootDir + path;
	}

	public void setAllFlags(int flag) {
		setFlags(root, flag);
	}

	/**
	 * Replaces the whole order value rather than OR-ing; a node with bit 2 keeps its value and its
	 * subtree is not visited.
	 */
	public void setFlags(Node2 node, int flag) {
		if ((node.order & 2) == 0) {
			node.order = flag;
			for (int i = 0; i < node.children.items.size(); i++) {
				setFlags(node.children.items.get(i), flag);
			}
		}
	}

	/**
	 * Writes each child as an element named by its type and recurses, so the XML nesting mirrors
	 * the tree. title is stored as ID and id as IDr, matching what readChildren passes back to
	 * addChild.
	 */
	void writeChildren(Node2 argItem, Node parent) {			
		for (int i = 0; i < argItem.children.items.size(); i++) {		
			Node2 item = argItem.children.items.get(i);								
			String tagName;
			switch (item.type) {
			case 1:
				tagName = "notebook";
				break;
			case 2:
				tagName = "sections";
				break;
			case 3:
				tagName = "section";
				break;
			default:
				tagName = "page";
				break;
			}
			Element element = parent.getOwnerDocument().createElement(tagName);			
			element.setAttribute("name", item.name);						
			element.setAttribute("ID", item.title);
			element.setAttribute("IDr", item.id);
			element.setAttribute("timec", FileUtils.formatIsoDate(item.createdTime));
			element.setAttribute("time", FileUtils.formatIsoDate(item.modifiedTime));
			element.setAttribute("timer", FileUtils.formatIsoDate(item.syncedTime));
			element.setAttribute("OP", Integer.toString(item.order));
			element.setAttribute("IDv", item.viewPosition);
			parent.appendChild(element);
			writeChildren(item, element);
		}
	}

	/**
	 * Appends the separator and reloads, discarding the previous tree.
	 */
	public void setRoot(String root) {
		rootDir = root + File.separator;
		load();
	}

	/**
	 * Returns false on any exception; getBytes uses the platform default charset.
	 */
	public boolean writeFile(String filePath, String content) {
		try (FileOutputStream stream = new FileOutputStream(filePath)) {
			stream.write(content.getBytes());
			stream.close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Merges one section file: a notebook already loaded from the database is matched by ID or
	 * name, otherwise it is added. Its children are read either way, and the bit-2 check is not
	 * applied to notebooks here.
	 */
	void readNotebooks(Document doc) {		
		Node scNode = doc.getDocumentElement().getFirstChild();
		while (scNode != null) {
			if (scNode.getNodeName().equals("notebook")) {
				Node2 notebook = root.children.findByTitleOrName(scNode.getAttributes().getNamedItem("ID").getNodeValue(),scNode.getAttributes().getNamedItem("name").getNodeValue());
				if(notebook == null) {
					notebook = root.children.addChild(root, 1, Integer.parseInt(scNode.getAttributes().getNamedItem("OP").getNodeValue()),
										scNode.getAttributes().getNamedItem("ID").getNodeValue(), 
										scNode.getAttributes().getNamedItem("IDr").getNodeValue(),
										scNode.getAttributes().getNamedItem("name").getNodeValue(),
										scNode.getAttributes().getNamedItem("timec").getNodeValue(),
										scNode.getAttributes().getNamedItem("time").getNodeValue(),
										scNode.getAttributes().getNamedItem("timer").getNodeValue());
				}
				readChildren(scNode, notebook);
			}
			scNode = scNode.getNextSibling();
		}
	}

	// entries whose OP has bit 2 set are skipped
	void readChildren(Node node, Node2 item) {// e.g notebook
		// A missing attribute or non-numeric OP throws out to load, which records the file as
		// unreadable. Nodes added before that point stay in the tree. Skipping an entry also skips
		// everything nested in it.
		Node scNode = node.getFirstChild();
		while (scNode != null) {
			if (scNode.getNodeName().equals("sections")) {
				if ((Integer.parseInt(scNode.getAttributes().getNamedItem("OP").getNodeValue()) & 2) == 0) {
					Node2 scItem = item.children.addChild(item, 2,
											Integer.parseInt(scNode.getAttributes().getNamedItem("OP").getNodeValue()),
											scNode.getAttributes().getNamedItem("ID").getNodeValue(), 
											scNode.getAttributes().getNamedItem("IDr").getNodeValue(), 
											scNode.getAttributes().getNamedItem("name").getNodeValue(),
											scNode.getAttributes().getNamedItem("timec").getNodeValue(), 
											scNode.getAttributes().getNamedItem("time").getNodeValue(), 
											scNode.getAttributes().getNamedItem("timer").getNodeValue());
					readChildren(scNode, scItem);
				}
			} else if (scNode.getNodeName().equals("section")) {					
				if ((Integer.parseInt(scNode.getAttributes().getNamedItem("OP").getNodeValue()) & 2) == 0) {
					Node2 scItem = item.children.addChild(item, 3,
											Integer.parseInt(scNode.getAttributes().getNamedItem("OP").getNodeValue()),
											scNode.getAttributes().getNamedItem("ID").getNodeValue(),
											scNode.getAttributes().getNamedItem("IDr").getNodeValue(), 
											scNode.getAttributes().getNamedItem("name").getNodeValue(), 
											scNode.getAttributes().getNamedItem("timec").getNodeValue(), 
											scNode.getAttributes().getNamedItem("time").getNodeValue(),
											scNode.getAttributes().getNamedItem("timer").getNodeValue());
					// IDv is optional; when it is absent, viewPosition keeps its default.
					if(scNode.getAttributes().getNamedItem("IDv") != null)
						scItem.viewPosition = scNode.getAttributes().getNamedItem("IDv").getNodeValue();
					readChildren(scNode, scItem);
				}								
			} else if(scNode.getNodeName().equals("page")) {
				if ((Integer.parseInt(scNode.getAttributes().getNamedItem("OP").getNodeValue()) & 2) == 0) {
					Node2 scItem = item.children.addChild(item, 4,
											Integer.parseInt(scNode.getAttributes().getNamedItem("OP").getNodeValue()),
											scNode.getAttributes().getNamedItem("ID").getNodeValue(),
											scNode.getAttributes().getNamedItem("IDr").getNodeValue(),
											scNode.getAttributes().getNamedItem("name").getNodeValue(),
											scNode.getAttributes().getNamedItem("timec").getNodeValue(),
											scNode.getAttributes().getNamedItem("time").getNodeValue(),
											scNode.getAttributes().getNamedItem("timer").getNodeValue());
					if(scNode.getAttributes().getNamedItem("IDv") != null)
						scItem.viewPosition = scNode.getAttributes().getNamedItem("IDv").getNodeValue();
				}
			} 
			scNode = scNode.getNextSibling();
		}
	}

	/**
	 * True as soon as any entry is a directory.
	 */
	boolean hasDirectory(File[] list) {
		boolean hasDirectory = false;
		for (int j = 0; j < list.length; j++) {
			if (list[j].isDirectory()) {
				hasDirectory = true;
				break;
			}
		}
		return hasDirectory;
	}

	/**
	 * Sections use the plain name as directory, with no prefix.
	 */
	public Node2 addSection(Node2 item, String name, String id, Date timeR) {
		String sectionPath = pathOf(item) + File.separator + name;		
		File dir = new File(sectionPath);
		if(!dir.mkdir())
			return null;
		return item.children.addChild(item, 3, 1, FileUtils.randomUuid(), id, name, new Date(0), new Date(), timeR);
	}

	/**
	 * Builds the path relative to rootDir by recursing up to a direct child of root; type 2 nodes
	 * get a "+" prefix.
	 */
	String pathName(Node2 item) {
		String path = item.name;			
		if (item.type == 2)
			path = "+" + path;

		if ((item.parent != null))
    	if (item.parent != this.root) {
			String parentPath = pathName(item.parent);
			if (parentPath != "") {
				path = parentPath + File.separator + path;
			}
		}
		return path;
	}

	/**
	 * Skips when rootDir already holds any subdirectory, even one not listed as a notebook.
	 * Otherwise it creates a notebook and a section, copies the bundled sample into the section
	 * and registers the page, taking its created time from the copied file.
	 */
	public void ensureDefaults() {
		File[] list = new File(rootDir).listFiles();
		if(hasDirectory(list))
			return;
		Node2 item = addNotebook("Markdown Notebook", "", new Date(0));
		Node2 section = addSection(item,"Markdown Section", "" ,new Date(0));		
		String mdPath = pathOf(section) + File.separator + "Standard Markdown.md";
		copyStandardMarkdown(mdPath);
		File mdFile = new File(mdPath);
		// If the copy failed, the file is missing and addPage returns null, leaving the section
		// empty.
		addPage(section, "Standard Markdown", "", new Date(mdFile.lastModified()), new Date(0));
		save();
	}

	/**
	 * Copies in 8192-byte chunks; any error is swallowed, so callers can only detect failure by
	 * the file's absence.
	 */
	void copyStandardMarkdown(String toFile) {
		try (InputStream in = AppConfig.context.getResources().openRawResource(R.raw.standard_markdown);
			 FileOutputStream out = new FileOutputStream(toFile)) {
			byte[] buff = new byte[8192];
			int read = 0;
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the first character; an empty string throws StringIndexOutOfBoundsException.
	 */
	String stripPrefix(String filePath) {
		return filePath.substring(1);
	}

	/**
	 * Two passes: the database gives the notebook list with top-level attributes only, then each
	 * subdirectory's section file supplies the subtrees. A failure in the first pass is printed,
	 * and the second pass still runs.
	 */
	void load() {
		root.children.clear();
		unreadable.clear();
		try {
			File file = new File(rootDir +  notebookDbName);
			String xmlPath = file.getPath();
			Document doc = FileUtils.parseXmlFile(xmlPath);
			// process xml
			Node scNode = doc.getDocumentElement().getFirstChild();				
			while (scNode != null) {
				if (scNode.getNodeName().equals("notebook")) {	
					root.children.addChild(root, 1, Integer.parseInt(scNode.getAttributes().getNamedItem("OP").getNodeValue()),
										scNode.getAttributes().getNamedItem("ID").getNodeValue(),
										scNode.getAttributes().getNamedItem("IDr").getNodeValue(),
										scNode.getAttributes().getNamedItem("name").getNodeValue(),
										scNode.getAttributes().getNamedItem("timec").getNodeValue(),
										scNode.getAttributes().getNamedItem("time").getNodeValue(),
										scNode.getAttributes().getNamedItem("timer").getNodeValue());
				}
				scNode = scNode.getNextSibling();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			File file = new File(rootDir);
			File[] list = file.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {					
					try {
						file = new File(list[i].getPath() + File.separator + sectionFileName);
						String xmlPath = file.getPath();
						Document doc = FileUtils.parseXmlFile(xmlPath);
						readNotebooks(doc);
					} catch (Exception ex) {
						// Only files that exist but failed to load are recorded, so save will not
						// overwrite them; a directory without a section file is not recorded.
						if (file.exists()) unreadable.add(file.getPath());
					}
				}
			}
		} catch (Exception ex) {
		}				
	}

	/**
	 * True when any ancestor, root included, has bit 2 set.
	 */
	boolean hasDeletedParent(Node2 item) {
		boolean hasDeleted = false;
		if (item.parent != null) {
			if ((item.parent.order & 2) != 0) {
				hasDeleted = true;
			} else {
				hasDeleted = hasDeletedParent(item.parent);
			}
		}
		return hasDeleted;
	}

	public Node2 findNode(String title) {
		return root.children.findByTitle(title);
	}

	/**
	 * The database file receives only the notebook elements; each notebook's subtree goes into its
	 * own section file inside its directory.
	 */
	public void save() {
		try {
			Document doc = FileUtils.parseXmlString(emptyXml);
			Element element = null;
			Element parent = doc.getDocumentElement();
				
			for (int i = 0; i < root.children.items.size(); i++) {		
				Node2 item = root.children.items.get(i);				
				element = doc.createElement("notebook");
				element.setAttribute("name", item.name);				
				element.setAttribute("ID", item.title);
				element.setAttribute("IDr", item.id);
				element.setAttribute("timec", FileUtils.formatIsoDate(item.createdTime));
				element.setAttribute("time", FileUtils.formatIsoDate(item.modifiedTime));
				element.setAttribute("timer", FileUtils.formatIsoDate(item.syncedTime));
				element.setAttribute("OP", Integer.toString(item.order));
				element.setAttribute("IDv", item.viewPosition);
				parent.appendChild(element);
			}			
			String filePath = new File(rootDir, notebookDbName).getPath();			
			FileUtils.writeXmlDocument(doc, filePath);
			
			for (int i = 0; i < root.children.items.size(); i++) {		
				Node2 item =  root.children.items.get(i);
				String output = pathOf(item);
				File file = new File(output);				
				filePath = new File(output, sectionFileName).getPath();
				// A notebook whose directory is gone, or whose section file failed to load, gets
				// no section file written.
				if(file.exists() && !unreadable.contains(filePath)) {
					doc = FileUtils.parseXmlString(emptyXml);
					Element notebookElement = doc.getDocumentElement();
					Element e = doc.createElement("notebook");
					e.setAttribute("name", item.name);				
					e.setAttribute("ID", item.title);
					e.setAttribute("IDr", item.id);
					e.setAttribute("timec", FileUtils.formatIsoDate(item.createdTime));
					e.setAttribute("time", FileUtils.formatIsoDate(item.modifiedTime));
					e.setAttribute("timer", FileUtils.formatIsoDate(item.syncedTime));
					e.setAttribute("OP", Integer.toString(item.order));
					e.setAttribute("IDv", item.viewPosition);
					notebookElement.appendChild(e);

					writeChildren(item, e);
					FileUtils.writeXmlDocument(doc, filePath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets bit 4 on every ancestor including root; for a page that is its section, any groups, the
	 * notebook and root.
	 */
	void markParentsDirty(Node2 item) {
		if (item.parent != null) {
			item.parent.order |= 4;
			markParentsDirty(item.parent);
		}
	}

	public void prune() {
		pruneChildren(root);
	}

	// from end to first
	void pruneChildren(Node2 argItem) {		
		// Walks backwards, so removing index i leaves the unvisited indices below it unchanged.
		for (int i = argItem.children.items.size() - 1; i >= 0; i--) {			
			Node2 item = argItem.children.items.get(i);
			// Bit-2 nodes and their subtrees are kept whether or not their files exist.
			if ((item.order & 2) != 0) continue;
			// Children are pruned first; a parent whose path is missing is then removed with its
			// whole remaining subtree.
			pruneChildren(item);			
			String path = pathOf(item);
			File file = new File(path);			
			if(file.exists()) continue;
			argItem.children.items.remove(item);
		}		
	}
}
