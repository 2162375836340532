/*
 * Shows a list of items, each with an image and a name, as card rows, and keeps one row marked as
 * selected with a mark image and a different card colour. A click reaches the adapter through its
 * holder's call to onItemSelected. The adapter then redraws the old and the new selected rows and
 * passes the position to the listener given in the constructor.
 */
package com.quameto.android.hearts;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolders> {
    private final List<RecyclerItemObject> itemList;
    /**
     * Starts at 0, so the first item is marked unless setInitialPos sets another position before
     * the rows are bound.
     */
    private int selected_pos = 0;
    private final OnItemSelected listener;
    /**
     * Both colours are resolved once, when the adapter is created, and are reused for every bind.
     */
    final int colorSelected = CardGameApplication.getColorCompat(R.color.color_cardset_selected);
    final int colorDeselected = CardGameApplication.getColorCompat(R.color.cardBackgroundColor2);

    public RecyclerViewAdapter(List<RecyclerItemObject> itemList, OnItemSelected listener) {
        this.itemList = itemList;
        this.listener = listener;
    }

    @Override
    public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_list, parent, false);
        return new RecyclerViewHolders(layoutView, this);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolders holder, int position) {
        holder.image.setImageBitmap(itemList.get(position).getImage());
        holder.name.setText(itemList.get(position).getName());

        // Both branches set the mark visibility and the background because holders are recycled; a
        // reused holder that last showed the mark would keep it otherwise.
        if (selected_pos == position) {
            holder.markImage.setVisibility(View.VISIBLE);
            Drawable d = holder.markImage.getDrawable();
            if(d instanceof Animatable) {
                ((Animatable) d).start();
            }
            holder.containerView.setCardBackgroundColor(colorSelected);
        } else {
            holder.markImage.setVisibility(View.GONE);
            holder.containerView.setCardBackgroundColor(colorDeselected);
        }
    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }

    interface OnItemSelected {
        void onItemSelected(int position);
    }

    public void onItemSelected(int position) {
        // The old position is refreshed first so that row rebinds as deselected. If the same row
        // is clicked again, both calls refresh that row and the listener still fires.
        notifyItemChanged(selected_pos);
        selected_pos = position;
        notifyItemChanged(selected_pos);
        listener.onItemSelected(position);
    }

    /**
     * Nothing is notified here, so rows already bound keep their old look until they rebind.
     */
    public void setInitialPos(int pos) {
        selected_pos = pos;
    }
}
