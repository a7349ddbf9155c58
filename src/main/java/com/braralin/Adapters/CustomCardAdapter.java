/*
 * Shows a list of Type items as cards in a RecyclerView and lets a case-insensitive title search
 * narrow that list. Each card has a title, a Glide-loaded thumbnail and a watched badge. The
 * filter replaces itemsList with the matching subset and refreshes the view, while searchedList
 * holds the full set so later searches run against every item rather than the last result. Each
 * holder keeps the item bound to it, and its click, focus and long-click handlers act on that
 * item. A click opens a screen chosen by the item's type, focus restyles the card, and a long
 * click in the MyList section offers to remove the item.
 */
package com.braralin.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.braralin.Clips.SongsListActivity;
import com.braralin.R;
import com.braralin.Series.SeriesDetailActivity;
import com.braralin.localDB.AppDatabase;
import com.braralin.localDB.VOD;
import com.braralin.objects.Type;
import com.braralin.ui.MovieDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Items are held in a raw list and cast to Type when bound, filtered or clicked, so every element
 * must be a Type.
 */
public class CustomCardAdapter extends RecyclerView.Adapter<CustomCardAdapter.SingleItemRowHolder> implements Filterable {

    /**
     * This is the list the RecyclerView shows; filtering replaces it with the results and a
     * confirmed removal from MyList shrinks it.
     */
    private List itemsList;
    private List<Type> searchedList;

    private Context mContext;
    private final String sectionLogo;
    /**
     * The value "MyList" enables removal by long click and makes clicks pass each item's own
     * section instead of this one.
     */
    private String section;

    /**
     * The list is stored as given, not copied, so removals act on the caller's list until a filter
     * replaces it.
     */
    public CustomCardAdapter(Context context, List<Object> itemsList, String logo, String Section) {
        this.itemsList = itemsList;
        this.mContext = context;
        this.sectionLogo = logo;
        this.section = Section;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                List<Type> tempList = new ArrayList<Type>();
                // searchedList keeps the unfiltered items from the first filtering on
                if (searchedList == null)
                    searchedList = itemsList;
                if (charSequence != null) {
                    if (searchedList != null && searchedList.size() > 0) {
                        for (final Type g : searchedList) {
                            if (g.getTitle().toLowerCase().contains(charSequence.toString().toLowerCase()))
                                tempList.add(g);
                        }
                    }
                    filterResults.values = tempList;
                }


                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter runs this on the UI thread, so swapping the list and redrawing happen
                // where views may be touched.
                itemsList = (List) filterResults.values;

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return (null != itemsList ? itemsList.size() : 0);
    }

    @Override
    public void onBindViewHolder(SingleItemRowHolder holder, int i) {
        // The item is handed to the holder so its click and long-click handlers act on the current
        // item, not the one the reused holder showed before.
        Object video = itemsList.get(i);
        holder.setVideo(video);

        RequestOptions options = new RequestOptions();
        // ALL keeps both the source and the transformed image on disk, so thumbnails scrolled back
        // into view can load from the disk cache.
        options.diskCacheStrategy(DiskCacheStrategy.ALL);

        String videoTitle =  ((Type) video).getTitle();
        String imageUrl = ((Type) video).getThumbnail();

        holder.title.setText(videoTitle);

        Glide.with(mContext).load(imageUrl).apply(options).into(holder.thumbnail);

        // Set on every bind, as a holder reused for an unwatched item may come from a watched one.
        if(((Type) video).getWatched()) {
            holder.watchedBadge.setVisibility(View.VISIBLE);
        } else {
            holder.watchedBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public SingleItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_single_card_, null);
        // The holder gets the adapter's context rather than the parent view's.
        SingleItemRowHolder mh = new SingleItemRowHolder(v, mContext);

        return mh;
    }

    public class SingleItemRowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener {

        protected TextView title;
        protected ImageView watchedBadge;
        protected ImageView thumbnail;
        private Context mContext;
        protected Object video;

        /**
         * Built once per holder and used as the card background only while the card has focus.
         */
        GradientDrawable focusBorder;

