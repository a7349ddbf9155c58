/*
 * Builds one row per ChannelEPG entry for a program-guide list. Entries of type 1 are day headers
 * showing only the day. All others are programs with start and end times, a name and a description
 * that a tap shows or hides. Start and end are Unix seconds held as strings, shown as HH:mm in the
 * device's default time zone.
 */
package com.braralin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braralin.objects.ChannelEPG;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class channelEPGListAdapter extends ArrayAdapter<ChannelEPG> {

    private final Context context;
    private List<ChannelEPG> ChannelEPGList;

    public channelEPGListAdapter(Context context, List<ChannelEPG> channelsEpg) {
        super(context, R.layout.row_channel_epg_layout, channelsEpg);
        this.context = context;
        this.ChannelEPGList = channelsEpg;
    }


    @Override
    public ChannelEPG getItem(int i) {
        return ChannelEPGList.get(i);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ChannelEPG epg = ChannelEPGList.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so the visibility and click listener set below
        // start from the layout's defaults each time.
        View rowView = inflater.inflate(R.layout.row_channel_epg_layout, parent, false);


        TextView eStart = (TextView) rowView.findViewById(R.id.start);
        TextView eEnd = (TextView) rowView.findViewById(R.id.end);
        TextView eName = (TextView) rowView.findViewById(R.id.name);
        final TextView descriptionView = (TextView) rowView.findViewById(R.id.description);
        TextView eDay = (TextView) rowView.findViewById(R.id.title);

        // Header rows hide the time and name views; the description keeps the layout's visibility
        // and gets no text or tap handler.
        if (epg.getType() == 1) {
            eDay.setText(epg.getDay());
            eDay.setVisibility(View.VISIBLE);

            eStart.setVisibility(View.GONE);
            eEnd.setVisibility(View.GONE);
            eName.setVisibility(View.GONE);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            // Multiplying by 1000 turns seconds into the milliseconds Date expects, so
            // "1700000000" becomes 1700000000000; a non-numeric value throws NumberFormatException
            // here.
            String start = sdf.format(new Date(Long.parseLong(epg.getStart()) * 1000));
            String end = sdf.format(new Date(Long.parseLong(epg.getEnd()) * 1000));

            eStart.setText(start);
            eEnd.setText(end);
            eName.setText(epg.getTitle());
            descriptionView.setText(epg.getDescription());

            eDay.setVisibility(View.GONE);
            eStart.setVisibility(View.VISIBLE);
            eEnd.setVisibility(View.VISIBLE);
            eName.setVisibility(View.VISIBLE);

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the description between shown and gone for this row only.
                    if( descriptionView.getVisibility() == View.VISIBLE) {
                        descriptionView.setVisibility(View.GONE);
                    }else{
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        return rowView;
    }
}
