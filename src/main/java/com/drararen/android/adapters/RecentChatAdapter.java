/*
 * Backs the recent chats list from Inbox entries, showing each sender's name and last message with
 * the date field hidden. Rows reuse convertView through a ViewHolder kept in the view's tag. With
 * no profile image a row keeps the default image. Otherwise the sender is looked up in the local
 * database through DBHelper. For a found user the photo privacy setting decides whether the image
 * loads; for an unknown sender it loads whenever the string is non-empty.
 */
package com.drararen.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvezo.poondiappsdk.controller.PrivacyPreferences;
import com.alvezo.poondiappsdk.controller.PrivacyUtils;
import com.alvezo.poondiappsdk.db.DBHelper;
import com.alvezo.poondiappsdk.model.Inbox;
import com.alvezo.poondiappsdk.model.User;
import com.drararen.android.R;
import com.drararen.android.RoundImageView;
import com.drararen.android.utils.ImageLoader;

import java.util.List;

public class RecentChatAdapter extends BaseAdapter {
    /**
     * Opened once in the constructor and queried once for each row bind that has a profile image.
     */
    DBHelper poondiAppDB;
    Bitmap userBitmap;
    private Context context;
    private List<Inbox> chat;
    public RecentChatAdapter(Context context, List<Inbox> chat) {
        super();
        this.context = context;
        this.chat = chat;

        poondiAppDB = new DBHelper(context);
    }

    public int getCount() {
        return chat.size();
    }

    public Object getItem(int position) {
        return chat.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Binds only when the list exists and position falls inside it; otherwise nothing is bound
        // and convertView is returned as given.
        if (chat != null && position + 1 <= chat.size()) {
            final Inbox person = chat.get(position);

            ViewHolder itemHolder;

            // A row is inflated only when there is none to recycle. Its views are found once and
            // kept in a ViewHolder set as the tag, and recycled rows read that holder back.
            if (convertView == null) {
                LayoutInflater lInflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = lInflater.inflate(R.layout.list_item_main_chat, null);
                itemHolder = new ViewHolder();
                itemHolder.name = (TextView) convertView
                        .findViewById(R.id.chat_txt_contact_name);
                itemHolder.image = (RoundImageView) convertView
                        .findViewById(R.id.chat_img_contact);
                itemHolder.msg = (TextView) convertView
                        .findViewById(R.id.chat_txt_msg);
                itemHolder.date = (TextView) convertView
                        .findViewById(R.id.chat_txt_date);

                convertView.setTag(itemHolder);

            } else {
                itemHolder = (ViewHolder) convertView.getTag();
            }

            itemHolder.name.setText(person.getFromName());
            itemHolder.msg.setText(person.getMessage());
            itemHolder.date.setVisibility(View.GONE);
            // Resetting to default_user first keeps a recycled row from showing the previous
            // sender's photo while a new one loads or when none applies.
            itemHolder.image.setImageResource(R.drawable.default_user);

            if (person.getProfileImage() == null)
            {
                itemHolder.image.setImageResource(R.drawable.default_user);
            }
            else
            {
                // The image value is forced to a String before the checks below.
                String image_string = "" + person.getProfileImage();

                // Looked up by the message's sender id; a null result means the sender is not
                // stored locally.
                User user = poondiAppDB.getUserById(person.getFromId());

                if (user != null)
                {
                    // For a stored sender only the privacy check decides; on this path the image
                    // string is not tested for emptiness.
                    if (PrivacyUtils.canAccessInfo(context, user.getProfilePhotoPrivacy(), user.getUserId(), PrivacyPreferences.Privacy.PROFILE_PHOTO))
                    {
                        itemHolder.image.setImageResource(R.drawable.default_user);
                        // The token fb_url in the stored URL is swapped for https before loading.
                        image_string = image_string.replace("fb_url", "https");
                        ImageLoader.LoadImage(context, itemHolder.image, image_string, R.drawable.default_user);
                    }
                    else
                    {
                        itemHolder.image.setImageResource(R.drawable.default_user);
                    }
                }
                else
                {
                    // An unknown sender's image loads whenever the string is non-empty, with no
                    // privacy check.
                    if (image_string.isEmpty())
                    {
                        itemHolder.image.setImageResource(R.drawable.default_user);
                    }
                    else
                    {
                        itemHolder.image.setImageResource(R.drawable.default_user);
                        image_string = image_string.replace("fb_url", "https");
                        ImageLoader.LoadImage(context, itemHolder.image, image_string, R.drawable.default_user);
                    }
                }
            }
        }

        return convertView;
    }

    /**
     * Holds a row's views so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView name;
        ImageView image;
        TextView msg;
        TextView date;
    }

    /**
     * Returns default user bitmap
     *
     * @return the default user bitmap
     */
    private Bitmap getDefaultBitmap() {
        // Decodes icon_default_user on the first call and keeps it in userBitmap, so later calls
        // return the same Bitmap without decoding again.
        if (userBitmap == null) {
            userBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon_default_user);
        }
        return userBitmap;
    }
}
