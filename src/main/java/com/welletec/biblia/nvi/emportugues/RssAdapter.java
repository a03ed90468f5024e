/*
 * Adapter for a RecyclerView of feed items. onCreateViewHolder inflates the fixed layout, derives
 * the image height from the aspect string and wires a tap on the row to the click listener.
 * onBindViewHolder hands each row to the helper the provider returns, together with the date,
 * description and placeholder settings fixed at construction. setItems swaps the list that
 * getItemCount, binding and the click handler all read.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the items of a feed in rows of the given layout.
 */
public class RssAdapter extends RecyclerView.Adapter<RssAdapter.ViewHolder> {

    /**
     * Told when an item is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(Item item);
    }

    /**
     * Gives the helper that fills each row.
     */
    public interface ItemBindingProvider {
        ItemBindingUtils getItemBindingUtils();
    }

    /**
     * One item of a feed; fields are null where the feed gives none.
     */
    public static class Item {
        public String title;
        public String description;
        public String content;
        public String date;
        public String link;
        public String image;
    }

    /**
     * The views of a row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView description;
        public final TextView date;
        public final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            date = (TextView) itemView.findViewById(R.id.date);
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ItemBindingProvider bindingProvider;
    private final int layoutResId;
    private final boolean fullDescription;
    private final boolean showDate;
    private final int placeholderResId;
    private final String imageAspect;
    /**
     * Starts empty, so the list shows no rows until setItems is called.
     */
    private List<Item> items = new ArrayList<>();

    /**
     * @param fullDescription Whether the whole description is shown, rather than its first lines.
     * @param showDate Whether the item date is shown.
     * @param placeholderResId The image shown for items without one.
     * @param imageAspect The image's width to height, as "16:9".
     */
    public RssAdapter(Context context, OnItemClickListener clickListener,
            ItemBindingProvider bindingProvider, int layoutResId, boolean fullDescription,
            boolean showDate, int placeholderResId, String imageAspect) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.bindingProvider = bindingProvider;
        this.layoutResId = layoutResId;
        this.fullDescription = fullDescription;
        this.showDate = showDate;
        this.placeholderResId = placeholderResId;
        this.imageAspect = imageAspect;
    }

    public void setItems(List<Item> items) {
        // The list is held as given, not copied. A null list makes getItemCount throw when it
        // calls size. Later changes made to the same list show only after another notify call.
        this.items = items;
        // Every row is redrawn, because no difference between the old and new lists is worked out.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(layoutResId, parent, false));
        // The image keeps the layout's width and takes its height from the aspect.
        if (holder.image != null && holder.image.getLayoutParams().width > 0) {
            // The aspect must hold two integers around a colon, with a nonzero first one.
            // Otherwise parsing or the division throws while the row is created.
            String[] sides = imageAspect.split(":");
            ViewGroup.LayoutParams params = holder.image.getLayoutParams();
            // Height is width times the second number over the first, in integer math. For
            // example, "16:9" with width 320 gives 320*9/16 = 180.
            params.height = params.width * Integer.parseInt(sides[1]) / Integer.parseInt(sides[0]);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, so it stays right
                // after inserts or removes. NO_POSITION means the row no longer stands for an
                // item.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(items.get(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The provider is asked on every bind, so the helper it returns may change between rows.
        bindingProvider.getItemBindingUtils().bind(holder, items.get(position), showDate,
                fullDescription, placeholderResId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
