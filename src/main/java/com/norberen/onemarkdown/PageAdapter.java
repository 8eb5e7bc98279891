/*
 * Renders each Section as a newly inflated row with a page icon and the section's name, tinting
 * the icon with a colour picked at random from a fixed palette of sixteen. The colour is drawn
 * again on every getView call, so the same row can change colour whenever the list redraws it.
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

public class PageAdapter extends ArrayAdapter<Section> {

    /**
     * Each entry is parsed with Color.parseColor, so it must stay in a form that method accepts,
     * such as #RRGGBB.
     */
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

    public PageAdapter(Context context, int _layoutResource, List<Section> sections){
        super(context, _layoutResource, sections);

        layoutResource = _layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Section section = getItem(position);

        // convertView is not reused; each call inflates a new row.
        View sectionView = LayoutInflater.from(getContext()).inflate(layoutResource, null);
        ImageView pageImage = (ImageView) sectionView.findViewById(R.id.page_image);
        TextView pageName = (TextView) sectionView.findViewById(R.id.page_name);

        Random rnd = new Random();
        // With sixteen colours, nextInt returns 0 to 15, which is always a valid index.
        int index = rnd.nextInt(colors.length);
        //get a random color, and turn icon to it
        pageImage.setColorFilter(Color.parseColor(colors[index]));

        pageName.setText(section.getName());

        return sectionView;
    }
}
