/*
 * Binds a list of ads to a RecyclerView, one image per row, and forwards row taps to an
 * AdapterView.OnItemClickListener. Each bind loads the ad's image through Picasso and attaches a
 * fresh click handler for that position. The listener from setOnItemClickListener is read only
 * when a tap happens, so it may be set before or after rows are bound.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.alvezo.poondiappsdk.model.Ad;
import com.drararen.android.R;
import com.drararen.android.RoundImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdsRecyclerAdapter extends RecyclerView.Adapter<AdsRecyclerAdapter.AdViewHolder> {

    private List<Ad> adsList;
    private Context context;
    private AdapterView.OnItemClickListener onItemClickListener;


    public AdsRecyclerAdapter(Context context, List<Ad> ads) {
        this.adsList = ads;
        this.context = context;
    }

    @Override
    public AdViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_ads, viewGroup, false);
        return new AdViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AdViewHolder holder, int position) {
        Ad ad = adsList.get(position);
        // Picasso shrinks the image to fit 100 by 100 pixels with a centre crop, but onlyScaleDown
        // leaves images already smaller than that at their own size.
        Picasso.with(context).load(ad.getImageUrl()).resize(100, 100).onlyScaleDown().centerCrop().into(holder.ivAdImage);
        initListener(holder.parent, position);
    }

    /**
     * The position is fixed when the row is bound, and the callback passes a null AdapterView and
     * an id of 0, so listeners must rely on the view and position.
     */
    private void initListener(final View itemView, final int position) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(null, itemView, position, 0);
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener oOnItemClickListener) {
        this.onItemClickListener = oOnItemClickListener;
    }

    public Ad getItem(int position) {
        return adsList.get(position);
    }

    @Override
    public int getItemCount() {
        return adsList.size();
    }


    public class AdViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public ImageView ivAdImage;

        public AdViewHolder(View v) {
            super(v);
            // The layout's view must be a RoundImageView, or this cast throws.
            ivAdImage = (RoundImageView) v.findViewById(R.id.iv_ad_image);
            parent = v;
        }
    }
}
