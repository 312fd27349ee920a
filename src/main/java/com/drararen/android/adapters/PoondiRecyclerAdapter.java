/*
 * RecyclerView adapter for Poondi groups that uses the same list_item_poondi_group layout as
 * PoondiAdapter. Its view holders cache each row's views between bindings. onBindViewHolder fills
 * in the name, the image, a distance converted to kilometres and a moment count taken from
 * getMomentList. It then attaches a click that forwards to an AdapterView.OnItemClickListener set
 * by the caller. Positions index straight into the list passed to the constructor.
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

import com.alvezo.poondiappsdk.model.Poondi;
import com.drararen.android.R;
import com.drararen.android.RoundImageView;
import com.drararen.android.utils.ImageLoader;

import java.util.List;

public class PoondiRecyclerAdapter extends RecyclerView.Adapter<PoondiRecyclerAdapter.PoondiViewHolder> {
    private Context context;
    private List<Poondi> poondiList;
    /**
     * Read when a row is clicked, not when it is bound, so it can be set or replaced after rows
     * are shown; null means clicks are ignored.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    public PoondiRecyclerAdapter(Context context, List<Poondi> poondiList) {
        this.poondiList = poondiList;
        this.context = context;
    }

    @Override
    public PoondiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and false gives the row the parent's layout parameters while
        // leaving attachment to the RecyclerView.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_poondi_group, parent, false);
        return new PoondiViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final PoondiViewHolder holder, final int position) {
        Poondi poondi = poondiList.get(position);
        holder.tvPlaceName.setText(poondi.getPlace());
        ImageLoader.LoadImage(context, holder.ivImage, "" + poondi.getPlaceImg(), R.drawable.places1);
        // Dividing by 1000 gives kilometres. Below 5 one decimal is shown and from 5 up a whole
        // number: 3000 gives "3.0 KM" and 12000 gives "12 KM".
        float distance = poondi.getDistance() / 1000;
        if (distance < 5)
            holder.tvDistance.setText(String.format("%.1f", distance) + " KM");
        else
            holder.tvDistance.setText(String.format("%.0f", distance) + " KM");

        // getMomentList() must not return null.
        if(poondi.getMomentList().size() != 1)
            holder.tvPeopleCount.setText(poondi.getMomentList().size() + " moments here");
        else
            holder.tvPeopleCount.setText(poondi.getMomentList().size() + " moment here");

        // The click listener is set again on every bind so it carries the position of the item now
        // held by this holder.
        initListener(holder.parent, position);
    }

    private void initListener(final View itemView, final int position) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemClickListener != null) {
                    // No AdapterView exists here, so the parent argument is null and the id is
                    // always 0; receivers should use only the view and the position.
                    onItemClickListener.onItemClick(null, itemView, position, 0);
                }
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Lets a click receiver map the reported position back to its Poondi.
     */
    public Poondi getItem(int pos) {
        return this.poondiList.get(pos);
    }

    @Override
    public int getItemCount() {
        return poondiList.size();
    }

    /**
     * Looks up the row's views once at creation so that binding does not repeat findViewById;
     * parent keeps the whole item view as the click target.
     */
    public class PoondiViewHolder extends RecyclerView.ViewHolder {

        TextView tvPlaceName;
        public View parent;
        ImageView ivImage;
        TextView tvDistance;
        TextView tvPeopleCount;

        public PoondiViewHolder(View itemView) {
            super(itemView);

            tvPlaceName = (TextView) itemView.findViewById(R.id.alvezo_txt_place_name);
            ivImage = (RoundImageView) itemView.findViewById(R.id.alvezo_img_place);
            tvDistance = (TextView) itemView.findViewById(R.id.alvezo_txt_distance);
            tvPeopleCount = (TextView) itemView.findViewById(R.id.alvezo_txt_people_count);

            parent = itemView;
        }
    }
}
