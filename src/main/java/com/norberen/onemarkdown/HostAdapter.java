/*
 * Renders a list of Host entries, each as a freshly inflated row showing the trimmed name and IP
 * address. The IP column gets a fixed width equal to the drawn width of the widest dotted address
 * at size 16, so addresses line up across rows. Highlighted hosts are drawn in orange.
 */
package com.norberen.onemarkdown;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class HostAdapter extends ArrayAdapter<Host>{

    private int layoutResource;

    public HostAdapter(Context context, int _layoutResource, List<Host> hosts){
        super(context, _layoutResource, hosts);

        layoutResource = _layoutResource;
    }

    public float measureTextWidth(Context context, String txt, int textSizeDp){

        TextPaint textPaint = new TextPaint();
        // scaledDensity includes the user's font scale: at scaledDensity 2.0 a size of 16 becomes
        // 32 pixels, and measureText returns the pixel width of txt at that size.
        float textSizePixels = textSizeDp * context.getResources().getDisplayMetrics().scaledDensity;
        textPaint.setTextSize(textSizePixels);

        return textPaint.measureText(txt);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Host host = getItem(position);

        // convertView is not reused, so each call inflates a new row.
        View hostView = LayoutInflater.from(getContext()).inflate(layoutResource, null);
        TextView tvName = (TextView) hostView.findViewById(R.id.host_name);
        TextView tvIP = (TextView) hostView.findViewById(R.id.host_ip);

        tvName.setText(host.name.trim());
        tvIP.setText(host.ip.trim());

        ViewGroup.LayoutParams params = tvIP.getLayoutParams();
        params.width = (int) measureTextWidth(getContext(), "255.255.255.255", 16);
        tvIP.setLayoutParams(params);


        // Rows that are not highlighted keep the layout's default colour, since every row starts
        // from a fresh inflation.
        if(host.highlighted){
            tvName.setTextColor(Color.rgb(255,119,25));
            tvIP.setTextColor(Color.rgb(255,119,25));
        }

        return hostView;
    }
}
