/*
 * Builds a list of sections, one row per SectionDataModel. Each row has a title, an optional logo,
 * a horizontal nested RecyclerView of that section's items served by a CustomCardAdapter, and a
 * More button. More opens ArtistsListActivity for the artists type and ListPagerActivity for every
 * other type, passing the section's type, title, flags and logo. Every bind creates a fresh inner
 * adapter and layout manager for the row.
 */
package com.braralin.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.braralin.Clips.ArtistsListActivity;
import com.braralin.R;
import com.braralin.objects.SectionDataModel;
import com.braralin.ui.ListPagerActivity;
import com.braralin.ui.VODGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class SectionCardAdapter extends RecyclerView.Adapter<SectionCardAdapter.ItemRowHolder> {

    /**
     * May be null; getItemCount then reports zero rows.
     */
    private ArrayList<SectionDataModel> dataList;
    private Context mContext;

    public SectionCardAdapter(Context context, ArrayList<SectionDataModel> dataList) {
        this.dataList = dataList;
        this.mContext = context;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with a null parent, so the layout_ attributes on list_item's root are not
        // applied.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, null);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemRowHolder itemRowHolder, int i) {

        // Copied into final locals so the More click listener can use them after this bind
        // returns.
        final String sectionName = dataList.get(i).getHeaderTitle();
        final String type=dataList.get(i).getType();
        final String section=dataList.get(i).getSection();
        final int hasMore=dataList.get(i).getHasMore();
        final int hasAll=dataList.get(i).getHasAll();
        final int hasHome=dataList.get(i).getHasHome();
        final String logo=dataList.get(i).getLogo();
        // A raw List, handed unchecked to CustomCardAdapter along with the section's logo and
        // section key.
        List singleSectionItems = dataList.get(i).getAllItemsInSection();

        itemRowHolder.itemTitle.setText(sectionName);

        // Set on every bind, as a recycled row may come from a section without More.
        if (hasMore==0)
            itemRowHolder.btnMore.setVisibility(View.GONE);
        else
            itemRowHolder.btnMore.setVisibility(View.VISIBLE);

        // A null or empty logo URL hides the image; otherwise Glide loads it and the view is shown
        // again on a recycled row.
        if (logo!=null && !logo.equals("")) {
            Glide.with(mContext).load(logo).into(itemRowHolder.logo);
            itemRowHolder.logo.setVisibility(View.VISIBLE);
        }
        else
        {
            // The logo is hidden when there is no URL and shown again when a recycled row is
            // bound to a section with one.
            itemRowHolder.logo.setVisibility(View.GONE);
        }

        // A new inner adapter per bind, so a recycled row never keeps another section's items.
        CustomCardAdapter itemListDataAdapter = new CustomCardAdapter(mContext, singleSectionItems,logo,section);

        itemRowHolder.recycler_view_list.setHasFixedSize(false);

        // Uses RecyclerView.HORIZONTAL, so each section's cards form one sideways-scrolling strip.
        itemRowHolder.recycler_view_list.setLayoutManager(new VODGridLayoutManager(mContext,1,RecyclerView.HORIZONTAL,false));

        itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);

        itemRowHolder.recycler_view_list.setItemAnimator(new DefaultItemAnimator());

        // type must be non-null, since the check calls equals on it and a null type would throw on
        // click.
        itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The artists list opens with no extras; all other types carry the section data to
                // ListPagerActivity.
                if (type.equals(SectionDataModel.ARTISTS))
                    mContext.startActivity(new Intent(mContext,ArtistsListActivity.class));
                else
                    mContext.startActivity(new Intent(mContext, ListPagerActivity.class)
                        .putExtra("Type",type)
                        .putExtra("section",section)
                        .putExtra("Title",sectionName)
                        .putExtra("hasAll",hasAll)
                        .putExtra("hasHome",hasHome)
                        .putExtra("Logo",logo)
                );
            }
        });

        // Focus backgrounds for the More button, built anew on each bind and captured by its
        // listener.
        final GradientDrawable boxVODFocused, boxVODUnFocused;
        boxVODFocused = new GradientDrawable();
        boxVODFocused.setColor(Color.WHITE); //background color
        boxVODFocused.setCornerRadius(5);
        boxVODFocused.setStroke(1, Color.BLACK);

        boxVODUnFocused = new GradientDrawable(); //background color
        boxVODUnFocused.setColor(Color.rgb(25,25,25));
        boxVODUnFocused.setCornerRadius(5);
        boxVODUnFocused.setStroke(1, Color.rgb(25,25,25));

        itemRowHolder.btnMore.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b)
                    view.setBackground(boxVODFocused);
                else
                    view.setBackground(boxVODUnFocused);
            }
        });

    }

    @Override
    public int getItemCount() {
        return (null != dataList ? dataList.size() : 0);
    }

    /**
     * Holds the row's title, nested list, More button and logo, looked up once when the holder is
     * created.
     */
    public class ItemRowHolder extends RecyclerView.ViewHolder {

        private TextView itemTitle;
        private RecyclerView recycler_view_list;
        public Button btnMore;
        public ImageView logo;

        public ItemRowHolder(View view) {
            super(view);

            this.itemTitle = view.findViewById(R.id.itemTitle);
            this.recycler_view_list = view.findViewById(R.id.recycler_view_list);
            this.btnMore = view.findViewById(R.id.btnMore);
            this.logo=view.findViewById(R.id.sectionLogo);
        }

    }

}
