/*
 * Feeds a RecyclerView from a JSON array of entries. An entry with a "message" key becomes view
 * type 0, a single text row. Any other entry becomes type 1, a link row showing domain, title,
 * favicon, optional preview image, count and rank. onCreateViewHolder inflates the layout for the
 * type, the holder looks up only that layout's views, and onBindViewHolder decides what to fill
 * from the type stored in the holder; tapping a link row hands its "url" to
 * MainActivity.handleIntent.
 */
package com.telvalor.telvalor;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToppageAdapter extends RecyclerView.Adapter<ToppageAdapter.ToppageViewHolder> {
    private JSONArray items;

    ToppageAdapter (JSONArray items) {
        this.items = items;
    }

    /**
     * An index past the end or an entry that isn't an object counts as having no message, so it is
     * treated as a link row.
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
    public void onBindViewHolder(ToppageViewHolder holder, int position) {
        // A missing key or a bad entry is printed and binding stops there, so the rest of the row
        // keeps whatever it showed before.
        try {
            JSONObject article = items.getJSONObject(position);
            if (holder.viewType == 0) {
                holder.text.setText(article.getString("message"));
            } else {
                holder.domain.setText(article.getString("domain"));
                holder.text.setText(article.getString("title"));

                // The favicon is fetched from a public favicon service, queried by the entry's
                // domain.
                Picasso.with(holder.favicon.getContext()).load("https://www.google.com/s2/favicons?domain=" + article.getString("domain")).into(holder.favicon);

                // Always true here, since the message case is handled above; the outer GONE branch
                // can't be reached.
                if (getItemViewType(position) == 1) {
                    // With no usable "ogimage" the view is hidden, so a recycled row never shows the
                    // picture of the entry it showed before.
                    if (article.has("ogimage") && article.getString("ogimage") != null && !article.getString("ogimage").isEmpty()) {
                        RequestCreator request = Picasso.with(holder.ogImage.getContext()).load(article.getString("ogimage"));
                        request.fit();
                        request.centerCrop();
                        request.into(holder.ogImage);
                        holder.ogImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.ogImage.setVisibility(View.GONE);
                    }
                } else {
                    holder.ogImage.setVisibility(View.GONE);
                }

                // Count and rank are read with getString, so numeric JSON values are shown in
                // their text form.
                holder.count.setText(article.getString("count"));
                holder.rank.setText(article.getString("rank"));

                // The listener is replaced on every bind, so a recycled row opens the URL of the
                // entry it now shows.
                holder.itemView.setOnClickListener(new UrlClickListener(article.getString("url")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    class UrlClickListener implements View.OnClickListener {

        private String url;

        UrlClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View view) {
            // The intent carries only the entry's URL as its data and sets no action or target, so
            // MainActivity.handleIntent decides what happens.
            Intent intent = new Intent();

            intent.setData(Uri.parse(this.url));
            MainActivity.handleIntent(intent);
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
    public ToppageAdapter.ToppageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_list_message, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.toppage_list_item, parent, false);
        }

        return new ToppageViewHolder(view, viewType);
    }

    public static class ToppageViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        ImageView favicon;
        ImageView ogImage;
        TextView domain;
        TextView count;
        TextView rank;
        int viewType;
        /**
         * This field hides the base class field of the same name. It is set only for type 1 rows,
         * which are the only rows whose binding reads it.
         */
        View itemView;

        public ToppageViewHolder(View view, int viewType) {
            super(view);

            if (viewType == 1) {
                this.favicon = view.findViewById(R.id.comFavicon);
                this.domain = view.findViewById(R.id.comDomain);
                this.text = view.findViewById(R.id.comName);
                this.count = view.findViewById(R.id.comCount);
                this.rank = view.findViewById(R.id.comRank);
                this.ogImage = view.findViewById(R.id.comOgImage);
                itemView = view;
            } else {
                this.text = view.findViewById(R.id.comText);
            }

            this.viewType = viewType;
        }
    }
}
