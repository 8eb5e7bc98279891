/*
 * A node in a tree of typed, named items with timestamps, linked upward through parent and
 * downward through a NodeList of children. depth walks the parent chain, and sortTree orders
 * children with NodeList's comparator. isUniqueName checks a proposed name against the direct
 * children, and hasPage searches the subtree for a node of type 4.
 */
package com.norberen.onemarkdown;

import java.util.Date;

/**
 * Tree node whose type is compared numerically; type 4 is the one hasPage looks for.
 */
public class Node2 {
    public int type;
    public String title = "";
    public String id = "";
    public String name = "";
    public String newName = "";
    public int order = 0;
    /**
     * Epoch zero marks a time that was never set; NodeList.addChild stores the same for empty date
     * strings.
     */
    public Date createdTime = new Date(0);
    public Date modifiedTime = new Date(0);
    public Date syncedTime = new Date(0);
    public Node2 parent;
    public NodeList children = new NodeList();
    public String viewPosition = "";

    public int depth(){
        return computeDepth(this);
    }

    /**
     * Counts parent links recursively: a root gives 0, its child 1 and a grandchild 2.
     */
    int computeDepth(Node2 n){
        if(n.parent != null){
            return computeDepth(n.parent) + 1;
        }else{
            return 0;
        }
    }

    /**
     * When bRecursive is false, only the direct children are ordered.
     */
    void sortTree(boolean bRecursive) {

        children.sort();
        //if sort recursive is called, then sort all sub levels (pages etc) as well
        if (bRecursive) {
            for (int i = 0; i < children.items.size(); i++) {
                Node2 item = children.items.get(i);
                item.sortTree(bRecursive);
            }
        }
    }

    /**
     * Checks only the direct children of this node, with case-sensitive equals. Passing the node
     * being renamed as nodeToExclude lets it keep its current name.
     */
    boolean isUniqueName(String _name, Node2 nodeToExclude){
        //dont rename to 'new section', 'new page' etc
        if (_name.startsWith("+") || !FileUtils.isValidFileName(_name))
            return false;

        for (int i = 0; i < children.items.size(); i++) {
            Node2 child = children.items.get(i);

            if (child != nodeToExclude && child.name.equals(_name)) //duplicate name
                return false;
        }

        return true;
    }

    public boolean hasPage(){
        return hasPageIn(this);
    }
    /**
     * Depth-first search of the descendants, stopping at the first match; the starting node's own
     * type is not checked. A grandchild of type 4 makes the result true.
     */
    boolean hasPageIn(Node2 node){
        boolean rv = false;
        for (int i = 0; i < node.children.items.size(); i++) {
            Node2 child = node.children.items.get(i);
            if(child.type == 4){
                rv = true;
                break;
            }
            rv = hasPageIn(child);
            if(rv == true)
                break;
        }
        return rv;
    }

}
