/*
 * Binds trending cities to RecyclerView rows holding an image and a name, and forwards row taps to
 * an AdapterView.OnItemClickListener. On each bind the city's image URL decides between a Picasso
 * load and a built-in placeholder, the name is set, and a fresh click handler captures that
 * position. The listener is read only when a tap happens, so setOnItemClickListener can be called
 * at any time.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.model.TrendingCity;
import com.alvezo.poondiappsdk.utils.Utils;
import com.drararen.android.R;
import com.drararen.android.RoundImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CityRecyclerAdapter extends RecyclerView.Adapter<CityRecyclerAdapter.CityViewHolder> {

    private List<TrendingCity> citiesList;
    private Context context;
    private AdapterView.OnItemClickListener onItemClickListener;


    public CityRecyclerAdapter(Context context, List<TrendingCity> cities) {
        this.citiesList = cities;
        this.context = context;
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_trending_city, viewGroup, false);
        return new CityViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        TrendingCity city = citiesList.get(position);
        // Rows with a URL load it scaled down to at most 100 by 100 pixels and centre-cropped,
        // while images already smaller keep their size.
        if (!Utils.IsNullOrEmpty(city.getImageUrl()))
            Picasso.with(context).load(city.getImageUrl()).resize(100, 100).onlyScaleDown().centerCrop().into(holder.ivCityImage);
        else {
            // A load still running for the previous city must not land here later.
            Picasso.with(context).cancelRequest(holder.ivCityImage);
            // Rows without a URL show default_place, which also replaces any image left from the
            // city this recycled row showed before.
            holder.ivCityImage.setImageResource(R.drawable.default_place);
        }
        holder.tvCityName.setText(city.getName());
        initListener(holder.parent, position);
    }

    /**
     * A tap reports the bound position with a null AdapterView and an id of 0.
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

    public TrendingCity getItem(int position) {
        return citiesList.get(position);
    }

    @Override
    public int getItemCount() {
        return citiesList.size();
    }


    public class CityViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public ImageView ivCityImage;
        public TextView tvCityName;

        public CityViewHolder(View v) {
            super(v);
            // Both views must exist in list_item_trending_city, and the image must be a
            // RoundImageView for this cast.
            ivCityImage = (RoundImageView) v.findViewById(R.id.iv_city_image);
            tvCityName = (TextView) v.findViewById(R.id.tv_city_name);
            parent = v;
        }
    }
}
