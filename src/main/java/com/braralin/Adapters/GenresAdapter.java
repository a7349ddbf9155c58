/*
 * Shows genres as a selectable list. The row at currentItem is drawn in the accent colour, and
 * clicking a row moves the selection there and reports that genre's id through
 * GenresInterface.prepareItems. Focus paints a white box and accent text. Losing focus restores
 * the dark box, and it turns the text back to white only on rows that are not selected.
 */
package com.braralin.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braralin.R;
import com.braralin.objects.Genre;

import java.util.List;

public class GenresAdapter extends RecyclerView.Adapter<GenresAdapter.SingleItemRowHolder> {

    private Context mContext;
    private List<Genre> genreList;
    private GenresInterface genresInterface;
    /**
     * Index of the selected row; it starts at 0, so the first genre is highlighted before any
     * click.
     */
    private int currentItem=0;

    public GenresAdapter(GenresInterface genresInterface,Context mContext, List<Genre> list) {
        this.genresInterface=genresInterface;
        this.mContext = mContext;
        this.genreList = list;
    }

    @Override
    public SingleItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.genre_card, viewGroup, false);
        return new SingleItemRowHolder(v,mContext);
    }

    @Override
    public void onBindViewHolder(final SingleItemRowHolder holder, final int pos) {
        final Genre genre = genreList.get(pos);

        holder.setItem(genre);

        holder.titleView.setText(genre.getTitle());
        // Text colour is set on every bind, because a recycled holder may still carry the accent
        // colour from the previously selected row.
        if (pos==currentItem)
            holder.titleView.setTextColor(holder.itemView.getResources().getColor(R.color.colorAccent2));
        else
            holder.titleView.setTextColor(Color.WHITE);

        final GradientDrawable boxVODFocused, boxVODUnFocused;

        boxVODFocused = new GradientDrawable();
        boxVODFocused.setColor(Color.WHITE); //white background
        boxVODFocused.setCornerRadius(5);
        boxVODFocused.setStroke(1,Color.BLACK);

        boxVODUnFocused = new GradientDrawable();
        boxVODUnFocused.setColor(Color.rgb(25, 25, 25)); //unfocus box color
        boxVODUnFocused.setCornerRadius(5);
        boxVODUnFocused.setStroke(1,Color.rgb(25,25,25));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old row is notified before currentItem changes and the new one after, so
                // both rebind. For example, going from row 0 to row 3 redraws row 0 in white and
                // row 3 in accent.
                notifyItemChanged(currentItem);
                // Uses the holder's current layout position instead of the bind-time pos, which
                // can be stale after items move.
                currentItem=holder.getLayoutPosition();
                notifyItemChanged(currentItem);
                genresInterface.prepareItems(genre.getID());
            }
        });
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                {
                    view.setBackground(boxVODFocused);
                    holder.titleView.setTextColor(view.getResources().getColor(R.color.colorAccent2));
                }
                else
                {
                    view.setBackground(boxVODUnFocused);
                    // Keeps the accent colour on the selected row when focus leaves it.
                    if (holder.getLayoutPosition()!=currentItem)
                        holder.titleView.setTextColor(Color.WHITE);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return genreList.size();
    }

    /**
     * Holds the row's title view and the bound genre; setItem stores the genre as a plain Object.
     */
    public class SingleItemRowHolder extends RecyclerView.ViewHolder {

        private Context mContext;
        protected TextView titleView;
        protected Object item;


        public SingleItemRowHolder(View view, Context context) {
            super(view);

            this.titleView = view.findViewById(R.id.title);
            this.mContext = context;

        }
        public void setItem(Object item){
            this.item=item;
        }
    }

}
