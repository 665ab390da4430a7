package com.telvalor.telvalor;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists followed users plus message rows; an item with a "message" key is a message (type 0), any
 * other is a user row (type 1).
 */
public class FollowingAdapter extends RecyclerView.Adapter<FollowingAdapter.FollowingViewHolder> {

    private JSONArray items;

    FollowingAdapter(JSONArray _items) {
        this.items = _items;
    }

    public static class FollowingViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        CircleImageView avatar;
        TextView followButton;
        /**
         * Decides which fields were looked up: message holders only have text, so avatar and
         * followButton are null for type 0.
         */
        int viewType;

        public FollowingViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == 1) {
                text = itemView.findViewById(R.id.comText);
                avatar = itemView.findViewById(R.id.comImage);
                followButton = itemView.findViewById(R.id.follow);
            } else {
                text = itemView.findViewById(R.id.comText);
            }

            this.viewType = viewType;
        }
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Called by the RecyclerView to display a data at a specified position in the data set.
     * You should update the "contents" of the itemView to reflect the item at the given position.
     *
     * @param holder FollowingViewHolder - A fully constructed FollowingViewHolder.
     * @param i      int - The index of the item within the adapters data set.
     */
    @Override
    public void onBindViewHolder(FollowingViewHolder holder, int i) {

        try {
            JSONObject item = items.getJSONObject(i);

            if (holder.viewType == 0) {
                SpannableString s = new SpannableString(item.getString("message"));
                s.setSpan(new TypefaceSpan("sans-serif-light"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.text.setText(s);
            } else {

                holder.text.setText(item.getString("name"));
                // Placeholder set before loading so a recycled row never shows the previous user's
                // avatar.
                holder.avatar.setImageResource(R.drawable.acc_circle_color);

                // JSONObject.getString turns a JSON null into the text "null", so that string is
                // excluded as well as empty; a missing key throws instead and ends binding for
                // this row.
                if (item.getString("avatarUrl") != null && !item.getString("avatarUrl").equals("") && !item.getString("avatarUrl").equals("null")) {

                    // load the avatar, keeping the current image while loading and on error
                    RequestCreator request = Picasso.with(holder.avatar.getContext()).load(item.getString("avatarUrl"));
                    request.placeholder(holder.avatar.getDrawable());
                    request.error(holder.avatar.getDrawable());
                    request.into(holder.avatar);
                } else {
                    holder.avatar.setImageResource(R.drawable.acc_circle_color);
                }

                if (item.getString("setfollowing").equals("1")) {
                    holder.followButton.setText(R.string.unfollow_person);
                    // The listener captures the bind position; it stays right only while the list
                    // is rebound in full, as toggleFollowing does.
                    holder.followButton.setOnClickListener(new FollowClickListener(item.getString("Id"), i, true));
                } else {
                    holder.followButton.setText(R.string.follow_person);
                    holder.followButton.setOnClickListener(new FollowClickListener(item.getString("Id"), i, false));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends follow or unfollow to MainActivity with the user id and row position, based on the
     * state at bind time.
     */
    class FollowClickListener implements View.OnClickListener {

        private String userId;
        private int position;
        private boolean following = false;

        FollowClickListener(String _user, int _pos, boolean _following) {
            userId = _user;
            position = _pos;
            this.following = _following;

        }

        @Override
        public void onClick(View v) {

            if (this.following) {
                MainActivity.unfollowUser(userId, position, false);
            } else {
                System.out.println("follow user");
                MainActivity.followUser(userId, position);
            }
        }
    }

    /**
     * Unreadable positions count as user rows, since any exception falls through to false.
     */
    private boolean hasMessage(int pos) {
        try {
            JSONObject item = items.getJSONObject(pos);

            if (item.has("message")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Return the view type of the item at position: 0 for a message, 1 for a followed user.
     *
     * @param position int - The index of the item within the adapters data set.
     * @return A type identifier for designating how the view should be created
     */
    @Override
    public int getItemViewType(int position) {

        if (hasMessage(position)) {
            return 0;
        }
        return 1;
    }

    /**
     * Called by the RecyclerView to create a view holder for the given view type.
     *
     * @param parent   ViewGroup - The parent view group
     * @param viewType int - The Android create view type
     * @return FollowingViewHolder - A fully constructed FollowingViewHolder.
     */
    @Override
    public FollowingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        // Type 0 uses the message layout; any other type gets the user layout, matching the two
        // cases of the holder.
        int listView = viewType == 0 ? R.layout.comment_list_message : R.layout.following_list_item;
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(listView, parent, false);
        return new FollowingViewHolder(itemView, viewType);
    }

    /**
     * Flips "setfollowing" between "1" and "0" for one row; any value other than "1" becomes "1".
     * Out-of-range positions change nothing but still trigger a full rebind.
     */
    public void toggleFollowing(int pos) {
        try {
            for (int i = 0; i < items.length(); i++) {
                if (i == pos) {
                    if (items.getJSONObject(i).getString("setfollowing").equals("1")) {
                        items.getJSONObject(i).put("setfollowing", "0");
                    } else {
                        items.getJSONObject(i).put("setfollowing", "1");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.notifyDataSetChanged();
    }
}