        public SingleItemRowHolder(View view, Context mContext) {
            super(view);

            this.title = (TextView) view.findViewById(R.id.tvTitle);
            this.watchedBadge = (ImageView) view.findViewById(R.id.eyewatched);
            this.thumbnail = (ImageView) view.findViewById(R.id.itemImage);
            this.mContext = mContext;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setOnFocusChangeListener(this);
            // The background starts empty so only a focused card shows the border.
            view.setBackground(null);
            // The title gets the same listener so a tap on the text opens the item like a tap
            // elsewhere on the card.
            title.setOnClickListener(this);

            focusBorder = new GradientDrawable();
            focusBorder.setColor(Color.WHITE);
            focusBorder.setCornerRadius(5);
            focusBorder.setStroke(1, Color.BLACK);

        }

        /**
         * After confirmation, rewrites the item's database row with its resume time and watched
         * flag kept and a final argument of false, and treats a positive count as a successful
         * removal. On success the item leaves itemsList at the holder's position and the list
         * redraws; otherwise a failure toast shows and the list is unchanged.
         */
        private void showRemoveFromMyListDialog(final View anchor) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(anchor.getContext(), R.style.catchupDialogTheme);
            dialog.setTitle(R.string.removefrommylist);
            dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The stored row is read first so the rewrite keeps its resume time and
                    // watched state.
                    VOD oldvod = AppDatabase.getAppDatabase(anchor.getContext()).vodDao().select(((Type) video).getId(), ((Type) video).getType());
                    // The adapter's section is written, which is "MyList" here because the dialog
                    // only opens in that section.
                    int feedback = AppDatabase.getAppDatabase(anchor.getContext()).vodDao().updateFail(new VOD(((Type) video).getId(), ((Type) video).getType(), section, ((Type) video).getTitle(), ((Type) video).getThumbnail(), oldvod.getResumeTime(), oldvod.isWatched(), false));

                    if (feedback > 0) {
                        Toast.makeText(anchor.getContext(), R.string.removedfrommylistsuccessfully, Toast.LENGTH_SHORT).show();
                        itemsList.remove(getAdapterPosition());
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(anchor.getContext(), R.string.faiedtoremovefrommylist, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }

        public void setVideo(Object video) {
            this.video = video;
        }

        @Override
        public void onClick(View view) {


            // The item is serialized to JSON with Gson and passed to the next screen as a string
            // extra.
            final String type = ((Type) video).getType();
            final String object = new Gson().toJson(video);
            String section;
            // In MyList each item's own section is passed on instead of "MyList".
            if (CustomCardAdapter.this.section.equals("MyList")) {
                section = ((Type) video).getSection();
            } else {
                section = CustomCardAdapter.this.section;
            }
            // Types other than movie, serie and music do nothing on click. Music opens the song
            // list with only the item JSON, without logo, type or section.
            switch (type) {
                case "movie":
                    view.getContext().startActivity(new Intent(view.getContext(), MovieDetailActivity.class).putExtra("movie", object).putExtra("Logo",sectionLogo).putExtra("Type",((Type) video).getType()).putExtra("section", section));
                    break;

                case "serie":
                    view.getContext().startActivity(new Intent(view.getContext(), SeriesDetailActivity.class).putExtra("serie", object).putExtra("Logo",sectionLogo).putExtra("Type",((Type) video).getType()).putExtra("section", section));
                    break;

                case "music":
                    view.getContext().startActivity(new Intent(view.getContext(), SongsListActivity.class).putExtra("artist", object));
                    break;

            }

        }

        @Override
        public void onFocusChange(View view, boolean b) {
            if (b) {
                // Focus turns the title to the accent color on white, wraps the card in
                // focusBorder and scales the thumbnail up by 10% over 135 ms; losing focus
                // restores each value.
                title.setTextColor(view.getResources().getColor(R.color.colorAccent2));
                title.setBackgroundColor(Color.WHITE);
                watchedBadge.setBackgroundColor(Color.WHITE);
                title.setSelected(true);
                view.setBackground(focusBorder);
                thumbnail.animate().scaleX(1.1f).scaleY(1.1f).setDuration(135);
            } else {
                title.setTextColor(Color.WHITE);
                title.setBackgroundColor(Color.TRANSPARENT);
                watchedBadge.setBackgroundColor(Color.TRANSPARENT);
                title.setSelected(false);
                view.setBackground(null);
                thumbnail.animate().scaleX(1.0f).scaleY(1.0f).setDuration(135);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (CustomCardAdapter.this.section.equals("MyList")) {
                showRemoveFromMyListDialog(view);
            }
            // True is returned in every section, so the long press is consumed and no click
            // follows it.
            return true;
        }
    }
}
