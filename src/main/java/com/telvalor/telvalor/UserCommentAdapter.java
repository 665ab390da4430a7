/*
 * Feeds a RecyclerView that lists a user's comments from a JSON array. Entries with a "message"
 * key show as plain text rows (type 0). Every other entry must hold a "comment" object with a
 * nested "User", plus the page's "domain" and "title", and shows as a card with relative date,
 * body, favicon, counters and avatar. onCreateViewHolder inflates per type, the holder looks up
 * only that layout's views, and onBindViewHolder fills the row according to the type kept in the
 * holder.
 */
package com.telvalor.telvalor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCommentAdapter extends RecyclerView.Adapter<UserCommentAdapter.CommentViewHolder> {
    private JSONArray items;

    UserCommentAdapter (JSONArray items) {
        this.items = items;
    }

    /**
     * Out-of-range or non-object entries count as having no message and take the comment card
     * layout.
     */
    private boolean hasMessage (int position) {
        try {
            return items.getJSONObject(position).has("message");
        } catch (Exception e) {
            return  false;
        }
    }

    @Override
    public int getItemCount() {

        return items.length();
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        try {
            JSONObject article = items.getJSONObject(position);
            if (holder.viewType == 0) {
                holder.text.setText(article.getString("message"));
            } else {
                // The comment's own fields live under "comment" and its author under
                // "comment.User", while domain and title sit on the outer entry.
                JSONObject post = article.getJSONObject("comment"), user = post.getJSONObject("User");

                // "created" goes through AppUtils.timeAgo, so it must be in the ISO UTC form that
                // method parses.
                holder.date.setText(AppUtils.timeAgo(post.getString("created")));
                holder.text.setText(post.getString("body"));
                holder.domain.setText(article.getString("domain"));
                holder.title.setText(article.getString("title"));

                Picasso.with(holder.favicon.getContext()).load("https://www.google.com/s2/favicons?domain=" + article.getString("domain")).into(holder.favicon);

                holder.replies.setText(post.getString("replyCount"));
                holder.likes.setText(post.getString("likeCount"));
                holder.dislikes.setText(post.getString("dislikeCount"));
                // A share count isn't read from the data and is always shown as 0.
                holder.shares.setText("0");

                // The avatar is reset first so a recycled card never keeps the previous author's
                // picture. That default also serves as the placeholder and error image below.
                holder.avatar.setImageResource(R.drawable.acc_circle_color);

                // The literal text "null" is excluded as well as the empty string, since a JSON
                // null read with getString comes back as that text.
                if (user.getString("avatar") != null && !user.getString("avatar").equals("") && !user.getString("avatar").equals("null")) {
                    RequestCreator request = Picasso.with(holder.avatar.getContext()).load(user.getString("avatar"));
                    request.placeholder(holder.avatar.getDrawable());
                    request.error(holder.avatar.getDrawable());
                    request.into(holder.avatar);
                } else {
                    holder.avatar.setImageResource(R.drawable.acc_circle_color);
                }
            }
        } catch (Exception e) {
            // A missing key stops binding here, and fields already set keep their new values.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemViewType(int position) {
        if (hasMessage(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public UserCommentAdapter.CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_list_message, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.usercomment_list_item, parent, false);
        }

        return new CommentViewHolder(view, viewType);
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        TextView date;
        ImageView favicon;
        TextView domain;
        TextView title;
        TextView replies;
        TextView likes;
        TextView dislikes;
        TextView shares;
        CircleImageView avatar;
        int viewType;

        public CommentViewHolder(View view, int viewType) {
            super(view);

            if (viewType == 1) {
                this.date = view.findViewById(R.id.comDate);
                this.text = view.findViewById(R.id.comText);
                this.favicon = view.findViewById(R.id.comFavicon);
                this.domain = view.findViewById(R.id.comDomain);
                this.title = view.findViewById(R.id.comName);
                this.replies = view.findViewById(R.id.comReply);
                this.likes = view.findViewById(R.id.comLike);
                this.avatar = view.findViewById(R.id.comImage);
                this.dislikes = view.findViewById(R.id.comDislike);
                this.shares = view.findViewById(R.id.comShare);
            } else {
                this.text = view.findViewById(R.id.comText);
            }

            this.viewType = viewType;
        }
    }
}
