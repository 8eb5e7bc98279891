/*
 * Row model for the list adapters: a name, an icon resource id, a lookup key and an indent string
 * derived from a nesting level.
 */
package com.norberen.onemarkdown;

public class Section {
    private String indent;
    private int level; //indent level
    private String name;
    private int imageResource;
    private String key;

    /**
     * With this constructor every field stays null or 0, so getIndent returns null until
     * setIndentLevel is called.
     */
    public Section() {

    }

    public Section(int indentLevel, String name, int imageResource, String key) {
        this.name = name;
        this.imageResource = imageResource;
        this.key = key;
        setIndentLevel(indentLevel);
    }

    public String getIndent() {
        return indent;
    }

    /**
     * Eight spaces per level: level 2 gives 16 spaces, and level 0 or a negative level gives an
     * empty string.
     */
    public void setIndentLevel(int lvl) {
        this.level = lvl;
        String indent = "";

        //add 8 spaces per indent level
        for (int i = 0; i < lvl; i++) {
            indent += "        ";
        }
        this.indent = indent;
    }

    public String getName() {
        return name;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getKey(){
        return key;
    }
}
