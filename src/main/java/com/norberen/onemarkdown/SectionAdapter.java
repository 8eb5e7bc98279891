/*
 * Renders each Section as a new row of indentation, icon and name. It looks up the section's key
 * in NoteManager.notebooks and, unless the node found has type 2, tints the icon with a random
 * palette colour; type 2 nodes keep the icon's own colours. Any failure during the lookup is
 * swallowed, and the icon then stays untinted.
 */
package com.norberen.onemarkdown;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Random;

public class SectionAdapter extends ArrayAdapter<Section> {
    static String[] colors = {
            "#EE9597", // red
            "#BA7575",
            "#F6B078", // orange
            "#FFD869", // yellow
            "#F5F96F",
            "#ADE792", // green
            "#B7C997",
            "#4DBCCA", // light blue
            "#91BAAE",
            "#8AA8E4", // blue
            "#9BBBD2",
            "#AB9CB7", // purple
            "#B49EDE",
            "#D5A4BB", //pink
            "#E8D199", // beige
            "#9595AA"  // gray
    };

    private int layoutResource;

    public SectionAdapter(Context context, int _layoutResource, List<Section> sections){

        super(context, _layoutResource, sections);

        layoutResource = _layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Section section = getItem(position);

        View sectionView = LayoutInflater.from(getContext()).inflate(layoutResource, null);
        TextView tvIndent = (TextView) sectionView.findViewById(R.id.section_indent);
        ImageView ivIcon = (ImageView) sectionView.findViewById(R.id.section_image);
        TextView tvName = (TextView) sectionView.findViewById(R.id.section_name);

        // The indent is a run of spaces, so deeper sections push their icon and name further
        // right.
        tvIndent.setText(section.getIndent());
        ivIcon.setImageResource(section.getImageResource());

        Node2 notebook = null;
        try {
            // If findNode returns null, reading notebook.type throws NullPointerException, which
            // the empty catch absorbs and leaves the icon untinted.
            notebook = NoteManager.notebooks.findNode(section.getKey());
            if(notebook.type != 2){
                Random rnd = new Random();
                // A new colour is drawn on every call, so the same row can change colour when the
                // list is redrawn.
                int index = rnd.nextInt(colors.length);
                //get a random color, and turn icon to it
                ivIcon.setColorFilter(Color.parseColor(colors[index]));
            }
        }catch (Exception e){}

        tvName.setText(section.getName());

        return sectionView;
    }

}
