/*
 * Builds one row per Channel for a list view, showing its number, name and icon. The
 * three-argument constructor chooses the number: with numbers true it shows getChannelNumber(),
 * otherwise getChannelLcn(). The two-argument constructor leaves that flag false.
 */
package com.braralin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.braralin.objects.Channel;

import java.util.List;

public class chlistAdapter extends ArrayAdapter<Channel> {

    private final Context context;
    private List<Channel> channelList;
    private boolean sortedNumbers = false;

    public chlistAdapter(Context context, List<Channel> channels, boolean numbers) {
        super(context, R.layout.row_chlist_layout, channels);
        this.context = context;
        this.channelList = channels;
        this.sortedNumbers = numbers;
    }

    public chlistAdapter(Context context, List<Channel> channels) {
        super(context, R.layout.row_chlist_layout, channels);
        this.context = context;
        this.channelList = channels;
    }

    @Override
    public Channel getItem(int i) {
        return channelList.get(i);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Channel channel = channelList.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call rather than reusing convertView.
        View rowView = inflater.inflate(R.layout.row_chlist_layout, parent, false);

        TextView chNumber_tv = (TextView) rowView.findViewById(R.id.chlist_number);
        ImageView chIcon_iv = (ImageView) rowView.findViewById(R.id.chlist_icon);
        TextView chName_tv = (TextView) rowView.findViewById(R.id.chlist_name);

        if(sortedNumbers){
            chNumber_tv.setText(String.valueOf(channel.getChannelNumber()));
        }else {
            chNumber_tv.setText(String.valueOf(channel.getChannelLcn()));
        }

        chName_tv.setText(String.valueOf(channel.getChannelName()));

        // The icon loads only when its string is non-empty; an empty one leaves the layout's
        // default image. The catch covers errors thrown while the Glide request starts and shows
        // the transparent drawable; failures during the asynchronous load do not reach it.
        if (!channel.getChannelIcon().equals("")) {
            try {

                Glide.with(context).load(String.valueOf(channel.getChannelIcon())).into(chIcon_iv);

            } catch (Exception e) {
                chIcon_iv.setImageResource(R.drawable.transparent);
                e.printStackTrace();
            }
        }

        return rowView;
    }
}
