/*
 * Ordered list of the child Node2 entries of one parent. addChild creates a node, links it to the
 * given parent and appends it. The finders look nodes up by title, name or id, and sort puts
 * higher type values first and then orders by name. Only findByTitle searches below the direct
 * items; the other finders check this level alone.
 */
package com.norberen.onemarkdown;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class NodeList {
    public ArrayList<Node2> items = new ArrayList<Node2>();

    /**
     * An empty date string becomes epoch zero instead of being parsed; any other value goes to
     * FileUtils.parseIsoDate. The parent is not checked against the list, so the caller must pass
     * the node whose children this list holds.
     */
    public Node2 addChild(Node2 parent, int nodeType, int order, String title, String id, String name, String createdTime, String modifiedTime, String syncedTime) {
        Node2 node = new Node2();
        node.type = nodeType;
        node.title = title;
        node.id = id;
        node.order = order;
        node.name = name;
        node.createdTime = createdTime.equals("") ? new Date(0) : FileUtils.parseIsoDate(createdTime);
        node.modifiedTime = modifiedTime.equals("") ? new Date(0) : FileUtils.parseIsoDate(modifiedTime);
        node.syncedTime = syncedTime.equals("") ? new Date(0) : FileUtils.parseIsoDate(syncedTime);
        node.parent = parent;
        items.add(node);

        return node;
    }

    /**
     * The dates are stored exactly as passed, without the empty-string handling of the String
     * overload.
     */
    public Node2 addChild(Node2 parent, int nodeType, int order, String title, String id, String name, Date createdTime, Date modifiedTime, Date syncedTime) {
        Node2 node = new Node2();
        node.type = nodeType;
        node.title = title;
        node.id = id;
        node.order = order;
        node.name = name;
        node.createdTime = createdTime;
        node.modifiedTime = modifiedTime;
        node.syncedTime = syncedTime;
        node.parent = parent;
        items.add(node);

        return node;
    }

    /**
     * Pre-order search through the whole subtree: each item is tested before its descendants, and
     * the first match wins.
     */
    public Node2 findByTitle(String title) {
        Node2 rv = null;
        for (int i = 0; i < items.size(); i++) {
            rv = items.get(i);
            if (title.equals(rv.title)) {
                break;
            }
            // rv is overwritten by the recursive result, so it ends as null when nothing in any
            // subtree matches; an empty list also gives null.
            rv = rv.children.findByTitle(title);
            if (rv != null)
                break;
        }
        return rv;
    }

    /**
     * The first item matching either key wins. With items (title "A", name "x") and (title "B",
     * name "y"), asking for ("B", "x") returns the first item.
     */
    public Node2 findByTitleOrName(String title, String name) {
        for (int i = 0; i < items.size(); i++) {
            Node2 rv = items.get(i);
            if (title.equals(rv.title) || name.equals(rv.name)) {
                return rv;
            }
        }
        return null;
    }

    public void clear(){
        items.clear();
    }

    public Node2 findByName(String name) {
        for (int i = 0; i < items.size(); i++) {
            Node2 rv = items.get(i);
            if (name.equals(rv.name)) {
                return rv;
            }
        }
        return null;
    }

    /**
     * As with the title-or-name search, whichever item comes first wins when one item matches the
     * id and a later one matches the name.
     */
    public Node2 findByIdOrName(String id, String name) {
        for (int i = 0; i < items.size(); i++) {
            Node2 rv = items.get(i);
            if (id.equals(rv.id) || name.equals(rv.name)) {
                return rv;
            }
        }
        return null;
    }

    /**
     * Higher type values sort first: comparing types 4 and 2 returns -1, so the type 4 node comes
     * first. Equal types compare names with case-sensitive compareTo, putting "B" before "a". A
     * null name throws inside the try, so the pair counts as equal.
     */
    Comparator<Node2> comparator = new Comparator<Node2>() {
        public int compare(Node2 nb1, Node2 nb2) {
            int rv = 0;
            try {
                if (nb1.type < nb2.type)
                    rv = 1;
                else if (nb1.type > nb2.type)
                    rv = -1;
                else {
                    rv = nb1.name.compareTo(nb2.name);
                }
            } catch (Exception e) {
            }
            return rv;
        }
    };

    public void sort() {
        // Collections.sort is stable, so nodes that compare equal keep their insertion order.
        Collections.sort(items, comparator);
    }

}
