/*
 * Holds the views of one card row and turns a click anywhere on the row into a call to the
 * adapter's onItemSelected with the holder's position at click time.
 */
package com.quameto.android.hearts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView name;
    public ImageView image;
    public final ImageView markImage;
    public RecyclerViewAdapter listener;
    CardView containerView;

    public RecyclerViewHolders(View itemView, RecyclerViewAdapter listener) {
        super(itemView);
        this.listener = listener;
        itemView.setOnClickListener(this);

        image = itemView.findViewById(R.id.image);
        name = itemView.findViewById(R.id.name);
        markImage = itemView.findViewById(R.id.mark);
        // The root view is cast directly, so the inflated row layout's root must be a CardView or
        // this throws ClassCastException.
        containerView = (CardView) itemView;
    }

    @Override
    public void onClick(View view) {
        // The position is read when the click happens rather than stored at bind time, so it still
        // matches after items move.
        listener.onItemSelected(getAdapterPosition());
    }
}
